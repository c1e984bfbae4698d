package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.NumericValue;

/**
 * Casts xs:integer to xs:float, giving the float nearest to the integer.
 */
public class IntegerToFloatCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ExpressionCompiler.visitAnnotation(compiler, "IntegerToFloatConverter-Item");
        if (Cardinality.allowsZero(expression.getCardinality())) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compiler, expression, float.class, new OnEmpty.UnwindAndJump(empty));
            wrap(ga);
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            compileToPrimitive(compiler, expression, float.class, OnEmpty.RETURN_NULL);
            wrap(ga);
        }
    }

    /**
     * Replace the float on top of the stack by a new FloatValue holding it.
     */
    private static void wrap(Generator ga) {
        ga.newInstance(FloatValue.class);
        ga.dupX1();
        ga.swap();
        ga.invokeConstructor(FloatValue.class, float.class);
    }

    /**
     * Leaves the float on the stack as a Java float, or as its canonical string when a String
     * or CharSequence is required.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        ExpressionCompiler.visitAnnotation(compiler, "IntegerToFloatConverter-Primitive");
        Expression base = ((CastExpression) expression).getBaseExpression();
        if (compiler.isInRangeForLong(base)) {
            if (Cardinality.allowsZero(base.getCardinality()) && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
                throw new CannotCompileException(base, "possibly empty operand with no place to jump");
            }
            compiler.compileToPrimitive(base, long.class, onEmpty);
            ga.cast(Type.LONG_TYPE, Type.FLOAT_TYPE);
        } else {
            IntegerToBooleanCompiler.compileIntegerOperand(compiler, base, onEmpty);
            ga.invokeInstanceMethod(NumericValue.class, "getFloatValue");
        }
        if (requiredClass == String.class || requiredClass == CharSequence.class) {
            ga.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
            if (requiredClass == String.class) {
                ga.invokeInstanceMethod(CharSequence.class, "toString");
            }
        } else if (requiredClass != float.class) {
            throw new CannotCompileException(expression, "xs:float cannot be delivered as " + requiredClass);
        }
    }
}
