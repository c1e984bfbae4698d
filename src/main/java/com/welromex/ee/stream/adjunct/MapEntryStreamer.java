package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Handler to make map:entry streamable. (This doesn't actually stream the value.)
 */
public class MapEntryStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Get a {@link FeedMaker} that will provide a push action on the data for the relevant
     * item. If more than one item is selected, the action will be repeated for each item.
     *
     * @param arg the matched argument
     * @return the action to be performed on every match
     * @throws net.sf.saxon.trans.XPathException
     *          if any error is detected
     */
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only argument 1, the value, is gathered by this feed; any other argument uses the
        // default feed maker.
        return arg == 1 ? this : getDefaultFeedMaker(arg);
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new MapEntryFeed(getExpression(), out, context);
    }

    private class MapEntryFeed extends ItemFeed {

        /**
         * Items of the value, in arrival order; a new list is made on every open.
         */
        List<Item> value;

        public MapEntryFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            value = new ArrayList<>();
        }

        public void processItem(Item<?> item) throws XPathException {
            value.add(item);
        }


        public void close() throws XPathException {
            // The key is evaluated only at close, after every value item has arrived.
            AtomicValue key = (AtomicValue) ((SystemFunctionCall) getExpression()).getArg(0).evaluateItem(getContext());
            GroundedValue seq = SequenceExtent.makeSequenceExtent(value);
            // Exactly one single-entry map is emitted, even when no value items arrived.
            HashTrieMap map = HashTrieMap.singleton(key, seq);
            getResult().processItem(map);
            getResult().close();
        }

    }


}
