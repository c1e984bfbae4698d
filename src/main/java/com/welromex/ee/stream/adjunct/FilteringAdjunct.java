package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Capabilities common to filtering operations such as filter() and filter expressions
 */
public abstract class FilteringAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Create the filter object used to select items
     *
     * @param context the dynamic evaluation context
     * @param out     the destination for results
     * @return the constructed filter
     */
    abstract public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException;

    /**
     * Create a feed to perform the operation of the expression
     *
     * @param watchManager the Watch Manager, to allow watches to be created dynamically
     * @param out         the output to which the results are written
     * @param context     the dynamic evaluation context
     * @return a Feed that evaluates the expression
     * @throws XPathException if any failure occurs
     */

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // A new filter is made for each feed, so FilterFnStreamer evaluates its function argument
        // in this context.
        FilteringFeed.Filter filter = makeFilter(context, out);
        return new FilteringFeed(out, context, filter);
    }

}
