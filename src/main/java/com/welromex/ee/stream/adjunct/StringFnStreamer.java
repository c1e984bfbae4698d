/*
 * Streams a string-valued function call by handing its input to a StringValueFeed, and it builds
 * that same kind of feed whether it is asked for a composing action or for an item feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.StringValueFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class StringFnStreamer extends ComposingAdjunct {


    @Override
    public Feed makeComposingAction(WatchManager watchManager, Feed out, XPathContext context) {
        return new StringValueFeed(out, context);
    }

    /**
     * Returns the same feed as makeComposingAction, so both entry points behave alike.
     */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new StringValueFeed(out, context);
    }
}
