/*
 * Streams the next-iteration instruction by handing each streamed argument to a NextIterationFeed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.NextIterationFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for the next-iteration instruction.
 * See {@link com.welromex.ee.stream.feed.NextIterationFeed}
 */
public class NextIterationAdjunct extends StreamingAdjunct {

    /** {@inheritDoc} */
    @Override
    public FeedMaker getFeedMaker(final int arg) {
        // The anonymous FeedMaker captures the argument index arg, so each feed it makes is told
        // which operand of the instruction its items belong to.
        return new FeedMaker() {
            @Override
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                return new NextIterationFeed(NextIterationAdjunct.this.getExpression(), out, context, arg);
            }
        };
    }

}
