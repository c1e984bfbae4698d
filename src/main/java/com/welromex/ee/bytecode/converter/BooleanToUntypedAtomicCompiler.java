/*
 * Compiles a cast from xs:boolean to xs:untypedAtomic. compileToItem allocates an
 * UntypedAtomicValue and duplicates the reference before any operand code runs. The constructor
 * then takes one copy together with the string "true" or "false" that compileToPrimitive chooses
 * from the operand's boolean. Because those two uninitialised references sit below the operand, an
 * empty operand must pop them before jumping. The UnwindAndJump therefore carries one class entry
 * for each reference.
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
import net.sf.saxon.value.UntypedAtomicValue;

public class BooleanToUntypedAtomicCompiler extends ConverterCompiler {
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
        
        ExpressionCompiler.visitAnnotation(compiler, "BooleanToUntypedAtomicConverter-Item");
        // The new object and its duplicate must be on the stack before the argument. The
        // constructor consumes one copy and the argument, and the other copy stays as the result.
        ga.newInstance(Type.getType(UntypedAtomicValue.class));
        ga.dup();
        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            // The two entries match the references pushed by new and dup, so the empty path can
            // pop both and reach returnEmpty with the same stack depth as the non-empty path.
            Stack<Class> classStack = new Stack<Class>();
            classStack.push(UntypedAtomicValue.class);
            classStack.push(UntypedAtomicValue.class);
            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(classStack, empty);
            LabelInfo end = methodInfo.newLabel("end");
        
            // Asking for CharSequence matches the constructor's parameter; compileToPrimitive
            // leaves the String "true" or "false".
            compileToPrimitive(compiler, expression, CharSequence.class, unwindAndJump);
            ga.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
            // The two entries describe the stack only while the operand's code runs. After the
            // constructor the unwind stack is emptied again.
            unwindAndJump.getUnwindStack().pop();
            unwindAndJump.getUnwindStack().pop();
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // The empty path has already popped both references, so null is the only value here,
            // as it is the only result on the other path.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // Without an empty case there is nothing to unwind, so RETURN_NULL is enough and the
            // new/dup pair stays in place for the constructor.
            compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_NULL);
            ga.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "BooleanToUntypedAtomicConverter-Primitive");
        // A possibly empty cast must jump through an UnwindAndJump; any other OnEmpty fails at
        // compile time.
        if (allowsEmpty && (!(onEmpty instanceof OnEmpty.UnwindAndJump))) {
            throw new IllegalArgumentException();
        }
        // Leaves an int 0 or 1 for a non-empty operand, or leaves through onEmpty for an empty
        // one.
        compileBooleanOperand(compiler, base, onEmpty);
        LabelInfo isTrue = methodInfo.newLabel("isTrue");
        LabelInfo makeitem = methodInfo.newLabel("makeitem");
        LabelInfo end = methodInfo.newLabel("castEnd");
        // Pops the int and jumps on non-zero: true, as 1, goes to isTrue and pushes "true"; 0
        // falls through to "false".
        ga.ifTrue(isTrue);
        ga.push("false");
        ga.goTo(end);
        methodInfo.placeLabel(isTrue);
        ga.push("true");
        ga.goTo(end);
        methodInfo.placeLabel(end);
        
    }
    
}
