package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * Streamability logic for the count() function
 */

public class CountStreamer extends InspectionAdjunct implements FeedMaker {

    /**
     * Make a feed that counts the items received from the watch-point.
     * This method is part of the implementation of the FeedMaker design pattern.
     *
     * @param watchManager the classification of the subexpression being analysed
     * @param out          the actual feed that receives the count
     * @param context      the streaming dynamic context for evaluation
     * @return Feed
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {

        return new ItemFeed(getExpression(), out, context) {

            // Every item adds one, whatever its type; item content is never examined.
            long count = 0L;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
            }

            @Override
            public void processItem(Item<?> item) throws XPathException {
                count++;
            }

            @Override
            public void close() throws XPathException {
                // close always writes the count, so empty input gives 0.
                getResult().processItem(Int64Value.makeIntegerValue(count));
                // The counter is reset so that a reopened feed starts again at zero.
                count = 0;
                super.close();
            }
        };
    }

}
