/*
 * Streams insert-before() by choosing a feed according to which argument is consumed from the
 * stream. When the target sequence (argument 0) streams, the inserted items (argument 2) are
 * evaluated and pushed once the running position reaches the insert position. When the inserted
 * sequence streams, argument 0 is evaluated in memory and split around the streamed items. The
 * consuming argument is found through findConsumingArg in both getWatchMaker and makeItemFeed and
 * stored in consumingArg, with the previous value passed back in.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * Evaluator for insert-before()
 */
public class InsertBeforeStreamer extends TransmissionAdjunct implements FeedMaker {

    /* The number of the argument that is consuming */
    private int consumingArg = -1;

    /**
     * Determine the consuming argument, then get the watch maker in the usual way.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        // If argument 0 streams, InsertBeforeFeed1 is used, and if argument 2 streams,
        // InsertBeforeFeed3 is used; any other value falls back to the default feed maker for that
        // argument.
        switch (consumingArg) {
            case 0:
                return new InsertBeforeFeed1((SystemFunctionCall) getExpression(), out, context);
            case 2:
                return new InsertBeforeFeed3((SystemFunctionCall) getExpression(), out, context);
            default:
                return getDefaultFeedMaker(consumingArg).makeItemFeed(watchManager, out, context);
        }
    }


    private static class InsertBeforeFeed1 extends ItemFeed {

        /**
         * position counts the items and selected parent nodes seen so far and is 1-based after
         * each increment; insertPosition is argument 1 truncated to an int.
         */
        int position;
        int insertPosition;

        public InsertBeforeFeed1(SystemFunctionCall exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            insertPosition = (int)((NumericValue) call.getArg(1).evaluateItem(getContext())).longValue();
            // A position of zero or less puts the inserted items before everything, so they are
            // written in open before any streamed item.
            if (insertPosition <= 0) {
                doInsertion();
            }
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            position++;
            // The insertion is written before the item is forwarded: with insertPosition 2 and
            // items (a,b,c) the output is a, the inserted items, b, c.
            if (position == insertPosition) {
                doInsertion();
            }
            getResult().processItem(item);
        }

        private void doInsertion() throws XPathException {
            SystemFunctionCall function = (SystemFunctionCall) getExpression();
            SequenceIterator iter = function.getArg(2).iterate(getContext());
            processItems(iter, getResult());
        }

        @Override
        public void close() throws XPathException {
            // Close acts as one more position past the end, so an insert position beyond the
            // length still inserts, at the end: with 3 items and insertPosition 7, position
            // becomes 4 and 4 <= 7 triggers it. If the insertion already happened at a position up
            // to 3, position 4 exceeds it and nothing is inserted twice.
            position++;
            if (position <= insertPosition) {
                doInsertion();
            }
            getResult().close();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // A selected parent node takes up one position just like any other item, so an
            // insertion can come before a streamed node.
            position++;
            if (position == insertPosition) {
                doInsertion();
            }
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResult().endSelectedParentNode(locationId);
        }
    }

    private static class InsertBeforeFeed3 extends ItemFeed {

        private SequenceIterator arg0iter; // remaining items of the first argument

        public InsertBeforeFeed3(SystemFunctionCall exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);

            SystemFunctionCall call = (SystemFunctionCall) getExpression();

            int insertPosition = (int)((NumericValue) call.getArg(1).evaluateItem(getContext())).longValue();

            arg0iter = call.getArg(0).iterate(getContext());
            // Items 1 to insertPosition-1 of argument 0 are written before any streamed item:
            // argument 0 (a,b,c) with insertPosition 2 writes a here and leaves b and c in
            // arg0iter for close. If argument 0 runs out first, the iterator is set to null.
            for (int i = 1; i < insertPosition; i++) {
                Item it = arg0iter.next();
                if (it == null) {
                    arg0iter = null;
                    break;
                }
                getResult().processItem(it);
            }

        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            getResult().processItem(item);
        }

        @Override
        public void close() throws XPathException {
            // Whatever remains of argument 0 is written after every streamed item.
            processItems(arg0iter, getResult());
            super.close();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResult().endSelectedParentNode(locationId);
        }
    }
}
