/*
 * Compiles a cast from a double operand to xs:boolean. compileToPrimitive evaluates the operand as
 * a Java double and leaves false for zero or NaN and true for any other value, as a JVM int.
 * compileToItem turns that value into a BooleanValue with BooleanValue.get(boolean). When the cast
 * may be empty, compileToItem passes an UnwindAndJump to a label that pushes null, so both paths
 * end with one reference.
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

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class DoubleToBooleanCompiler extends ConverterCompiler {
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());
        
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToBooleanConverter-Item");
        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
        
            // compileToPrimitive here always leaves a boolean, whatever class is requested, and
            // that boolean is the argument BooleanValue.get takes.
            compileToPrimitive(compiler, expression, float.class, new OnEmpty.UnwindAndJump(empty));
            ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // Only the jump from an empty operand reaches this point, and null stands for the
            // empty result.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // A cast that cannot be empty passes RETURN_NULL, which meets the precondition in
            // compileToPrimitive.
            compileToPrimitive(compiler, expression, float.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "DoubleToBooleanConverter-Primitive");
        // A cast that may be empty needs an UnwindAndJump so that the empty operand skips the
        // tests below; otherwise compilation stops with IllegalArgumentException.
        if (allowsEmpty && (!(onEmpty instanceof OnEmpty.UnwindAndJump))) {
            throw new IllegalArgumentException();
        }
        // The operand is always requested as a double, which takes two stack slots.
        compiler.compileToPrimitive(base, double.class, onEmpty);

        /**
         * convert the number to boolean.  If the number is NaN then return false, else
         * If the number is zero return false, else return true
         */
        LabelInfo checkNaN = methodInfo.newLabel("checkForNaN");
        LabelInfo isTrue = methodInfo.newLabel("isTrue_cast");
        LabelInfo end = methodInfo.newLabel("castEnd");
        // A double takes two slots, so dup2 copies it whole; the copy is compared with zero and
        // the original is kept for the NaN test.
        ga.dup2();
        ga.push(0.0);
        // 154 is the IFNE opcode: jump when the value is not equal to zero (or is NaN)
        ga.ifCmp(Type.DOUBLE_TYPE, 154, checkNaN.label() );
        // The value is zero, so the result is false
        ga.pop2();
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(checkNaN);
        // Consumes the kept double: for 2.5, isNaN gives 0 and the jump to isTrue gives true; for
        // NaN it gives 1, falls through, and the result is false.
        ga.invokeStaticMethod(Double.class, "isNaN", double.class);
        ga.ifFalse(isTrue);
        ga.push(false);
        // Jumps past the true push so exactly one int is on the stack at castEnd.
        ga.goTo(end);
        methodInfo.placeLabel(isTrue);
        ga.push(true);
        methodInfo.placeLabel(end);
        
    }
    
}
