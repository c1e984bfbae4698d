package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * This class supports compilation of conversions from a type that can contain values
 * of any kind, to a type that is defined to be string (or a subclass thereof such as
 * xs:untypedAtomic) . The logic is to call getStringValueCS() on the non-null values.
 *
 */
public class AnyTypeToStringConverterCompiler extends ConverterCompiler {

    /**
     * Generate code to evaluate a given expression, and return the value as an Item.
     *
     * @param compiler The compiler service
     * @param expression The expression that returns an item
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        ExpressionCompiler.visitAnnotation(compiler, "AnyTypeToStringConverter-Item");

        // OnEmpty.RETURN_NULL leaves null on the stack for an empty input, so the cases that allow
        // empty must check for null before making a StringValue.
        compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_NULL);
        // Null : CharSequence

        if (Cardinality.allowsZero(expression.getCardinality())) {
            // The top of the stack is now the return value, which may be null
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            LabelInfo end = methodInfo.newLabel("endAnyTypeToItem");  // Null : CharSequence
            // The value is duplicated so that the null test consumes one copy; a null result stays
            // as the empty-sequence item and skips makeStringValue.
            ga.dup();
            ga.ifNull(end.label());
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            methodInfo.placeLabel(end);                    // Item
        } else {
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        }
    }

    /**
     * Generate code to evaluate a given expression, and return the value as a primitive CharSequence or String
     *
     * @param compiler      The compiler service
     * @param expression    The expression that returns an item
     * @param requiredClass The required primitive type of the result, must be either CharSequence or String
     * @param onEmpty       An object that generates the code to produce the result to use when the
     *                      expression returns an empty sequence
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {

        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // Empty input is possible only when the cast's cardinality allows zero; otherwise the null
        // check is omitted.
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        compiler.compileToItem(base); // Item

        ExpressionCompiler.visitAnnotation(compiler, "AnyTypeToStringConverter-Primitive");

        if (allowsEmpty) {
            LabelInfo end = methodInfo.newLabel("endAnyTypeToStr");
            LabelInfo notNull = methodInfo.newLabel("notNull");
            ga.dup();                              // Item : Item
            // compileToItem on the base returns null for an empty sequence; that null is popped
            // and replaced by whatever onEmpty generates.
            ga.ifNonNull(notNull.label());                  // Item
            ga.pop();
            onEmpty.generate(ga);
            ga.goTo(end);
            methodInfo.placeLabel(notNull);    // Item

            generateNonNullCode(requiredClass, ga);      // CharSequence | String

            methodInfo.placeLabel(end);

        } else {

            generateNonNullCode(requiredClass, ga);

        }
    }

    /**
     * Expects a non-null item on the stack; it is cast to AtomicValue and its string value is
     * taken, converted to String only when String is the required class.
     */
    private void generateNonNullCode(Class requiredClass, Generator ga) {
        ga.checkClass(AtomicValue.class);              // AtomicValue
        ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");   // CharSequence
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(CharSequence.class, "toString"); // String
        }
    }

}
