/*
 * Streams a trace expression by passing items and selected parent nodes unchanged to the next
 * feed. When the controller is tracing, each one is wrapped in trace listener enter and leave
 * calls. The feed looks up the instruction info and the listener when it is opened, so open must
 * come before any items. With tracing off, the listener stays null and the feed only forwards.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trans.XPathException;

public class TraceExprAdjunct extends TransmissionAdjunct implements FeedMaker {

    public TraceExprAdjunct() {
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Operand 0 gets this adjunct's own TraceFeed; other arguments use the inherited choice.
        return arg==0 ? this : super.getFeedMaker(arg);
    }


    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new TraceFeed((TraceExpression) getExpression(), out, context);
    }

    public static int sequenceNr = 0;

    private static class TraceFeed extends ItemFeed {

        InstructionInfo info;
        TraceListener listener;

        public TraceFeed(TraceExpression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            TraceExpression expr = (TraceExpression) getExpression();
            this.info = expr.getInstructionInfo();
            // The listener is captured only if tracing is on at open time. Otherwise it stays
            // null, and every later listener call is skipped.
            if (getContext().getController().isTracing()) {
                listener = getContext().getController().getTraceListener();
            }
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            if (listener != null) {
                // enter comes before forwarding and leave comes after it, so the listener brackets
                // all downstream work for this item.
                listener.enter(info, getContext());
            }
            getResult().processItem(item);
            if (listener != null) {
                listener.leave(info);
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (listener != null) {
                // For a parent node, enter is called here and the matching leave comes in
                // endSelectedParentNode, so the trace spans the node's whole content.
                listener.enter(info, getContext());
            }
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // Here leave runs before the end is forwarded, whereas processItem calls leave only
            // after forwarding.
            if (listener != null) {
                listener.leave(info);
            }
            getResult().endSelectedParentNode(locationId);
        }

    }

}
