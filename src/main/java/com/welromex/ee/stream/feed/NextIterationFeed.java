package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.NextIteration;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * A Feed corresponding to a NextIteration instruction. The items that are supplied to the feed
 * are collected as the value of the streamed parameter for the next iteration; the other
 * parameters are evaluated when the feed is opened.
 */
public class NextIterationFeed extends ItemFeed {

    /**
     * Index into the NextIteration parameter array of the one parameter whose value arrives as
     * streamed items rather than being evaluated.
     */
    private int streamedArgument;
    private List<Item<?>> inputValue = new ArrayList<>(4);
    /**
     * One slot per actual parameter; the slot at streamedArgument is never filled, since that
     * value is built from inputValue at close time.
     */
    Sequence[] newValues;

    public NextIterationFeed(Expression expr, Feed result, XPathContext context, int streamedArgument) throws XPathException {
        super(expr, result, context);
        WithParam[] actualParams = ((NextIteration) getExpression()).getParameters();
        newValues = SequenceTool.makeSequenceArray(actualParams.length);
        this.streamedArgument = streamedArgument;
    }

    /**
     * Open this Feed to receive an unbounded number of items
     *
     * @param watchManager the Terminator (if there is one)
     */
    @Override
    public void open(Terminator watchManager) throws XPathException {
        // The successor is opened before the non-streamed parameters are evaluated, so it is
        // already open if an evaluation throws.
        getResult().open(watchManager);
        WithParam[] actualParams = ((NextIteration) getExpression()).getParameters();
        XPathContext context = getContext();
        // With a single parameter, that parameter must be the streamed one, so there is nothing
        // else to evaluate.
        if (actualParams.length > 1) {
            for (int i = 0; i < actualParams.length; i++) {
                if (i != streamedArgument) {
                    WithParam wp = actualParams[i];
                    // Evaluated now, while the context still holds the current iteration's
                    // variable values, not the ones written by close().
                    newValues[i] = wp.getSelectValue(context);
                }
            }
        }
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
        // Items are only buffered here; nothing is passed downstream until close().
        inputValue.add(item);
    }

    @Override
    public void close() throws XPathException {
        WithParam[] actualParams = ((NextIteration) getExpression()).getParameters();
        WithParam wp = actualParams[streamedArgument];
        XPathContext context = getContext();
        // The local variables are overwritten only after all input has arrived. An empty input
        // gives an empty sequence for the streamed parameter.
        context.setLocalVariable(wp.getSlotNumber(), SequenceExtent.makeSequenceExtent(inputValue));
        for (int i = 0; i < actualParams.length; i++) {
            if (i != streamedArgument) {
                wp = actualParams[i];
                context.setLocalVariable(wp.getSlotNumber(), newValues[i]);
            }
        }
        getResult().close();
    }
}
