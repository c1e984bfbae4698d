/*
 * Streams a call to the accumulator-after function. The watch maker inspects the context item. The
 * item feed ignores each incoming item and evaluates the expression only when the selected parent
 * node ends, passing the resulting items to the result.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct for the Accumulator function call
 */
public class AccumulatorAfterStreamer extends InspectionAdjunct implements FeedMaker {

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return getInspectionWatchMaker(
                getExpression(), new ContextItemExpression(), forGrouping);
    }

    @Override
    public Feed makeItemFeed(final WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            @Override
            public void processItem(Item<?> item) throws XPathException {
                // no action
            }

            // All output is produced here, at the end of the selected node, by evaluating the
            // expression in this feed's context.
            @Override
            public void endSelectedParentNode(Location locationId) throws XPathException {
                processItems(getExpression().iterate(getContext()), getResult());
            }

        };
    }


}
