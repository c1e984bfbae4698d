/*
 * Emits bytecode for casting a double-valued expression to a string, as a StringValue item or as a
 * CharSequence or String. The item form always goes through this class's own primitive form and
 * wraps its CharSequence with StringValue.makeStringValue, using a returnEmpty branch that pushes
 * null when the operand may be empty. The primitive form has two strategies. With a jump handler,
 * or when the operand cannot be empty, it compiles the operand as a double and formats it with
 * DoubleValue.doubleToString. Otherwise it compiles the operand as an item and tests it for null,
 * leaving the empty case to ExpressionCompiler.handleEmptyStringResult.
 */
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
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.StringValue;

public class DoubleToStringCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToStringConverter-Item");
        // Compile this directly, without calling the constructor
        // StringValue(String v)

        if (allowEmpty) {
            LabelInfo returnEmptyLabel = methodInfo.newLabel("returnEmpty");
            LabelInfo endLabel = methodInfo.newLabel("end");
            // Passing an UnwindAndJump handler makes compileToPrimitive take its else branch,
            // which formats a primitive double and jumps to returnEmpty if the operand is empty.
            compileToPrimitive(compiler, expression, CharSequence.class, new OnEmpty.UnwindAndJump(returnEmptyLabel));
            // CharSequence.class is requested so no toString call is emitted before the value is
            // wrapped.
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            ga.goTo(endLabel);

            // Return an empty sequence; this is reached if the base expression was empty
            methodInfo.placeLabel(returnEmptyLabel);
            ga.pushNull();
            methodInfo.placeLabel(endLabel);

        } else {

            // The operand cannot be empty here, so RETURN_NULL suffices and compileToPrimitive
            // again takes its double-formatting branch.
            compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        }
    }

    @Override
    public  void compileToPrimitive(CompilerService compiler, Expression expression, Class resultType,
                                    OnEmpty onEmpty) throws CannotCompileException
    {
        CastExpression cast = (CastExpression) expression;
        Expression base = cast.getBaseExpression();
        Converter converter = cast.getConverter(); // TODO: don't ignore converter (i.e. what if we are handed an untyped atomic into an integer cast?)
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        boolean allowEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToStringConverter-Primitive");

        if (allowEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            // Case for when the parent expression will need to know whether the result was empty
            LabelInfo checkZlsLabel = methodInfo.newLabel("exit_DoubleToStringPrim");
            LabelInfo notEmpty = methodInfo.newLabel("notEmpty_DoubleToStringPrim");
            // The base is compiled as an item so that a null reference can signal emptiness; dup
            // keeps one copy for the null test and one for the conversion.
            compiler.compileToItem(base);
            ga.dup();
            ga.ifNonNull(notEmpty.label());

            // Reached only for a null item; what ends up on the stack and where control goes
            // depends on the given onEmpty, with checkZlsLabel as the join point.
            ExpressionCompiler.handleEmptyStringResult(onEmpty, ga, methodInfo, checkZlsLabel);

            methodInfo.placeLabel(notEmpty);
            // The non-null item is cast to DoubleValue so that getStringValueCS can be invoked on
            // it.
            ga.checkClass(DoubleValue.class);
            ga.invokeInstanceMethod(DoubleValue.class, "getStringValueCS");
            // Only an explicit String request adds toString; any other resultType leaves the
            // CharSequence as it is.
            if (resultType == String.class) {
                ga.invokeInstanceMethod(CharSequence.class, "toString");
            }
            methodInfo.placeLabel(checkZlsLabel);

        } else {
            // Reached when the operand cannot be empty or the caller supplied a jump handler, so
            // the base can go straight to a primitive double.
            compiler.compileToPrimitive(base, double.class, onEmpty);
            ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
            if (resultType == String.class) {
                ga.invokeInstanceMethod(CharSequence.class, "toString");
            }
        }

    }
}
