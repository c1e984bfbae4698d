/*
 * Builds watches for expressions in which one consuming operand is streamed and the other operands
 * are only inspected. getWatchMaker finds the first operand whose sweep is consuming and, if its
 * posture is incremental, returns a watch maker that routes the selected items into the feed made
 * by this adjunct's feed maker for argument 0; for any other posture it returns null. The items
 * are selected by a streaming pattern when one can be derived, or else by the watch of a streaming
 * adjunct built for the operand itself.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * An abstract class that constructs watches for an expression in which there is a
 * single consuming operand and all other operands are inspection.
 */
public abstract class InspectionAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // find the first consuming operand
        Operand consumer = null;
        for (Operand o : getExpression().operands()) {
            if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                consumer = o;
                break;
            }
        }
        // When no operand is consuming, an exception is thrown instead of returning null.
        if (consumer == null) {
            throw new XPathException("No consuming operand found");
        }
        Expression select = consumer.getChildExpression();

        if (Streamability.getPosture(select).isIncremental()) {
            return getInspectionWatchMaker(getExpression() , select, forGrouping);
        }

        // A consuming operand whose posture is not incremental gets no watch maker here.
        return null;
    }

    protected final WatchMaker getInspectionWatchMaker(Expression parent, Expression select, boolean forGrouping) throws XPathException {
        Pattern selection = Streamability.toStreamingPattern(select, getConfiguration());
        FeedMaker feedMaker = getFeedMaker(0);

        // With a pattern, a Trigger passes each matching node to the feed, and a new feed is
        // created each time a watch is made.
        if (selection != null) {
            return (WatchManager watchManager, Feed out, XPathContext context) -> {
                Feed feed = feedMaker.makeItemFeed(watchManager, out, context);
                return new Trigger(selection, feed, context);
            };
        } else {
            StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
            WatchMaker selectWM = adjunct.getWatchMaker(forGrouping);
            // Without a pattern, the select must supply its own watch maker, and a null one is
            // reported as an error that names the expression.
            if (selectWM == null) {
                throw new XPathException("No watch found for " + select.toShortString());
            }
            return (WatchManager watchManager, Feed out, XPathContext context) -> {
                Feed feed = feedMaker.makeItemFeed(watchManager, out, context);
                return selectWM.makeWatch(watchManager, feed, context);
            };
        }
    }
}
