/*
 * Compiles an expression that selects the last item of its base sequence, leaving that item, or
 * null for an empty sequence, on the stack. If the base iterator is a ReversibleIterator, the
 * first item of its reverse iterator is taken. Otherwise the code walks forward and keeps only the
 * most recent non-null item.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.ReversibleIterator;

public class LastItemExpressionCompiler extends ToItemCompiler {

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression expr = ((LastItemExpression)expression).getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compiler.compileToIterator(expr);
        visitLineNumber(compiler, ga, expression);
        // The forward iterator is kept in a local because it is tested, cast and advanced several
        // times.
        int forwardsVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(forwardsVar);
        LabelInfo notReversible = methodInfo.newLabel("notReversible");
        LabelInfo end = methodInfo.newLabel("endLast");
        ga.loadLocal(forwardsVar);
        ga.instanceOf(Type.getType(ReversibleIterator.class));
        // 153 = IFEQ: branch when the iterator is not reversible
        ga.ifZCmp(153, notReversible.label());
        ga.loadLocal(forwardsVar);
        ga.checkClass(ReversibleIterator.class);
        ga.invokeInstanceMethod(ReversibleIterator.class, "getReverseIterator");
        // The first item of the reversed sequence is the last item, or null when the sequence is
        // empty.
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.goTo(end);
        visitAnnotation(compiler, "LastItemExpression");
        methodInfo.placeLabel(notReversible);
        LabelInfo done = methodInfo.newLabel("doneLast");
        // Null is the initial previous item, so an empty sequence yields null. For items a, b the
        // stack runs [null,a,a], [a], [a,b,b], [b], [b,null,null], and the null test branches to
        // done, leaving b after the pop.
        ga.pushNull();
        ga.loadLocal(forwardsVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        LabelInfo loop = methodInfo.placeNewLabel("loopLast");
        ga.ifNull(done.label());
        // Swap and pop discard the previous item and keep the current one.
        ga.swap();
        ga.pop();
        ga.loadLocal(forwardsVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.goTo(loop);
        methodInfo.placeLabel(done);
        ga.pop();
        methodInfo.placeLabel(end);
        // The local is released once both paths have merged at end.
        methodInfo.releaseLocal(forwardsVar);
    }

}
