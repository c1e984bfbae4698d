/*
 * Builds the streaming route for a let expression whose action consumes a streamed parent node.
 * getWatchMaker inverts the let's action into a route, copies it, and prepends a push action whose
 * feed comes from makeItemFeed, so the let feed is the first step of every watch built from that
 * route. When that feed is opened it evaluates the let value and binds the variable. It then
 * forwards parent-node start, item and end events to the next feed until an error has been
 * recorded.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * An Adjunct representing a LET expression that controls what happens on the arrival of a streamed
 * parent node
 */
public class LetExpressionAdjunctB extends TransmissionAdjunct {

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Expression action = ((LetExpression) getExpression()).getAction();
        Inversion ie = Inversion.invertExpression(action, forGrouping);
        // Prepending the let action is done on the copy, not on the inversion ie returned by
        // invertExpression.
        final Inversion route = ie.copy();

        Inversion.PushAction letAction = new Inversion.PushAction();
        letAction.feedMaker = new FeedMaker() {
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                return LetExpressionAdjunctB.this.makeItemFeed(watchManager, out, context);
            }
        };
        letAction.pushMethod = 16;
        letAction.streamingChildSequence = 0;
        route.prepend(letAction);
        // Every makeWatch call builds its watch from the same prepared route, so the inversion is
        // done once per getWatchMaker call.
        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                return route.getWatch(watchManager, out, context);
            }
        };

    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {

            // The context is captured when the feed is built, and open binds the let variable into
            // this same context.
            private XPathContext context = getContext();

            // The let value is computed once per open, before any streamed event is forwarded, so
            // steps that read the variable slot find it already set.
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                try {
                    // evaluate the LET expression
                    Sequence<?> value = ((LetExpression) getExpression()).eval(context);
                    // bind the LET variable
                    context.setLocalVariable(((LetExpression) getExpression()).getLocalSlotNumber(), value);
                } catch (XPathException e) {
                    // A failing evaluation is reported through dynamicError instead of being
                    // thrown, and the hasFailed checks below then stop all forwarding for the rest
                    // of the stream.
                    dynamicError(e);
                }
            }

            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                // After a failure no receiver is supplied for the node's content, and the item and
                // end events that follow are dropped too.
                if (!hasFailed()) {
                    return getResult().startSelectedParentNode(node, locationId);
                } else {
                    return null;
                }

            }

            public void processItem(Item<?> item) throws XPathException {
                if (!hasFailed()) {
                    getResult().processItem(item);
                }
            }

            public void endSelectedParentNode(Location locationId) throws XPathException {
                if (!hasFailed()) {
                    getResult().endSelectedParentNode(locationId);
                }
            }
        };
    }
}
