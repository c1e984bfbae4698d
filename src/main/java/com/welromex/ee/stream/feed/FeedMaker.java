package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Classes implementing FeedMaker are used for pipelines where secondary creation of a feed is required
 */
public interface FeedMaker {
     /**
      * Creates a secondary feed that delivers its output into the given parent feed.
      */
     Feed makeItemFeed(WatchManager watchManager, Feed parent, XPathContext context) throws XPathException;
}
