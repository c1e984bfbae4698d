/*
 * Passes at most one streamed item to a callable and sends every item of the call's result on to
 * the result feed. processItem makes the call on the first item and sets done, and a second item
 * raises XPTY0004. If close arrives with no item delivered, the call is made with an empty
 * sequence for the streamed argument.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;

/**
 * This implementation of {@code Feed} allows streamed input to be supplied to a {@code Callable}
 * component such as a named function when the streamed argument can be processed in motion.
 * Arguments whose sweep is consuming receive the streamed item; the others are evaluated lazily.
 */

public class CallableFeed extends ItemFeed {

    Callable function;
    Expression[] arguments;
    /**
     * Set once the call has been made, whether from processItem or not at all before close.
     */
    boolean done = false;

    public CallableFeed(Callable function, Feed result, XPathContext context, Expression[] arguments) {
        super(result, context);
        this.function = function;
        this.arguments = arguments;
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
        if (hasFailed()) return;
        if (done) {
            String msg = "A sequence of more than one item must not be supplied as the streaming argument";
            if (function instanceof Function) {
                StructuredQName fName = ((Function)function).getFunctionName();
                // The function name is added only when the callable is a Function with a non-null
                // name.
                if (fName != null) {
                    msg += " of function " + fName.getDisplayName();
                }
            }
            throw new XPathException(msg, "XPTY0004", getExpression().getLocation());
        }
        doCall(item);
        done = true;
    }

    @Override
    public void close() throws XPathException {
        if (hasFailed()) return;
        // Zero items were streamed, so the call still happens exactly once, with a null item.
        if (!done) {
            doCall(null);
        }
        super.close();
    }

    private void doCall(Item item) throws XPathException {
        Sequence<?>[] args = SequenceTool.makeSequenceArray(arguments.length);
        int i = 0;
        for (Expression exp: arguments) {
            // A consuming argument receives the streamed item, or an empty sequence when it is
            // null. Every other argument becomes a lazy sequence over the feed's context.
            if (Streamability.getSweep(exp) == Sweep.CONSUMING) {
                args[i++] = item == null ? EmptySequence.getInstance() : item;
            } else {
                args[i++] = new LazySequence<>(exp.iterate(getContext()));
            }
        }
        Sequence<?> result;
        try {
            result = function.call(getContext(), args);
        } catch (XPathException e) {
            // A failed call is reported through dynamicError, and no result items are emitted.
            dynamicError(e);
            return;
        }
        processItems(result.iterate(), getResult());
    }
}
