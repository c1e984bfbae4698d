package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.NumericValue;

/**
 * Casts xs:integer to xs:double, giving the double nearest to the integer.
 */
public class IntegerToDoubleCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileItemFromPrimitive(compiler, expression, "IntegerToDoubleConverter-Item", double.class,
                                 ga -> ga.constructFromTop(DoubleValue.class, double.class));
    }

    /**
     * Leaves the double on the stack as a Java double, or as its canonical string when a String
     * or CharSequence is required.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        compileIntegerToFloatingPoint(compiler, expression, requiredClass, onEmpty, double.class,
                                      "IntegerToDoubleConverter-Primitive");
    }

    /**
     * Generate code that leaves the result of a cast from xs:integer to xs:double or xs:float on
     * the stack as a Java double or float, or as its canonical string when a String or
     * CharSequence is required.
     *
     * @param compiler       the compiler service
     * @param expression     the cast expression
     * @param requiredClass  the primitive class, String or CharSequence
     * @param onEmpty        what to do if the operand is empty: an UnwindAndJump when it may be empty
     * @param primitiveClass double.class for xs:double, float.class for xs:float
     * @param annotation     the annotation that marks the code when byte code is debugged
     * @throws CannotCompileException if the operand cannot be compiled, or another class is
     *                                required
     */
    static void compileIntegerToFloatingPoint(CompilerService compiler, Expression expression, Class requiredClass,
                                              OnEmpty onEmpty, Class primitiveClass, String annotation)
            throws CannotCompileException {
        boolean isDouble = primitiveClass == double.class;
        Generator ga = compiler.getCurrentGenerator();
        ExpressionCompiler.visitAnnotation(compiler, annotation);
        Expression base = ((CastExpression) expression).getBaseExpression();
        if (compiler.isInRangeForLong(base)) {
            if (Cardinality.allowsZero(base.getCardinality()) && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
                throw new CannotCompileException(base, "possibly empty operand with no place to jump");
            }
            compiler.compileToPrimitive(base, long.class, onEmpty);
            ga.cast(Type.LONG_TYPE, Type.getType(primitiveClass));
        } else {
            IntegerToBooleanCompiler.compileIntegerOperand(compiler, base, onEmpty);
            ga.invokeInstanceMethod(NumericValue.class, isDouble ? "getDoubleValue" : "getFloatValue");
        }
        if (requiredClass == String.class || requiredClass == CharSequence.class) {
            if (isDouble) {
                ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
            } else {
                ga.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
            }
            if (requiredClass == String.class) {
                ga.invokeInstanceMethod(CharSequence.class, "toString");
            }
        } else if (requiredClass != primitiveClass) {
            throw new CannotCompileException(expression, (isDouble ? "xs:double" : "xs:float")
                    + " cannot be delivered as " + requiredClass);
        }
    }
}
