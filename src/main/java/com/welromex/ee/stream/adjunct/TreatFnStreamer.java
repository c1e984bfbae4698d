/*
 * Provides the item feed for the inherited transmission flow: a CardinalityCheckingFeed built from
 * this expression wraps the downstream output, so each streamed item passes that check before
 * reaching it.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.CardinalityCheckingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class TreatFnStreamer extends TransmissionAdjunct implements FeedMaker {

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context)
            throws XPathException {
            return new CardinalityCheckingFeed(getExpression(), out, context);
    }

}
