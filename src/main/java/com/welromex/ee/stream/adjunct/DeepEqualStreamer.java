/*
 * Streams fn:deep-equal by comparing each arriving item of the streamed argument with the next
 * item pulled from an iterator over the other argument, and stops with false at the first
 * mismatch. makeItemFeed first finds the consuming argument. If that index is 2 or higher it hands
 * off to the default feed maker; otherwise it builds a GroundedDeepEqualFeed, wrapped in a
 * CopyOfFeed unless the streamed argument is grounded or climbing. The consumingArg field is
 * shared by getWatchMaker and makeItemFeed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.functions.CollatingFunctionFree;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;

/**
 * Streaming implementation of fn:deep-equal(). Items of the streamed argument are compared
 * one by one with the items of the other argument; unless the streamed argument is grounded
 * or climbing, its items are first copied using a {@link CopyOfFeed}.
 */
public class DeepEqualStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Starts at -1 and is reassigned by findConsumingArg in both getWatchMaker and makeItemFeed,
     * each call receiving the current value.
     */
    private int consumingArg = -1;

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);

        // Index 2 is the collation argument (see its use below), which is not compared item by
        // item, so the default feed maker handles it.
        if (consumingArg >= 2) {
            return getDefaultFeedMaker(consumingArg).makeItemFeed(watchManager, out, context);
        }

        SystemFunctionCall call = (SystemFunctionCall) getExpression();
        Posture posture = Streamability.getPosture(call.getArg(consumingArg));
        // Grounded or climbing items go straight to the comparison feed; for any other posture,
        // CopyOfFeed first copies the streamed items before they reach it.
        if (posture == Posture.GROUNDED || posture == Posture.CLIMBING) {
            return new GroundedDeepEqualFeed(call, out, context, consumingArg);
        }

        Feed comparisonFeed = new GroundedDeepEqualFeed(call, out, context, consumingArg);
        return new CopyOfFeed(watchManager, comparisonFeed, context);

    }

    private static class GroundedDeepEqualFeed extends ItemFeed {

        int consumingArg;
        SequenceIterator other;
        AtomicComparer comparer;
        boolean done;

        public GroundedDeepEqualFeed(SystemFunctionCall exp, Feed result, XPathContext context, int consumingArg) throws XPathException {
            super(exp, result, context);
            // The other argument is at index 1 - consumingArg: consuming 0 iterates argument 1,
            // and consuming 1 iterates argument 0. This iterator advances one step per streamed
            // item.
            other = exp.getArg(1 - consumingArg).iterate(context);
            this.consumingArg = consumingArg;

            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            DeepEqual function;
            // For the collation form, the collation name is evaluated at run time and bound to get
            // a DeepEqual. If binding fails, the error goes through dynamicError and done is set,
            // so neither processItem nor close writes a result.
            if (call.isCallOn(CollatingFunctionFree.class)) {
                CollatingFunctionFree fn = (CollatingFunctionFree) call.getTargetFunction();
                String collation = call.getArg(2).evaluateAsString(context).toString();
                try {
                    function = (DeepEqual) fn.bindCollation(collation);
                } catch (XPathException e) {
                    dynamicError(e);
                    done = true;
                    return;
                }

            } else {
                function = (DeepEqual) call.getTargetFunction();
            }
            comparer = function.getAtomicComparer(getContext());


        }

        public void processItem(Item<?> item) throws XPathException {
            if (!done) {
                // Each streamed item is paired with the next item of the other sequence; a null
                // means the other sequence is shorter, which counts as a mismatch.
                Item otherItem = other.next();
                boolean m = otherItem != null &&
                        DeepEqual.deepEqual(
                                SingletonIterator.makeIterator(item),
                                SingletonIterator.makeIterator(otherItem),
                                comparer,
                                getContext(), 0);
                // On the first mismatch, false is written, the result is closed and the stream is
                // terminated; done stops any later item or close from writing a second result.
                if (!m) {
                    getResult().processItem(BooleanValue.FALSE);
                    getResult().close();
                    done = true;
                    getTerminator().terminate();
                }
            }
        }

        public void close() throws XPathException {
            if (!done) {
                // Every streamed item matched, so equality now depends on the other sequence being
                // used up: streamed (a, b) against (a, b, c) leaves c and gives false.
                boolean more = other.next() != null;
                getResult().processItem(BooleanValue.get(!more));
                getResult().close();
            }
        }

    }


}
