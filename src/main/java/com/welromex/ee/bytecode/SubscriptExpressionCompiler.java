package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.MemoSequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.GroundedIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
 * Implements byte-code generation for a subscript expression, E[subscript-value] (i.e., a positional
 * predicate)
 */
public class SubscriptExpressionCompiler extends ToItemCompiler {

	@Override
	public void compileToItem(CompilerService compiler, Expression expression)
			throws CannotCompileException {
		Expression sequence = ((SubscriptExpression)expression).getBaseExpression();
		Expression index = ((SubscriptExpression)expression).getSubscriptExpression();
        Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		Configuration config = compiler.getConfiguration();
		TypeHierarchy th = config.getTypeHierarchy();

		visitAnnotation(compiler, "itemAt");
        visitLineNumber(compiler, ga, expression);
        // optimize the special case where the index is an integer constant
        if (index instanceof Literal &&
                ((Literal)index).getValue() instanceof NumericValue &&
                ((NumericValue)((Literal)index).getValue()).isWholeNumber()) {
            // A whole-number literal subscript is resolved at compile time. E[3] gives z = 2 for
            // the 0-based itemAt calls and 3 for TailIterator.
            NumericValue zero = (NumericValue)((Literal)index).getValue();
            int z = 0;
            LabelInfo grounded = methodInfo.newLabel("grounded");
            LabelInfo memo = methodInfo.newLabel("memo");
            LabelInfo end = methodInfo.newLabel("end");
            try {
                z = (int)zero.longValue() - 1;
            } catch (XPathException err) {
                throw new AssertionError();
            }
            compiler.compileToIterator(sequence);
            // The type tests consume the iterator reference, so a copy is kept for the branch that
            // is finally taken.
            ga.dup();

            ga.ifInstance(MemoSequence.ProgressiveIterator.class, memo);
            ga.dup();
            ga.invokeInstanceMethod(SequenceIterator.class, "getProperties");
            // if the GROUNDED property bit is set, the iterator can be materialized
            ga.push(1);
            ga.math(Opcodes.IAND, Type.INT_TYPE);
            ga.ifZCmp(Opcodes.IFNE, grounded.label());
            // OK, go ahead
            ga.push(z + 1);

            // TailIterator.make takes the 1-based start position. The swap brings the tail
            // iterator above the fetched item so it can be closed, leaving only the item.
            ga.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
            ga.dup();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.swap();
            ga.invokeInstanceMethod(SequenceIterator.class, "close");
            ga.goTo(end);

            methodInfo.placeLabel(memo);
            // The cast is needed so the verifier accepts the method call on the narrower type.
            ga.checkClass(MemoSequence.ProgressiveIterator.class);
            // itemAt takes a 0-based index....
            ga.invokeInstanceMethod(MemoSequence.ProgressiveIterator.class,
                                    "getMemoSequence");
            ga.push(z);
            ga.invokeInstanceMethod(MemoSequence.class, "itemAt", int.class);
            ga.goTo(end);

            methodInfo.placeLabel(grounded);
            ga.checkClass(GroundedIterator.class);
            ga.invokeInstanceMethod(GroundedIterator.class, "materialize");
            ga.push(z);
            ga.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);

            methodInfo.placeLabel(end);
            return;
        }

        LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
        LabelInfo popAndReturnEmpty = methodInfo.newLabel("popAndReturnEmpty");
        LabelInfo end = methodInfo.newLabel("end");
        if (th.isSubType(index.getItemType(), BuiltInAtomicType.INTEGER)) {
            // Special case where the subscript is an integer: could be negative, or too big for an int
            IntegerValue[] bounds = index.getIntegerBounds();
            // If the integer's bounds are known to fit in an int, it is compiled straight to
            // an int. An empty subscript unwinds and jumps to returnEmpty.
            if (bounds != null && bounds[0].compareTo((long) Integer.MIN_VALUE) > 0 &&
                    bounds[1].compareTo((long) Integer.MAX_VALUE) <= 0) {
                // leaves an int on the stack
                compiler.compileToPrimitive(index, int.class, new OnEmpty.UnwindAndJump(returnEmpty));
            } else {
                compiler.compileToItem(index);
                if (Cardinality.allowsZero(index.getCardinality())) {
                    ga.dup();
                    // An empty subscript leaves the null on the stack as the empty result.
                    ga.ifNull(end.label());
                }
                ga.checkClass(NumericValue.class);
                ga.dup();
                ga.push((long) Integer.MAX_VALUE);
                ga.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
                // A subscript above Integer.MAX_VALUE or below 1 cannot select an item, so the
                // number is popped and the result is empty.
                ga.ifZCmp(Opcodes.IFGT, popAndReturnEmpty.label());
                ga.dup();
                ga.push(1L);
                ga.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
                ga.ifZCmp(Opcodes.IFLT, popAndReturnEmpty.label());
                ga.invokeInstanceMethod(NumericValue.class, "longValue");
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            }

        } else {
            compiler.compileToItem(index);
            if (Cardinality.allowsZero(index.getCardinality())) {
                ga.dup();
                ga.ifNull(end.label());
            }

            ga.checkClass(NumericValue.class);
            ga.dup();
            ga.push((long) Integer.MAX_VALUE);
            ga.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
            ga.ifZCmp(Opcodes.IFGT, popAndReturnEmpty.label());
            ga.dup();
            ga.push(1L);
            ga.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
            ga.ifZCmp(Opcodes.IFLT, popAndReturnEmpty.label());

            ga.dup();
            ga.invokeInstanceMethod(NumericValue.class, "isWholeNumber");

            // A fractional subscript matches no position. For example, E[1.5] is empty.
            ga.ifFalse(popAndReturnEmpty);

            ga.invokeInstanceMethod(NumericValue.class, "longValue");
            ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
        }

        LabelInfo nonZero = methodInfo.newLabel("nonZero");
        LabelInfo memo = methodInfo.newLabel("memo");
        LabelInfo grounded = methodInfo.newLabel("grounded");
        // convert the 1-based subscript to a 0-based index
        ga.push(1);
        ga.math(Opcodes.ISUB, Type.INT_TYPE);

        int indexVar = methodInfo.allocateLocal(int.class);

        ga.storeLocal(indexVar);
        compiler.compileToIterator(sequence);

        // a 0-based index of zero just needs the first item

        //todo: can we ever do the non-zero case if we know ever what the class of
        //the sequence is?
        ga.loadLocal(indexVar);
        // For a 0-based index of 0, a single next() is enough. Any other index goes through the
        // memo, grounded or tail path.
        ga.ifZCmp(Opcodes.IFNE, nonZero.label());
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.goTo(end);

        methodInfo.placeLabel(nonZero);

        ga.dup();

        ga.ifInstance(MemoSequence.ProgressiveIterator.class, memo);
        ga.dup();
        ga.invokeInstanceMethod(SequenceIterator.class, "getProperties");
        // if the GROUNDED property bit is set, the iterator can be materialized
        ga.push(1);
        ga.math(Opcodes.IAND, Type.INT_TYPE);
        ga.ifZCmp(Opcodes.IFNE, grounded.label());
        // OK, go ahead
        ga.loadLocal(indexVar);
        ga.ifZCmp(Opcodes.IFLT, popAndReturnEmpty.label());
        ga.loadLocal(indexVar);
        ga.push(1);
        ga.math(Opcodes.IADD, Type.INT_TYPE);

        ga.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
        ga.dup();
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.swap();
        ga.invokeInstanceMethod(SequenceIterator.class, "close");
        ga.goTo(end);

        // This is entered only by jumps, with the numeric subscript or the iterator still on the stack. It is
        // popped here, and control falls into returnEmpty.
        methodInfo.placeLabel(popAndReturnEmpty);
        ga.pop();

        methodInfo.placeLabel(returnEmpty);
        // A null stands for the empty sequence.
        ga.pushNull();
        ga.goTo(end);

        methodInfo.placeLabel(memo);
        ga.checkClass(MemoSequence.ProgressiveIterator.class);
        // itemAt takes a 0-based index....
        ga.invokeInstanceMethod(MemoSequence.ProgressiveIterator.class,
                                "getMemoSequence");
        ga.loadLocal(indexVar);
        ga.invokeInstanceMethod(MemoSequence.class, "itemAt", int.class);
        ga.goTo(end);

        methodInfo.placeLabel(grounded);
        ga.checkClass(GroundedIterator.class);
        ga.invokeInstanceMethod(GroundedIterator.class, "materialize");
        ga.loadLocal(indexVar);
        ga.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);

        // Every path arrives here with exactly one item, or null, on the stack.
        methodInfo.placeLabel(end);

        methodInfo.releaseLocal(indexVar);
	}

}
