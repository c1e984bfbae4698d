/*
 * Generates code for a cast from xs:integer to xs:string. The item form asks the primitive form
 * for a CharSequence and wraps it with StringValue.makeStringValue. The primitive form converts a
 * long with Long.toString when the operand's static bounds fit a long, and otherwise calls
 * getStringValueCS on the IntegerValue; a possibly empty operand with no jump target goes through
 * compileNullableStringOperand, whose exit label is placed after the conversion.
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
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * Casts xs:integer to xs:string, giving the canonical lexical form of the integer.
 */
public class IntegerToStringCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The CharSequence left by compileToPrimitive is what makeStringValue takes to build the
        // item.
        compileItemFromPrimitive(compiler, expression, "IntegerToStringConverter-Item", CharSequence.class,
                                 ga -> ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class));
    }

    /**
     * Leaves the string on the stack as a String or CharSequence. An empty operand is handled
     * as onEmpty says: by a jump, or by a zero-length string or null in place of the string.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ExpressionCompiler.visitAnnotation(compiler, "IntegerToStringConverter-Primitive");
        // Checked before any operand code is emitted, so an unsupported class adds no code.
        if (requiredClass != String.class && requiredClass != CharSequence.class) {
            throw new CannotCompileException(expression, "xs:string cannot be delivered as " + requiredClass);
        }
        Expression base = ((CastExpression) expression).getBaseExpression();
        LabelInfo exit = null;
        // This path is taken when an empty operand jumps away or cannot occur, so no null reaches
        // the conversion.
        if (onEmpty instanceof OnEmpty.UnwindAndJump || !Cardinality.allowsZero(base.getCardinality())) {
            if (compiler.isInRangeForLong(base)) {
                // The operand is pushed as a primitive long, so no IntegerValue is built;
                // Long.toString(-42) gives "-42".
                compiler.compileToPrimitive(base, long.class, onEmpty);
                ga.invokeStaticMethod(Long.class, "toString", long.class);
                // The returned String also serves as a CharSequence, so no further step is needed.
                return;
            }
            IntegerToBooleanCompiler.compileIntegerOperand(compiler, base, onEmpty);
        } else {
            exit = compileNullableStringOperand(compiler, base, onEmpty, IntegerValue.class, "Integer");
        }
        ga.invokeInstanceMethod(IntegerValue.class, "getStringValueCS");
        if (requiredClass == String.class) {
            // getStringValueCS leaves a CharSequence, so a String needs this extra toString call.
            ga.invokeInstanceMethod(CharSequence.class, "toString");
        }
        if (exit != null) {
            // Placed after the conversion, so the code that jumps here skips it.
            methodInfo.placeLabel(exit);
        }
    }
}
