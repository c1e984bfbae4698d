package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.TypedValueFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * StreamingAdjunct for an Atomizer expression.
 */
public class AtomizerAdjunct extends ComposingAdjunct implements FeedMaker {

    /**
     * Make the action for a composable component: the supplied output is wrapped in a feed
     * that delivers the typed values of the items it receives.
     *
     * @param watchManager the watch manager
     * @param out          the feed to which the typed values are written
     * @param context      the XPath dynamic context
     * @return a flow to be used in place of action
     */
    @Override
    public Feed makeComposingAction(WatchManager watchManager, Feed out, XPathContext context) {
        // Used both as the composing action and as the item feed, so atomization behaves the same
        // in either role.
        return new TypedValueFeed(out, context);
    }

    /**
     * Make a Feed to evaluate the expression in streaming mode
     *
     * @param watchManager supervises the use of virtual copies of the streamed nodes
     * @param out          the Feed to which all nodes matching the pattern in the input document
     *                     must be written
     * @param context      the XPath dynamic context
     * @return a feed which acts as the entry point to the subgraph that evaluates the expression in
     *         streaming mode
     * @throws net.sf.saxon.trans.XPathException
     *          if an error is discovered while constructing the
     *          streaming feed
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out,
                             XPathContext context) throws XPathException {
        // Each incoming node is replaced by its typed value before it is passed to out.
        return new TypedValueFeed(out, context);
    }


}
