/*
 * Emits bytecode for the float-to-integer cast by widening the float to a double and then
 * following the same steps as the double-to-integer cast. For an item, it compiles the operand as
 * a float and applies f2d. It then passes the result to IntegerValue.makeIntegerValue and unwraps
 * the ConversionResult with asAtomic. When the operand may be empty, a returnEmpty branch pushes
 * null. The primitive form widens in the same way, hands the double to
 * Callback.doubleToIntegerOrError, and accepts a possibly empty operand only with an UnwindAndJump
 * handler.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

/**
 * A compiler which converts a float into an integer.
 */

public class FloatToIntegerCompiler extends ConverterCompiler {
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
        ExpressionCompiler.visitAnnotation(compiler, "FloatToIntegerConverter-Item");

        if (allowEmpty) {
            LabelInfo returnEmptyLabel = methodInfo.newLabel("returnEmpty");
            LabelInfo endLabel = methodInfo.newLabel("end");
            // An empty operand unwinds and jumps to returnEmpty, skipping the widening and both
            // conversion calls.
            compiler.compileToPrimitive(base, float.class, new OnEmpty.UnwindAndJump(returnEmptyLabel));
            // Widening lets the double overload of makeIntegerValue be used; for example, 3.7f
            // arrives there as 3.700000047683716.
            ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
            ga.invokeStaticMethod(IntegerValue.class, "makeIntegerValue", double.class);
            // asAtomic turns the ConversionResult into the atomic value that is left as the item.
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            // Skips the null push, so both paths reach endLabel with one reference on the stack.
            ga.goTo(endLabel);

            methodInfo.placeLabel(returnEmptyLabel);
            // Null stands for the empty sequence at item level.
            ga.pushNull();
            methodInfo.placeLabel(endLabel);

        } else {

            // The cardinality rules out an empty operand, so RETURN_NULL is passed.
            compiler.compileToPrimitive(base, float.class, OnEmpty.RETURN_NULL);

            ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);

            ga.invokeStaticMethod(IntegerValue.class, "makeIntegerValue", double.class); // TODO: check how to cast without converter
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
        }
    }

    @Override
    public  void compileToPrimitive(CompilerService compiler, Expression expression, Class resultClass,
                                    OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression base = cast.getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        boolean allowEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToIntegerConverter-Primitive");

        // A possibly empty operand requires a handler that jumps away; any other handler is
        // refused with IllegalArgumentException.
        if (allowEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        compiler.compileToPrimitive(base, float.class, onEmpty);
        // The float is widened exactly because the callback takes a double parameter.
        ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
        ga.invokeStaticMethod(Callback.class, "doubleToIntegerOrError", double.class);
    }
}
