/*
 * Compiles a cast from an integer to xs:untypedAtomic into bytecode by turning the integer into
 * its decimal text and wrapping that text in a new UntypedAtomicValue. compileToItem allocates the
 * wrapper object and then calls compileToPrimitive, which leaves the text on the operand stack for
 * the wrapper's constructor. compileToPrimitive takes one of two routes, depending on whether the
 * operand is known to fit in a long. When the result may be the empty sequence, control jumps to a
 * label that leaves null in place of an item.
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
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Handles only the integer-to-untypedAtomic case, reading the operand from the base expression of
 * the CastExpression it is given.
 */
public class IntegerToUntypedAtomicCompiler extends ConverterCompiler {

    public IntegerToUntypedAtomicCompiler() {
    }

    @Override
    public void compileToItem(CompilerService compilerService, final Expression expr)
        throws CannotCompileException
    {
        CastExpression cexpr = (CastExpression)expr;
        Expression expr0 = cexpr.getBaseExpression();
        cexpr.getTargetType();
        cexpr.getConverter();
        final Generator generator = compilerService.getCurrentGenerator();
        final GeneratedMethodInfo mi = compilerService.getCurrentMethod();
        compilerService.getConfiguration().getTypeHierarchy();
        final AtomicType cex0 = (AtomicType)expr0.getItemType();
        // When the cast's cardinality allows zero items, the empty-sequence branch with its extra
        // labels is generated; otherwise the simpler straight-line code is used.
        boolean mightBeEmpty = Cardinality.allowsZero(cexpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToUntypedAtomicConverter-Item");
        // Pushes the uninitialized reference twice before the operand: the constructor consumes
        // one copy, and the other remains as the finished item.
        generator.newInstance(Type.getType(UntypedAtomicValue.class));
        generator.dup();
        if (mightBeEmpty) {
            final LabelInfo emptyLabel = mi.newLabel("returnEmpty");
            // The unwind stack lists the two references already on the operand stack, so that an
            // empty operand can pop them before jumping to returnEmpty.
            Stack<Class> stack = new Stack<Class>();
            stack.push(UntypedAtomicValue.class);
            stack.push(UntypedAtomicValue.class);
            OnEmpty.UnwindAndJump unwindAndReturnEmpty = new OnEmpty.UnwindAndJump(stack, emptyLabel);
            LabelInfo end = mi.newLabel("end");
            compileToPrimitive(compilerService, expr, CharSequence.class, unwindAndReturnEmpty);
            generator.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
            // Once the constructor has consumed both references, they are removed from the unwind
            // stack so that later unwinding does not pop them again.
            unwindAndReturnEmpty.getUnwindStack().pop();
            unwindAndReturnEmpty.getUnwindStack().pop();
            generator.goTo(end);
            // An empty operand lands here with a clean stack and yields null as the item.
            mi.placeLabel(emptyLabel);
            generator.pushNull();
            mi.placeLabel(end);
        } else {
            compileToPrimitive(compilerService, expr, CharSequence.class, OnEmpty.RETURN_NULL);
            generator.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compilerService, final Expression expr, Class resultClass, OnEmpty onEmptySequence)
        throws CannotCompileException
    {
        CastExpression cexpr = (CastExpression)expr;
        Expression expr0 = cexpr.getBaseExpression();
        cexpr.getTargetType();
        cexpr.getConverter();
        final Generator generator = compilerService.getCurrentGenerator();
        final GeneratedMethodInfo mi = compilerService.getCurrentMethod();
        compilerService.getConfiguration().getTypeHierarchy();
        final AtomicType cex0 = (AtomicType)expr0.getItemType();
        boolean mightBeEmpty = Cardinality.allowsZero(cexpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "IntegerToUntypedAtomicConverter-Primitive");
        // Precondition: an operand that might be empty needs an UnwindAndJump handler, because it
        // is the only kind that can drop what callers have stacked.
        if (mightBeEmpty && !(onEmptySequence instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }
        // When the value fits in a long, Long.toString is used without creating an IntegerValue;
        // for example, 42 gives the text "42".
        if (compilerService.isInRangeForLong(expr0)) {
            compilerService.compileToPrimitive(expr0, long.class, onEmptySequence);
            generator.invokeStaticMethod(Long.class, "toString", long.class); // Implicitly widen to long if necessary
        } else {
            // Larger integers are compiled as IntegerValue objects and asked for their string
            // value, as a String when the caller asked for String and otherwise as a CharSequence.
            IntegerToBooleanCompiler.compileIntegerOperand(compilerService, expr0, onEmptySequence);
            if(resultClass == String.class) {
                generator.invokeInstanceMethod(IntegerValue.class, "getStringValue");    
            } else {
                generator.invokeInstanceMethod(IntegerValue.class, "getStringValueCS");
            }
        }
    }
}
