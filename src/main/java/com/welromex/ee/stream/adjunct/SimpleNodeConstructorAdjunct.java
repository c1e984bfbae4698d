/*
 * Builds the streaming feed for a simple node constructor, acting as its own feed maker for the
 * first operand.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.SimpleNodeConstructorFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class SimpleNodeConstructorAdjunct extends StreamingAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Operand 0 is fed through this adjunct; any other operand number falls back to the
        // inherited default feed maker.
        return arg == 0 ? this : super.getDefaultFeedMaker(arg);
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new SimpleNodeConstructorFeed(getExpression(), out, context);
    }
}
