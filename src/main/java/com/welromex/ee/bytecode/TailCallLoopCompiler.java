package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailCallLoop;

/**
 * Bytecode compiler for TailCallLoop controlling functions supporting tail call
 * optimization. This class locates the designated place for the tail call adjustments, so the
 * tail call expressions can be re-targeted later on by adjusting the parameters and then
 * branching back to the beginning of the method.
 */
public class TailCallLoopCompiler extends ToIteratorCompiler {
    /**
     * The label is placed before the body so that tail calls within it can reset parameters and
     * jump back here rather than recurse.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo tailCallLabel = methodInfo.newLabel("tailCallLabel");
        methodInfo.placeLabel(tailCallLabel);
        // The label is recorded on the method before the body is compiled, because tail-call sites
        // in the body look it up while they are being compiled.
        methodInfo.setTailCallLabel(tailCallLabel);
        compiler.compileToIterator(((TailCallLoop)expression).getBaseExpression());
    }

    /**
     * Same as the iterator form, but with the body compiled in push mode.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo tailCallLabel = methodInfo.newLabel("tailCallLabel");
        methodInfo.placeLabel(tailCallLabel);
        methodInfo.setTailCallLabel(tailCallLabel);
        compiler.compileToPush(((TailCallLoop)expression).getBaseExpression());
    }

    /**
     * Same as the iterator form, but with the body compiled in item mode.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo tailCallLabel = methodInfo.newLabel("tailCallLabel");
        methodInfo.placeLabel(tailCallLabel);
        methodInfo.setTailCallLabel(tailCallLabel);
        compiler.compileToItem(((TailCallLoop)expression).getBaseExpression());
    }
}
