package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SimpleContentFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.EmptyTextNodeRemover;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for the Saxon EmptyTextNodeRemover, which removes any
 * text nodes that are of zero length from the result of the argument.
 */
public class EmptyTextNodeRemoverAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Create a Watch that will be notified when streamed content matches a given pattern
     *
     * @param forGrouping true when the WatchMaker is wanted for a grouping operation
     * @return a WatchMaker that can be used to construct the Watch, or null if the expression
     *         is not consuming, or if the argument expression cannot be converted to an equivalent
     *         streaming pattern
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        EmptyTextNodeRemover scc = (EmptyTextNodeRemover) getExpression();
        // A watch is made only for a consuming expression whose base can be converted to a
        // streaming pattern. In every other case this returns null.
        if (Streamability.getSweep(scc) == Sweep.CONSUMING) {
            Expression select = scc.getBaseExpression();
            final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
            if (selection != null) {
                return new WatchMaker() {
                    @Override
                    public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) {
                        // SimpleContentFeed is the action run for each node that matches the
                        // pattern.
                        SimpleContentFeed action = new SimpleContentFeed(out);
                        Trigger watch = new Trigger(selection, action, context);
                        watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                        return watch;
                    }
                };
            }
        }
        return null;
    }

    /**
     * Create a Feed that passes on all items except zero-length text nodes
     *
     * @throws XPathException if any failure occurs
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                return getResult().startSelectedParentNode(node, locationId);
            }

            @Override
            public void endSelectedParentNode(Location locationId) throws XPathException {
                getResult().endSelectedParentNode(locationId);
            }

            @Override
            public void processItem(Item<?> item) throws XPathException {
                // Non-text items and non-empty text nodes pass through. Only text nodes whose
                // string value has length 0 are removed.
                if (!AdjacentTextNodeMerger.isTextNode(item) || item.getStringValueCS().length() != 0) {
                    getResult().processItem(item);
                }
            }
        };
    }


}
