/*
 * Generates bytecode that leaves a SequenceIterator over the integers from a range's start to its
 * end. When the static integer bounds of both operands fit in a long, each operand is evaluated as
 * a primitive long and stored in a local, and the two values are compared at run time. If start is
 * greater than end, the code yields the empty iterator. If either operand is empty, it jumps to a
 * shared empty-result block. Otherwise it builds a RangeIterator from the two longs. When the
 * bounds are unknown or too wide, both operands are evaluated as IntegerValue items and passed to
 * RangeIterator.makeRangeIterator.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RangeExpression;
import net.sf.saxon.expr.RangeIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.IntegerValue;

/**
 * Generate bytecode for a range expression
 */
public class RangeExpressionCompiler extends ToIteratorCompiler {

    /**
     * Compile the RangeExpression into code that leaves a SequenceIterator on the stack
     *
     * @throws CannotCompileException if generation of bytecode fails.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        RangeExpression range = (RangeExpression)expression;
        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "RangeExpressionCompiler-Itr");

        Expression start = range.getLhsExpression();
        Expression end = range.getRhsExpression();

        boolean fast = true;
        // The bounds are the operands' static integer ranges. A null array, meaning the range is
        // unknown, makes this check fail.
        if (!(is64bit(start.getIntegerBounds()) && is64bit(end.getIntegerBounds()))) {
            fast = false;
        }

        if (!fast) {
            // two 32 bit operands also allow the path using long values
            if (is32bit(start.getIntegerBounds()) &&
                    is32bit(end.getIntegerBounds())) {
                fast = true;
            }
        }

        if (fast) {
            LabelInfo rangeReturn = methodInfo.newLabel("rangeReturn");
            int startVar = generator.newLocal(Type.LONG_TYPE);
            LabelInfo returnEmpty = methodInfo.newLabel("rangeReturnEmpty");
            // If either operand evaluates to empty, control goes to returnEmpty, which skips both
            // the comparison and the constructor.
            compiler.compileToPrimitive(start, long.class, new OnEmpty.UnwindAndJump(returnEmpty));
            generator.storeLocal(startVar);
            int endVar = generator.newLocal(Type.LONG_TYPE);
            compiler.compileToPrimitive(end, long.class, new OnEmpty.UnwindAndJump(returnEmpty));
            generator.storeLocal(endVar);

            generator.loadLocal(startVar);
            generator.loadLocal(endVar);
            LabelInfo startBeforeEnd = methodInfo.newLabel("startBeforeEnd");
            // Jumps when start <= end. For 1 to 3 the branch is taken and RangeIterator(1, 3) is
            // built; for 5 to 3 control falls through to the empty iterator.
            generator.ifCmp(Type.LONG_TYPE, Opcodes.IFLE, startBeforeEnd.label());

            // fall through when start is after end
            generator.invokeStaticMethod(
                    EmptyIterator.class, "getInstance");
            // The cast gives the empty iterator the static type SequenceIterator, matching the
            // values that the other paths bring to rangeReturn.
            generator.checkClass(SequenceIterator.class);
            
            generator.goTo(rangeReturn);

            // if either operand was empty...
            methodInfo.placeLabel(returnEmpty);
            allocateStatic(compiler, EmptyIterator.getInstance());
            generator.goTo(rangeReturn);

            // if start was before or equal to end...
            methodInfo.placeLabel(startBeforeEnd);
            // The dup keeps a reference to the new RangeIterator on the stack after the
            // constructor consumes the other copy.
            generator.newInstance(Type.getType(RangeIterator.class));
            generator.dup();
            
            generator.showLongVariable(compiler, "RangeExpression.start", startVar);
            generator.showLongVariable(compiler, "RangeExpression.end", endVar);
            
            generator.loadLocal(startVar);
            generator.loadLocal(endVar);
            generator.invokeConstructor(RangeIterator.class, long.class, long.class);

            // Each of the three paths arrives here with one iterator on the stack.
            methodInfo.placeLabel(rangeReturn);
        } else {
            // general case: evaluate both operands as IntegerValues
            compiler.compileToItem(start);
            generator.checkClass(IntegerValue.class);

            compiler.compileToItem(end);
            generator.checkClass(IntegerValue.class);

            generator.invokeStaticMethod(RangeIterator.class, "makeRangeIterator",
                    IntegerValue.class, IntegerValue.class);
        }
    }

    /**
     * Requires both the lower and the upper bound to have a magnitude within Integer.MAX_VALUE.
     * For bounds [-10, 3000000000] the upper bound fails, so the result is false.
     */
    private static boolean is32bit(IntegerValue[] bounds) {
        return bounds != null &&
                bounds[0].abs().compareTo(Integer.MAX_VALUE) <= 0 &&
                bounds[1].abs().compareTo(Integer.MAX_VALUE) <= 0;
    }

    private static boolean is64bit(IntegerValue[] bounds) {
        return bounds != null &&
                // cannot overflow inside the long
                bounds[0].abs().compareTo(Long.MAX_VALUE) <= 0 &&
                bounds[1].abs().compareTo(Long.MAX_VALUE) <= 0;
    }
}
