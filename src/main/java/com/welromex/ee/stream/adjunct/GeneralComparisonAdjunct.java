package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.GeneralComparisonFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * This class handles streaming of a general comparison
 */

public class GeneralComparisonAdjunct extends StreamingAdjunct {

    public GeneralComparisonAdjunct() {}


    /**
     * Get a FeedMaker for the given producer operand
     *
     * @param producerIndex identifies the producer operand, 0 or 1
     * @return the corresponding FeedMaker
     */
    public FeedMaker getFeedMaker(final int producerIndex) {
        return new FeedMaker() {

            /**
             * Make an object that can be used to process this expression in streaming mode
             *
             * @param watchManager the watch manager
             * @param out          identifies the destination for the results
             * @param context      the dynamic context
             * @return an ItemFeed object
             */
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context)
                    throws XPathException {

                // Each operand gets its own feed; producerIndex tells the comparison feed which
                // side the streamed items are on.
                return new GeneralComparisonFeed(GeneralComparisonAdjunct.this.getExpression(), producerIndex, out, context);
            }
        };
    }

}
