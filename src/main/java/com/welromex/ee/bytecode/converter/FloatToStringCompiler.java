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
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.StringValue;

/**
 * Casts xs:float to xs:string, giving the canonical lexical form of the float.
 */
public class FloatToStringCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileItemFromPrimitive(compiler, expression, "FloatToStringConverter-Item", CharSequence.class,
                                 ga -> ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class));
    }

    /**
     * Leaves the string on the stack as a String or CharSequence. An empty operand is handled
     * as onEmpty says: by a jump, or by a zero-length string or null in place of the string.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        compileFloatToString(compiler, expression, requiredClass, onEmpty);
    }

    /**
     * Generate code that leaves the canonical string form of the float operand of a cast on the
     * stack.
     *
     * @param compiler      the compiler service
     * @param expression    the cast expression
     * @param requiredClass String or CharSequence
     * @param onEmpty       what to do if the operand is empty
     * @throws CannotCompileException if the operand cannot be compiled, or another class is
     *                                required
     */
    static void compileFloatToString(CompilerService compiler, Expression expression, Class requiredClass,
                                     OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ExpressionCompiler.visitAnnotation(compiler, "FloatToStringConverter-Primitive");
        if (requiredClass != String.class && requiredClass != CharSequence.class) {
            throw new CannotCompileException(expression, "a string cannot be delivered as " + requiredClass);
        }
        Expression base = ((CastExpression) expression).getBaseExpression();
        LabelInfo exit = null;
        if (onEmpty instanceof OnEmpty.UnwindAndJump || !Cardinality.allowsZero(base.getCardinality())) {
            compiler.compileToPrimitive(base, float.class, onEmpty);
            ga.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
        } else {
            exit = compileNullableStringOperand(compiler, base, onEmpty, FloatValue.class, "Float");
            ga.invokeInstanceMethod(FloatValue.class, "getPrimitiveStringValue");
        }
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(CharSequence.class, "toString");
        }
        if (exit != null) {
            methodInfo.placeLabel(exit);
        }
    }
}
