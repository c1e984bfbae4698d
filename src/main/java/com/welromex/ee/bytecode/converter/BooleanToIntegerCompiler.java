/*
 * Compiles a cast from xs:boolean to an integer type. compileToPrimitive leaves the operand as an
 * int 0 or 1, which it then widens or turns to a string as requiredClass asks. compileToItem
 * requests the plain boolean, widens it itself and wraps it with Int64Value.makeIntegerValue. When
 * the cast's cardinality allows an empty result, an empty operand unwinds to a label that pushes
 * null, so both paths end with one reference on the stack.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import java.util.Stack;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class BooleanToIntegerCompiler extends ConverterCompiler {
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // Taken from the cast, not from its operand; it decides whether the empty-sequence path
        // with its two labels is generated.
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "BooleanToIntegerConverter-Item");
        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
        
            // The unwind stack is empty because this method pushes nothing before the operand's
            // code, so an empty operand can jump straight to returnEmpty.
            compileToPrimitive(compiler, expression, boolean.class, new OnEmpty.UnwindAndJump(new Stack<Class>(), empty));
        
            // Asking for boolean.class leaves a JVM int, so it is widened here to the long that
            // makeIntegerValue takes: true gives 1, then 1L, then the integer 1.
            ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
            ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            ga.goTo(end);
            // Reached only by the jump from an empty operand; null stands for the empty sequence.
            methodInfo.placeLabel(empty);
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // With no empty case possible, RETURN_NULL passes the precondition checked in
            // compileToPrimitive.
            compileToPrimitive(compiler, expression, boolean.class, OnEmpty.RETURN_NULL);
            ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
            ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "BooleanToIntegerConverter-Primitive");
        // A cast that may be empty must be given an UnwindAndJump; any other OnEmpty fails at
        // compile time, before any operand code is generated.
        if (allowsEmpty && (!(onEmpty instanceof OnEmpty.UnwindAndJump))) {
            throw new IllegalArgumentException();
        }
        // Leaves an int 0 or 1 on the stack, widened when a long is required, or its string when
        // a String or CharSequence is required; for an item, the caller makes the integer value.
        compileBooleanOperand(compiler, base, onEmpty);
        if (requiredClass == long.class) {
            compiler.getCurrentGenerator().cast(Type.INT_TYPE, Type.LONG_TYPE);
        } else if (requiredClass == String.class || requiredClass == CharSequence.class) {
            // For example, true becomes the int 1 and then the string "1".
            compiler.getCurrentGenerator().invokeStaticMethod(Integer.class, "toString", int.class);
        }
    }
    
}
