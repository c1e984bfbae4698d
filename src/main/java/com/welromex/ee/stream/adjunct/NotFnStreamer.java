/*
 * Computes fn:not over a pushed sequence without buffering it. The feed keeps the effective
 * boolean value of the first item, checks later items only for the atomic-first error, and on
 * close emits the negation.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * Extension of StreamingAdjunct for the Saxon-EE implementation of fn:not();
 * defines functionality needed for pushing implementation
 */
public class NotFnStreamer extends InspectionAdjunct implements FeedMaker {

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new NotFnFeed(getExpression(), out, context);
    }

    private static class NotFnFeed extends ItemFeed {

        /**
         * Counts the items seen since open; only the first one decides the result.
         */
        int count;
        /**
         * Records whether the first item was atomic. If it was, any second item is an error; after
         * a first node, further items change nothing.
         */
        boolean foundAtomic;
        boolean truth;

        public NotFnFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            count = 0;
            // Empty input leaves truth false, so close emits true.
            truth = false;
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            if (!hasFailed()) {
                try {
                    count++;
                    if (count == 1) {
                        truth = ExpressionTool.effectiveBooleanValue(item);
                        foundAtomic = item instanceof AtomicValue;
                    } else if (foundAtomic) {
                        // For example, (1, 2) reaches this call on its second item. The error is
                        // caught below and reported through dynamicError, after which hasFailed
                        // stops further processing.
                        ExpressionTool.ebvError("a sequence of two or more items starting with an atomic value", getExpression());
                    }
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }

        @Override
        public void close() throws XPathException {
            // On failure nothing is emitted and super.close is not called.
            if (!hasFailed()) {
                getResult().processItem(BooleanValue.get(!truth));
                super.close();
            }
        }

    }
}
