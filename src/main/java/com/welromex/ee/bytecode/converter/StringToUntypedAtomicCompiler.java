/*
 * Compiles a cast from string or untypedAtomic to xs:untypedAtomic into bytecode. The operand's
 * text is used unchanged as the content of the new value. compileToPrimitive simply compiles the
 * operand as a String, and compileToItem wraps that String in a new UntypedAtomicValue. When the
 * operand may be empty, two pending references are tracked so that control can unwind them and
 * push null instead.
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
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Compiler for a cast expression, castable expression, or implicit type conversion,
 * for conversions from string or untyped atomic to UntypedAtomic.
 */
public class StringToUntypedAtomicCompiler extends ConverterCompiler {

    public StringToUntypedAtomicCompiler() {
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
        boolean mightBeEmpty = Cardinality.allowsZero(cexpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "StringToUntypedAtomicConverter-Item");
       
        // Only casts whose cardinality allows zero items need the unwind stack and the returnEmpty
        // label.
        if (mightBeEmpty) {
            final LabelInfo l0 = mi.newLabel("returnEmpty");
            // The two entries mirror the two UntypedAtomicValue references pushed by the new/dup
            // pair, and they are popped by the handler if the operand is empty.
            Stack<Class> stack = new Stack<Class>();
            stack.push(UntypedAtomicValue.class);
            stack.push(UntypedAtomicValue.class);
            OnEmpty.UnwindAndJump unwindAndReturnEmpty = new OnEmpty.UnwindAndJump(stack, l0);
            LabelInfo l1 = mi.newLabel("end");
            // The object is allocated and duplicated before the operand is evaluated, so that the
            // text ends up above the receiver, ready for the constructor call.
            generator.newInstance(Type.getType(UntypedAtomicValue.class));
            generator.dup();
            // String is requested here, and the constructor accepts it as the CharSequence it
            // declares; for example, "abc" becomes an untypedAtomic "abc".
            compileToPrimitive(compilerService, expr, String.class, unwindAndReturnEmpty);
            generator.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
            unwindAndReturnEmpty.getUnwindStack().pop();
            unwindAndReturnEmpty.getUnwindStack().pop(); // we're done with the empty sequence now
            generator.goTo(l1); // skip the empty-sequence branch
            mi.placeLabel(l0);
            generator.pushNull(); // empty sequence is signaled by null
            mi.placeLabel(l1);
        } else {
            // When the operand cannot be empty, no unwinding is needed, and RETURN_NULL satisfies
            // the handler argument.
            generator.newInstance(Type.getType(UntypedAtomicValue.class));
            generator.dup();
            compileToPrimitive(compilerService, expr, String.class, OnEmpty.RETURN_NULL);
            generator.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compilerService, final Expression expr, Class resultClass, OnEmpty onEmptySequence)
        throws CannotCompileException
    {
        CastExpression cexpr = (CastExpression)expr;
        Expression expr0 = cexpr.getBaseExpression();
        ExpressionCompiler.visitAnnotation(compilerService, "StringToUntypedAtomicConverter-Primitive");
        // No conversion code is emitted, because untypedAtomic holds the same text as the string
        // operand; the empty handling is passed straight through to the operand.
        compilerService.compileToPrimitive(expr0, String.class, onEmptySequence);
    }
}
