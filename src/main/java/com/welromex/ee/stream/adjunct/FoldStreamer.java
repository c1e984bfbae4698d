package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Fold;
import net.sf.saxon.functions.FoldingFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * Streams the first argument of a fold-style function (for example sum or count) item by item,
 * while the remaining arguments are evaluated normally.
 */
public class FoldStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Return the FeedMaker for the nth operand.
     *
     * @param n the index of the operand whose FeedMaker is required
     */
    @Override
    public FeedMaker getFeedMaker(int n) throws XPathException {
        // Only operand 0, the sequence being folded, is fed by this streamer; the other operands
        // use the default feed makers.
        if (n == 0) {
            return this;
        } else {
            return getDefaultFeedMaker(n);
        }
    }

    /**
     * Cause the fold processing to take place.
     *
     * @param watchManager this is not used here; the object used for
     *                     registering watch points. Null if there is no watch requirement
     * @param result the receiver to receive the sequence constructed by the fold
     * @param c the context
     * @return the receiver to receive the items.
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed result, XPathContext c) throws XPathException {
        SystemFunctionCall expression = (SystemFunctionCall)getExpression();
        return new FoldFeed(expression, result, c);
    }

    /**
     * Class to implement streamed fold call. A subclass of ItemFeed so that it can receive
     * the input items
     */

    private static class FoldFeed extends ItemFeed {

        private Fold fold;
        // the computation function on each item.

        public FoldFeed(SystemFunctionCall expression, Feed result, XPathContext c) throws XPathException {
            super(expression, result, c);
            // The arity includes the streamed first argument, so for a call with 2 arguments the
            // array holds 1 extra value, taken from argument index 1.
            Sequence<?>[] additionalArgs = SequenceTool.makeSequenceArray(expression.getArity() - 1);
            for (int i = 1; i < expression.getArity(); i++) {
                // The extra arguments are wrapped as lazy sequences, so they are not evaluated
                // eagerly here.
                additionalArgs[i - 1] = SequenceTool.toLazySequence(expression.getArg(i).iterate(c));
            }
            FoldingFunction ff = (FoldingFunction) expression.getTargetFunction();
            fold = ff.getFold(c, additionalArgs);
        }

        /**
         * Process an item in the input sequence
         */

        @Override
        public void processItem(Item<?> item) throws XPathException {
            // Once an error has been trapped, later items are ignored rather than passed to a fold
            // that is in an undefined state.
            if (hasFailed()) {
                return;  // can happen if trapping an error
            }
            try {
                // Errors from the fold are routed through dynamicError so that they can be
                // trapped, instead of being thrown straight out of the feed.
                fold.processItem(item);
            } catch (XPathException err) {
                dynamicError(err);
            }
            // Some folds can decide the result before the input ends; the output is delivered
            // first and then the terminator stops reading the rest of the stream.
            if (fold.isFinished()) {
                close();
                getTerminator().terminate();
            }
        }

        /**
         * Close the Receiver (which is done on normal completion of the fold)
         */

        @Override
        public void close() throws XPathException {
            // After a trapped failure no partial fold result is emitted.
            if (hasFailed()) {
                return;  // can happen if terminating early after a trapped error
            }
            // The fold result is computed only at close, so an empty input still produces the
            // fold's result for zero items.
            Sequence<?> value = fold.result();
            Feed out = getResult();
            processItems(value.iterate(), out);
            out.close();
        }
    }
}
