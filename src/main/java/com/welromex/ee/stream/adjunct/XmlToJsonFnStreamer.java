/*
 * Streams the xml-to-json function. getWatchMaker builds a pattern from the first argument, with
 * any cardinality check removed, and makes a Trigger that runs a fresh ToJsonAction on matching
 * nodes. makeItemFeed supplies the same action as a plain feed. ToJsonAction reads the indent
 * option when opened and sends the events of the first selected node into a JsonReceiver. It
 * raises XPTY0004 if a second node is selected, and on close emits the JSON text as one string.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Map;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.ma.json.JsonReceiver;
import net.sf.saxon.ma.json.XMLToJsonFn;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;

/**
 * Streaming implementation of the xml-to-json function. The supplied node is expected to be a single
 * element or document node; its content is converted to a JSON string.
 */
public class XmlToJsonFnStreamer extends StreamingAdjunct implements FeedMaker {


    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        SystemFunctionCall instruction = (SystemFunctionCall) getExpression();
        Expression select = instruction.getArg(0);
        // The cardinality checker is stripped so the pattern is made from the underlying
        // expression. More than one selected node is reported by ToJsonAction at run time.
        if (select instanceof CardinalityChecker) {
            select = ((CardinalityChecker)select).getBaseExpression();
        }
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);

        // Returns null when the argument cannot be expressed as a streaming pattern.
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    // Each watch gets its own action, so the found-node flag and receiver are not
                    // shared between watches.
                    ToJsonAction action = new ToJsonAction(XmlToJsonFnStreamer.this.getExpression(), out, context);
                    action.setWatchManager(watchManager);
                    return new Trigger(selection, action, context);
                }
            };
        } else {
            return null;
        }
    }


    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        ToJsonAction action = new ToJsonAction(getExpression(), out, context);
        action.setWatchManager(watchManager);
        return action;
    }

    /**
     * Action performed when the pattern matches an element node
     */

    private static class ToJsonAction extends ItemFeed {

        /**
         * Supplies the start tag buffer registered on the pipeline; it must be set before the
         * first node is selected.
         */
        private WatchManager watchManager;
        private JsonReceiver receiver;
        private boolean indenting;
        /**
         * Set by the first selected node; any later selected node is an error.
         */
        private boolean foundOneNode;

        public ToJsonAction(Expression functionCall, Feed out, XPathContext context) {
            super(functionCall, out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall exp = (SystemFunctionCall) getExpression();
            XMLToJsonFn target = (XMLToJsonFn) exp.getTargetFunction(getContext());
            // Without an options argument, indenting keeps its default of false. With one, the
            // supplied map is processed against the function's option details and the indent value
            // is read from the result.
            if (exp.getArity() > 1) {
                MapItem suppliedOptions = (MapItem)exp.getArg(1).evaluateItem(getContext());
                Map<String, Sequence<?>> options =
                        target.getDetails().optionDetails.processSuppliedOptions(suppliedOptions, getContext());
                indenting = ((BooleanValue) options.get("indent").head()).getBooleanValue();
            }
        }

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (foundOneNode) {
                XPathException err = new XPathException(
                        "Supplied argument to xml-to-json contains more than one node",
                        "XPTY0004");
                // The error is reported through dynamicError; if that call returns, null is
                // returned as the receiver.
                dynamicError(err);
                return null;
            }
            foundOneNode = true;
            // The start tag buffer is registered on the pipeline configuration before the
            // JsonReceiver is created with that same configuration.
            getPipelineConfiguration().setComponent(StartTagBuffer.class.getName(), watchManager.getStartTagBuffer());
            receiver = new JsonReceiver(getPipelineConfiguration());
            receiver.setIndenting(indenting);
            receiver.open();
            return receiver;
        }


        @Override
        public void processItem(Item<?> item) throws XPathException {
            // Only parent-node events are expected here; an item delivered directly raises
            // AssertionError.
            throw new AssertionError();
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // no action
        }

        @Override
        public void close() throws XPathException {
            // When a node was selected, exactly one string item is emitted, after the receiver has been closed.
            if (receiver != null) {
                receiver.close();
                String json = receiver.getJsonString();
                getResult().processItem(StringValue.makeStringValue(json));
            }
            super.close();
        }
    }

}
