/*
 * Compiles a cast from a double operand to xs:float. compileToPrimitive evaluates the operand as a
 * Java double and narrows it to a float. compileToItem places a new FloatValue and its duplicate
 * below that code, and the float constructor then consumes one copy together with the float. When
 * the cast may be empty, the two references are recorded in the UnwindAndJump so that an empty
 * operand pops them before pushing null.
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
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.FloatValue;

public class DoubleToFloatCompiler extends ConverterCompiler {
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
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToFloatConverter-Item");
        // The allocation and its duplicate come before the operand, because the constructor call
        // needs the object reference beneath its float argument.
        ga.newInstance(Type.getType(FloatValue.class));
        ga.dup();
        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            // One entry for each of the two FloatValue references, so an empty operand pops both
            // and arrives at returnEmpty with the same stack depth as the non-empty path.
            Stack<Class> classStack = new Stack<Class>();
            classStack.push(FloatValue.class);
            classStack.push(FloatValue.class);
            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(classStack, empty);
            LabelInfo end = methodInfo.newLabel("end");
        
            // Requests a float, the type of the constructor's parameter.
            compileToPrimitive(compiler, expression, float.class, unwindAndJump);
            ga.invokeConstructor(FloatValue.class, float.class);
            // The entries describe the stack only during the operand's code, so the unwind stack
            // is emptied again once the constructor has been generated.
            unwindAndJump.getUnwindStack().pop();
            unwindAndJump.getUnwindStack().pop();
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // After the unwinding, null is the only value on the stack here, matching the single
            // FloatValue on the other path.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // With no empty case, RETURN_NULL leaves the new/dup pair untouched for the
            // constructor.
            compileToPrimitive(compiler, expression, float.class, OnEmpty.RETURN_NULL);
            ga.invokeConstructor(FloatValue.class, float.class);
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

        ExpressionCompiler.visitAnnotation(compiler, "DoubleToFloatConverter-Primitive");
        // An operand that may be empty requires an UnwindAndJump; any other OnEmpty is rejected
        // before any code is generated.
        if (allowsEmpty && (!(onEmpty instanceof OnEmpty.UnwindAndJump))) {
            throw new IllegalArgumentException();
        }
        compiler.compileToPrimitive(base, double.class, onEmpty);
        // Narrowing rounds to the nearest float. For example, 1e39 exceeds the float range and
        // becomes Infinity, and NaN stays NaN.
        ga.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);
        
    }
    
}
