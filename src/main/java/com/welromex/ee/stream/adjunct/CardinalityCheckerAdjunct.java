package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.CardinalityCheckingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * StreamingAdjunct for an expression wrapped to perform a CardinalityChecker.
 */
public class CardinalityCheckerAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Get a WatchMaker capable of causing the supplied expression to be evaluated when a
     * node matching this pattern is notified to a watch manager
     *
     * @param forGrouping true if the result will be consumed by a grouping operation
     * @return always null: no watch is used for this expression
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // No watch is ever made here; evaluation always goes through makeItemFeed.
        return null;
    }

    /**
     * <p>Compute streamability detail for a CardinalityChecker expression wrapper. This is the
     * streamability of the wrapped base expression.</p>
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo,
                                                List<String> reasons) {
        // Cardinality checking does not change posture or sweep, so the base expression's
        // streamability is returned as it is.
        return Streamability.getStreamability(
                ((CardinalityChecker)getExpression()).getBaseExpression(), contextInfo, reasons);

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
     * @throws XPathException
     *          if an error is discovered while constructing the
     *          streaming feed
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out,
                             XPathContext context) throws XPathException {
        // Items pass through to out while their number is checked against the required
        // cardinality.
        return new CardinalityCheckingFeed(getExpression(), out, context);
    }


}
