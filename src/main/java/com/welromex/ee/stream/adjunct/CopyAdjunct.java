/*
 * Copies each triggered node to the output as a streaming xsl:copy. makeItemFeed builds one
 * CopyFeed for the Copy expression, and that feed does the work. processLeft opens the output for
 * the current node: it starts an element or document, or copies any other node kind whole at once.
 * processRight ends what was opened. processItem appends content items in between. processLeft
 * must run before processRight, because it sets the shared nodeKind and receiver fields that
 * processRight and processItem read.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;

/**
 * Streamability logic for an xsl:copy instruction: this class provides the logic to map the
 * triggered nodes to actual output.
 */


public class CopyAdjunct extends StreamingAdjunct implements FeedMaker {

    public CopyAdjunct() {
    }


    /**
     * Make a feed that applies the xsl:copy action on each selected node.
     *
     * @param watchManager   the classification of the subexpression being analysed
     * @param out  the feed to which the transformed items will be written
     * @param context the dynamic context for evaluation
     * @return a Feed implementing the required xsl:copy action
     */

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The adjunct's expression must be a Copy instruction; any other expression fails here
        // with a ClassCastException.
        return new CopyFeed(watchManager, (Copy) getExpression(), out, context);
    }

    /**
     * This class handles the actual writing of events to the output.
     */

    private static class CopyFeed extends ComplexNodeEventFeed {

        WatchManager watchManager;

        XPathContext context;

        /**
         * The node kind last opened by processLeft; processRight uses it to choose between
         * endDocument and endElement. It stays 0 until set, so neither ending is called.
         */
        int nodeKind;

        /**
         * The destination for output events, possibly wrapped in a validator and a TreeReceiver.
         * processLeft sets it, processRight and processItem use it, and getReceiver exposes it.
         */
        Receiver receiver;

        public CopyFeed(WatchManager wm, Copy expression, Feed result, XPathContext context) throws XPathException {
            super(expression, result, context);
            this.watchManager = wm;
        }

        @Override
        protected void processLeft(XPathContext context) throws XPathException {
            Item item = context.getContextItem();
            Copy expression = (Copy) getExpression();
            // Only fleeting parent nodes are handled here; any other context item writes nothing,
            // and nodeKind keeps its earlier value.
            if (item instanceof FleetingParentNode) {
                NodeInfo node = (NodeInfo) item;
                nodeKind = node.getNodeKind();
                switch (nodeKind) {
                    case Type.ELEMENT: {
                        NodeName elemName = NameOfNode.makeName(node);
                        // The start tag's type annotation is AnyType under validation PRESERVE,
                        // and Untyped for every other validation action.
                        SchemaType typeCode = expression.getValidationAction() == Validation.PRESERVE ? AnyType.getInstance() : Untyped.getInstance();
                        // The flag value 128 is passed only when the copy does not inherit
                        // namespaces to its children; otherwise the properties are 0.
                        int properties = expression.isInheritNamespacesToChildren() ? 0 : 128;
                        receiver = getResult().getReceiver();
                        // When types are not preserved, events pass through an element validator
                        // whose top-level element is the copied element's name. If a
                        // ValidationException occurs, it goes to dynamicError, and the receiver
                        // stays unwrapped.
                        if (!expression.isPreservingTypes()) {
                            Controller controller = context.getController();
                            assert controller != null;
                            ParseOptions options = new ParseOptions(expression.getValidationOptions());
                            options.setTopLevelElement(elemName.getStructuredQName());
                            try {
                                receiver = context.getConfiguration().getElementValidator(
                                        receiver, options, expression.getLocation());
                            } catch (ValidationException e) {
                                dynamicError(e);
                            }
                        }
                        // startElement and the later events go through a TreeReceiver, so an
                        // existing one is reused rather than wrapped again.
                        if (!(receiver instanceof TreeReceiver)) {
                            receiver = new TreeReceiver(receiver);
                        }
                        // A system ID already on the receiver is kept; the new base URI is used
                        // only when none is set.
                        if (receiver.getSystemId() == null) {
                            receiver.setSystemId(expression.getNewBaseURI(context, node));
                        }
                        receiver.startElement(elemName, typeCode, expression.getLocation(), properties);
                        // Namespace nodes are written right after the start tag, before any
                        // content items arrive through processItem.
                        expression.outputNamespaceNodes(context, receiver, elemName, node);
                        break;
                    }
                    case Type.DOCUMENT: {
                        receiver = getResult().getReceiver();
                        int properties = 0;
                        if (!expression.isPreservingTypes()) {
                            Controller controller = context.getController();
                            Configuration config = controller.getConfiguration();
                            ParseOptions options = new ParseOptions(expression.getValidationOptions());
                            // The document validator gets options that strip no whitespace from
                            // any element.
                            options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
                            receiver = new TreeReceiver(config.getDocumentValidator(
                                    receiver, node.getBaseURI(), options, expression.getLocation()));
                        } else {
                            if (!(receiver instanceof TreeReceiver)) {
                                receiver = new TreeReceiver(receiver);
                            }
                        }
                        receiver.startDocument(properties);
                        break;
                    }
                    // Other node kinds, such as attributes or text, are copied completely here by
                    // running tail calls until none remains. Any error is rethrown with the
                    // instruction's location if it lacks one.
                    default: {
                        try {
                            TailCall tc = expression.processLeavingTail(context, node);
                            while (tc != null) {
                                tc = tc.processLeavingTail();
                            }
                        } catch (XPathException err) {
                            err.maybeSetLocation(expression.getLocation());
                            throw err;
                        }
                    }
                }
            }
            return;
        }

        @Override
        protected void processRight(XPathContext context) throws XPathException {
            try {
                // Closes the matching startDocument or startElement from processLeft; an error
                // goes to dynamicError instead of propagating.
                if (nodeKind == Type.DOCUMENT) {
                    receiver.endDocument();
                } else if (nodeKind == Type.ELEMENT) {
                    receiver.endElement();
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }

        /**
         * Start copying a node to the result tree
         *
         * @param node an empty element node with all descendants provided as SAX events
         * @param locationId the location of the instruction
         * @return a receiver of the events, or null if there is no receiver for child nodes.
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Returning null tells the caller that this feed offers no receiver for the child
            // nodes of the selected parent.
            return null;
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            // Once the feed has failed, items are dropped. If processLeft has not set a receiver,
            // the result's receiver is fetched lazily so the items still reach the output.
            if (!hasFailed()) {
                if (receiver == null) {
                    receiver = getResult().getReceiver();
                }
                try {
                    receiver.append(item);
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }

        @Override
        public Receiver getReceiver() {
            // This can be null until processLeft or processItem has assigned a receiver.
            return receiver;
        }
    }
}
