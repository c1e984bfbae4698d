/*
 * Evaluates an xsl:for-each action for each selected item on worker threads and concatenates the
 * results in select order. processLeavingTail pushes each result item to the context's receiver,
 * while iterate returns a MultithreadedContextMappingIterator for callers that pull items. Both
 * read the threads expression through evaluateThreads. processLeavingTail uses the inherited
 * single-threaded path when that value is 1 or less. optimize forces referenced enclosing let
 * variables to be evaluated eagerly.
 */
package com.welromex.ee.optim;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * An instruction implementing a multithreaded xsl:for-each
 */

public class MultithreadedForEach extends ForEach {

    public MultithreadedForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        super(select, action, false, threads);
    }

    @Override
    public boolean isMultiThreaded(Configuration config) {
        return true;
    }


    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        Expression e2 = super.optimize(visitor, contextInfo);
        // If the superclass rewrote this expression into a different one, that result is returned
        // as is and the let-variable pass below is skipped.
        if (e2 != this) {
            return e2;
        }

        // Treat any enclosing let variables that are referenced in the action
        // as eagerly-evaluated

        for (Expression e = getParentExpression(); e != null; e = e.getParentExpression()) {
            // Every ancestor is visited, not only the nearest one, so each enclosing LetExpression
            // whose variable the action references is marked for eager evaluation.
            if (e instanceof LetExpression) {
                if (ExpressionTool.dependsOnVariable(getAction(), new Binding[]{(LetExpression) e})) {
                    ((LetExpression) e).setNeedsEagerEvaluation(true);
                }
            }
        }
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @param rebindings variables that need to be re-bound in the copy
     */

    @Override
    public Expression copy(RebindingMap rebindings) {
        MultithreadedForEach result = new MultithreadedForEach(
                getSelect().copy(rebindings), getAction().copy(rebindings), containsTailCall,
                getThreads() == null ? null : getThreads().copy(rebindings));
        result.setInstruction(isInstruction());
        return result;
    }

    @Override
    public int getImplementationMethod() {
        return Expression.PROCESS_METHOD;
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        Receiver out = context.getReceiver();
        XPathContextMajor c2 = context.newContext();
        // The select sequence is wrapped in the controller's focus tracker so that each task can
        // read the current item and position when it is created.
        FocusIterator<?> fit = (FocusIterator) c2.getController().getFocusTrackerFactory(true).apply(getSelect().iterate(context));
        c2.setCurrentIterator(fit);

        int maxThreads = evaluateThreads(context);

        // For example, threads="0", "1" or no threads expression goes to the inherited path, while
        // threads="4" makes the mapping iterator submit up to 12 tasks (three per thread) before
        // the first result is read.
        if (maxThreads <= 1) {
            return super.processLeavingTail(context);
        }

        MultithreadedContextMappingIterator mapper = new MultithreadedContextMappingIterator(getAction(), c2, maxThreads);
        // Futures are taken from a FIFO queue in the order their tasks were submitted, so items
        // reach the receiver in select order even when tasks finish out of order.
        mapper.forEachOrFail(out::append);
        mapper.close();

        return null;
    }


    private int evaluateThreads(XPathContext context) throws XPathException {
        if (threadsOp == null) {
            return 1;
        } else {
            final CharSequence threadsValue = getThreads().evaluateAsString(context);
            int threads = 0;
            try {
                // parseInt accepts "4" but rejects " 4" or "4.0", which raises the error below.
                threads = Integer.parseInt(threadsValue.toString());
            } catch (NumberFormatException e) {
                XPathException err = new XPathException("Value of 'threads' is not an integer (" + threadsValue + ")");
                err.setLocation(getLocation());
                err.setXPathContext(context);
                throw err;
            }
            return threads;
        }
    }

    @Override
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        final int threads = evaluateThreads(context);
        XPathContextMinor c2 = context.newMinorContext();
        // The mapping iterator's constructor reads the context's current iterator, so the focus
        // must be set before it is constructed.
        c2.trackFocus(getSelect().iterate(context));
        return new MultithreadedContextMappingIterator(getAction(), c2, threads);
    }

    /**
     * Get the name of this instruction, for diagnostics and tracing
     */

    @Override
    public String getExpressionName() {
        return "multithreadedForEach";
    }

    @Override
    protected void explainThreads(ExpressionPresenter out) throws XPathException {
        out.setChildRole("threads");
        getThreads().export(out);
    }
}
