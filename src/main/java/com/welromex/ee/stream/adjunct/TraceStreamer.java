/*
 * Streams a call on the Trace system function whose first argument is the streamed input, building
 * for that argument a TraceFeed around the downstream feed. The feed reports each event it
 * receives (open, each item, the start and end of a document or element node, and close) as a
 * labelled message, then forwards the event unchanged. The label comes from the second argument
 * and is evaluated in open, so open must come before the other events. Messages go to the
 * controller's trace listener when tracing is on, and otherwise to the trace-function logger if
 * one is set.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

public class TraceStreamer extends TransmissionAdjunct implements FeedMaker {

    /**
     * Argument 0 is the sequence being traced, so this adjunct makes its feed; any other argument
     * keeps the inherited handling.
     */
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        if (arg == 0) {
            return this;
        } else {
            return super.getFeedMaker(arg);
        }
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context)
            throws XPathException {
        return new TraceFeed((SystemFunctionCall) getExpression(), out, context);
    }

    /**
     * Shared by every TraceFeed and incremented once per feed constructed, so the first feed gets
     * the prefix "trace 0: " and the next "trace 1: ".
     */
    public static int sequenceNr = 0;

    private static class TraceFeed extends ItemFeed {

        String label;
        String seq = "trace " + sequenceNr++ + ": ";
        /**
         * endSelectedParentNode receives no node, so each started node is pushed here and popped
         * at its end to decide between endDocument and endElement; starts and ends must nest.
         */
        Stack<FleetingParentNode> stack = new Stack<FleetingParentNode>();

        public TraceFeed(SystemFunctionCall exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
            Trace function = (Trace) fnc.getTargetFunction();
            // Evaluated once per open; every message that emit builds uses this string.
            label = fnc.getArg(1).evaluateItem(getContext()).getStringValue();

            emit("open", null);
        }

        public void processItem(Item<?> item) throws XPathException {
            // The message is issued before the item is forwarded, so trace output comes before the
            // downstream effect of the item.
            emit("item", item);
            getResult().processItem(item);
        }

        public void close() throws XPathException {
            emit("close", null);
            getResult().close();
        }

        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("startDocument", node);
            } else {
                emit("startElement", node);
            }
            stack.push(node);
            return getResult().startSelectedParentNode(node, locationId);
        }



        public void endSelectedParentNode(Location locationId) throws XPathException {
            FleetingParentNode node = stack.pop();
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("endDocument", node);
            } else {
                emit("endElement", node);
            }
            getResult().endSelectedParentNode(locationId);
        }

        /**
         * Builds the message as seq, label and phase, e.g. seq "trace 2: ", label "x" and phase
         * "item" give "trace 2: x: item"; val is the item or node concerned, and null for open and
         * close.
         */
        private void emit(String phase, Item val) {
            String message = seq + label + ": " + phase;
            Controller controller = getContext().getController();
            if (controller.isTracing()) {
                SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
                Trace function = (Trace) fnc.getTargetFunction();
                function.notifyListener(message, val, getExpression().getLocation(), getContext());
            } else {
                Logger out = controller.getTraceFunctionDestination();
                if (out != null) {
                    Trace.traceItem(val, message, out);
                }
            }
        }

    }
}
