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
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

/**
 * Casts xs:integer to xs:double, giving the double nearest to the integer.
 */
public class IntegerToDoubleCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ExpressionCompiler.visitAnnotation(compiler, "IntegerToDoubleConverter-Item");
        if (Cardinality.allowsZero(expression.getCardinality())) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compiler, expression, double.class, new OnEmpty.UnwindAndJump(empty));
            wrap(ga);
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            compileToPrimitive(compiler, expression, double.class, OnEmpty.RETURN_NULL);
            wrap(ga);
        }
    }

    /**
     * Replace the double on top of the stack by a new DoubleValue holding it.
     */
    private static void wrap(Generator ga) {
        ga.newInstance(DoubleValue.class);
        ga.dupX2();
        ga.dupX2();
        ga.pop();
        ga.invokeConstructor(DoubleValue.class, double.class);
    }

    /**
     * Leaves the double on the stack as a Java double, or as its canonical string when a String
     * or CharSequence is required.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        ExpressionCompiler.visitAnnotation(compiler, "IntegerToDoubleConverter-Primitive");
        Expression base = ((CastExpression) expression).getBaseExpression();
        if (compiler.isInRangeForLong(base)) {
            if (Cardinality.allowsZero(base.getCardinality()) && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
                throw new CannotCompileException(base, "possibly empty operand with no place to jump");
            }
            compiler.compileToPrimitive(base, long.class, onEmpty);
            ga.cast(Type.LONG_TYPE, Type.DOUBLE_TYPE);
        } else {
            IntegerToBooleanCompiler.compileIntegerOperand(compiler, base, onEmpty);
            ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
        }
        if (requiredClass == String.class || requiredClass == CharSequence.class) {
            ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
            if (requiredClass == String.class) {
                ga.invokeInstanceMethod(CharSequence.class, "toString");
            }
        } else if (requiredClass != double.class) {
            throw new CannotCompileException(expression, "xs:double cannot be delivered as " + requiredClass);
        }
    }
}
