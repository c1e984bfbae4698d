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
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;

/**
 * This class supports compilation of conversions from boolean to double. Compilation is fairly
 * straightforward. Note that a cast of an empty sequence is allowed and the result is then an
 * empty sequence.
 */
public class BooleanToDoubleCompiler extends ConverterCompiler {

    /**
     * Generate code to evaluate a given expression, and return the value as an Item.
     *
     * @param compiler   The compiler service
     * @param expression The expression that returns an item
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {

        CastExpression cast = (CastExpression)expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // When empty is allowed, the primitive code jumps to returnEmpty, which pushes null as the
        // item result instead of a DoubleValue.
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "BooleanToDoubleConverter-Item");

        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");

            // A primitive double cannot represent an empty result, so empty input must be handled
            // by a jump rather than by a value placed on the stack.
            compileToPrimitive(compiler, expression, double.class, new OnEmpty.UnwindAndJump(empty));
                                    // double

            ga.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class);        // Item
            ga.goTo(end);

            methodInfo.placeLabel(empty);
            ga.pushNull();
            methodInfo.placeLabel(end);

        } else {
            compileToPrimitive(compiler, expression, double.class, OnEmpty.RETURN_NULL);
                                    // double

            ga.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class);        // Item
        }
    }

    /**
     * Generate code to evaluate a given expression, and return the value as a primitive.
     *
     * @param compiler      The compiler service
     * @param expression    The expression that returns an item
     * @param requiredClass The required Class of the result. Generally this will be either Object.class or
     *                      the underlying Class of the Java primitive value produced by the expression (e.g. double)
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

        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "BooleanToDoubleConverter-Primitive");

        if (allowsEmpty) {
            // Only an unwind-and-jump handler is accepted when empty is allowed, because no double
            // value can stand in for an empty sequence.
            if (!(onEmpty instanceof OnEmpty.UnwindAndJump)) {
                throw new IllegalArgumentException();
            }
        }

        compileBooleanOperand(compiler, base, onEmpty);        // boolean

        LabelInfo isTrue = methodInfo.newLabel("isTrue");
        LabelInfo end = methodInfo.newLabel("castEnd");

        // true converts to 1.0 and false to 0.0; the boolean on the stack selects which constant
        // replaces it.
        ga.ifTrue(isTrue);
        ga.push(0.0);                // double
        ga.goTo(end);                               // double
        methodInfo.placeLabel(isTrue);
        ga.push(1.0);                // double
        ga.goTo(end);
        methodInfo.placeLabel(end);
    }


}
