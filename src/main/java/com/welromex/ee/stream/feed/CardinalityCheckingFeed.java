package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.TreatFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Cardinality;

/**
 * This implementation of {@code Feed} represents a {@code CardinalityChecker}
 * that is to be evaluated while streaming, so it needs to check the cardinality
 * on the fly. It is invoked both when a node is received (startSelectedParentNode)
 * and when an atomic value is received (processItem), and it keeps a count of the
 * number of such events.
 */

public class CardinalityCheckingFeed extends ItemFeed {

    /**
     * The count stops growing once it passes 2, since the rules only separate zero, one and many
     * items.
     */
    private int count = 0;
    private int requiredCardinality;
    private RoleDiagnostic role;

    public CardinalityCheckingFeed(Expression checker, Feed result, XPathContext context) {
        super(checker, result, context);
        if (checker instanceof CardinalityChecker) {
            requiredCardinality = ((CardinalityChecker)checker).getRequiredCardinality();
            role = ((CardinalityChecker)checker).getRoleLocator();
        } else if (checker.isCallOn(TreatFn.class)) {
            TreatFn fn = (TreatFn) ((SystemFunctionCall)checker).getTargetFunction();
            requiredCardinality = fn.getRequiredCardinality();
            role = fn.makeRoleDiagnostic();
        } else {
            // Only a CardinalityChecker or a call on treat-as can be checked here.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Notify the {@code Feed} of the start of a selected node in the input.
     * It is called when the input node is beginning; the subsequent events for constructing this and any
     * descendant nodes are sent to the receiver.
     * The (empty) node is supplied in the node parameter (though it may later be grounded).
     * The method returns a receiver to receive the events for the descendants of this node. The receiver
     * should pass the events to the next receiver in the pipeline.
     *
     * @param node   the (possibly empty) input node
     * @param locationId the location of the events in the input
     * @return a receiver which will be notified of the events for this node and its descendants
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (hasFailed()) return null;
        // Each selected node counts as one item at its start, before any descendant events are
        // passed on.
        checkCount();
        return getResult().startSelectedParentNode(node, locationId);
    }

    /**
     * Notify the {@code Feed} of the end of a selected node in the input.
     *
     * @param locationId the location of the events in the input
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (hasFailed()) return;
        getResult().endSelectedParentNode(locationId);
    }

    /**
     * Process a single item in the input stream
     *
     * @param item the item to be processed
     */
    @Override
    public void processItem(Item<?> item) throws XPathException {
        if (hasFailed()) return;
        checkCount();
        getResult().processItem(item);
    }

    private void checkCount() throws XPathException {
        if (hasFailed()) return;
        // Once an error is reported or many items are seen, further counting cannot change the
        // result.
        if (count > 2) {
            return;
        }
        count++;
        // A cardinality allowing only the empty sequence fails on the first item.
        if (count == 1 && requiredCardinality == StaticProperty.ALLOWS_ZERO) {
            typeError("The only value allowed for the " + role.getMessage() + " is an empty sequence", role.getErrorCode());
        } else if (count == 2 && !Cardinality.allowsMany(requiredCardinality)) {
            typeError("A sequence of more than one item is not allowed as the " +
                             role.getMessage(), role.getErrorCode());
        }
    }

    /**
     * Signal the end of the data stream
     */
    @Override
    public void close() throws XPathException {
        if (hasFailed()) return;
        // The empty case can only be judged at the end of the stream, once no item has arrived.
        if (count == 0 && !Cardinality.allowsZero(requiredCardinality)) {
            typeError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
            return;
        }
        getResult().close();
    }

    private void typeError(String message, String errorCode) throws XPathException {
        XPathException e = new XPathException(message, errorCode, getExpression().getLocation());
        // It counts as a type error only for a CardinalityChecker; for treat-as the error code
        // from the role is used as a dynamic error.
        e.setIsTypeError(getExpression() instanceof CardinalityChecker);
        dynamicError(e);
    }

    /**
     * Get a receiver that can be used to deliver a sequence of events representing this sequence.
     * The receiver counts each top-level item passing through it and forwards the events to the
     * receiver of the result feed.
     *
     * @return a {@code SequenceReceiver} wrapping the result of this {@code Feed}
     */
    @Override
    public SequenceReceiver getReceiver() {
        Receiver next = getResult().getReceiver();
        // level tracks nesting depth, so only top-level events count as items; an element with
        // children counts once.
        return new ProxyReceiver(next) {
            int level = 0;

            @Override
            public void startDocument(int properties) throws XPathException {
                // A top-level document counts as one item; nested starts only raise the level.
                if (level++ == 0) {
                    checkCount();
                }
                super.startDocument(properties);
            }

            @Override
            public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
                if (hasFailed()) return;
                if (level++ == 0) {
                    checkCount();
                }
                super.startElement(elemName, typeCode, location, properties);
            }

            @Override
            public void endElement() throws XPathException {
                if (hasFailed()) return;
                level--;
                super.endElement();
            }

            @Override
            public void endDocument() throws XPathException {
                level--;
                super.endDocument();
            }

            @Override
            public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
                // Namespaces, attributes, text, comments, PIs and appended items outside any open
                // node are separate top-level items; inside a node they are content and not
                // counted.
                if (level == 0) {
                    checkCount();
                }
                super.namespace(namespaceBindings, properties);
            }

            @Override
            public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties) throws XPathException {
                if (level == 0) {
                    checkCount();
                }
                super.attribute(nameCode, typeCode, value, locationId, properties);
            }

            @Override
            public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
                if (level == 0) {
                    checkCount();
                }
                super.characters(chars, locationId, properties);
            }

            @Override
            public void processingInstruction(String target, CharSequence data, Location locationId, int properties) throws XPathException {
                if (level == 0) {
                    checkCount();
                }
                super.processingInstruction(target, data, locationId, properties);
            }

            @Override
            public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
                if (level == 0) {
                    checkCount();
                }
                super.comment(chars, locationId, properties);
            }

            @Override
            public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
                if (level == 0) {
                    checkCount();
                }
                super.append(item, locationId, copyNamespaces);
            }
        };
    }
}
