package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.trans.XPathException;

/**
 * Streamability logic for an xsl:copy-of instruction. The main streamability logic is handled by the
 * superclass, ComposingAdjunct: this class simply provides the logic to map the triggered nodes to
 * actual output.
 *
 * </p>Currently xsl:copy-of is allowed to select one or more nodes from the stream. It can copy any
 * elements or attributes encountered, but cannot take any action on them such as applying xsl:for-each()
 * or calling a user-written function.
 */


public class CopyOfAdjunct extends ComposingAdjunct implements FeedMaker {

    public CopyOfAdjunct() {
    }


    /**
     * Make a feed that applies the composing action on each selected node.
     *
     * @param watchManager   the classification of the subexpression being analysed
     * @param out  the feed to which the transformed items will be written
     * @param context the dynamic context for evaluation
     * @return a Feed implementing the required xsl:copy-of action
     */

    @Override
    public Feed makeComposingAction(WatchManager watchManager, Feed out, XPathContext context) {
        // Each call builds a new feed, set up from the xsl:copy-of's copy-namespaces,
        // copy-accumulators and validation settings.
        CopyOfFeed feed = new CopyOfFeed(watchManager, out, context);
        CopyOf exp = (CopyOf)getExpression();
        feed.setCopyNamespaces(exp.isCopyNamespaces());
        feed.setCopyAccumulators(exp.isCopyAccumulators());
        feed.setValidationOptions(exp.getValidationAction(), exp.getSchemaType());
        return feed;
    }

    /**
     * Make a feed that applies the composing action on each selected node.
     *
     * @param watchManager the classification of the subexpression being analysed
     * @param out          the feed to which the transformed items will be written
     * @param context      the dynamic context for evaluation
     * @return a Feed implementing the required xsl:copy-of action
     */

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The same action serves both the watch route through ComposingAdjunct and a direct item
        // feed.
        return makeComposingAction(watchManager, out, context);
    }

}
