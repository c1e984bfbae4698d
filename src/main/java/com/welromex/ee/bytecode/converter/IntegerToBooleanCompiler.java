package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
 * Casts xs:integer to xs:boolean: zero gives false, every other value gives true.
 */
public class IntegerToBooleanCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileItemFromPrimitive(compiler, expression, "IntegerToBooleanConverter-Item", boolean.class,
                                 ga -> ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class));
    }

    /**
     * Leaves the boolean on the stack as a Java boolean, or as its canonical string when a
     * String or CharSequence is required.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        ExpressionCompiler.visitAnnotation(compiler, "IntegerToBooleanConverter-Primitive");
        Expression base = ((CastExpression) expression).getBaseExpression();
        compileIntegerOperand(compiler, base, onEmpty);
        ga.invokeInstanceMethod(NumericValue.class, "effectiveBooleanValue");
        if (requiredClass == String.class || requiredClass == CharSequence.class) {
            ga.invokeStaticMethod(String.class, "valueOf", boolean.class);
        } else if (requiredClass != boolean.class) {
            throw new CannotCompileException(expression, "xs:boolean cannot be delivered as " + requiredClass);
        }
    }

    /**
     * Generate code that leaves the value of an operand of type xs:integer on the stack as an
     * IntegerValue. If the operand is empty, the generated code unwinds the stack and jumps as
     * onEmpty says.
     *
     * @param compiler the compiler service
     * @param base     the operand
     * @param onEmpty  what to do if the operand is empty: an UnwindAndJump when it may be empty
     * @throws CannotCompileException if the operand cannot be compiled, or may be empty while
     *                                onEmpty gives no place to jump to
     */
    static void compileIntegerOperand(CompilerService compiler, Expression base, OnEmpty onEmpty)
            throws CannotCompileException {
        if (Cardinality.allowsZero(base.getCardinality()) && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new CannotCompileException(base, "possibly empty operand with no place to jump");
        }
        compiler.compileOperandToItem(base, onEmpty, IntegerValue.class, "integerNotEmpty");
    }
}
