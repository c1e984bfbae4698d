package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A functional interface for creating a Trigger for a streamed instruction
 */
@FunctionalInterface
public interface WatchMaker {

    /**
     * Make a Trigger
     * @param watchManager handles the registration of nested watches
     * @param resultFeed the Feed used to process the result
     * @param context the dynamic context
     * @return A Trigger waiting to be applied to streamed nodes
     * @throws XPathException if an error occurs
     */

    Trigger makeWatch(WatchManager watchManager, Feed resultFeed, XPathContext context) throws XPathException;
}
