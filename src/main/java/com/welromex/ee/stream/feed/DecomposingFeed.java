package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.trans.XPathException;

/**
 * A decomposing feed is a feed that completely decomposes its input into low-level
 * event calls on a receiver.
 */

public class DecomposingFeed implements Feed {

    private Receiver receiver;
    private Stack<Boolean> nodeKindStack = new Stack<>();

    public DecomposingFeed(Receiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Get the pipeline configuration being used by this feed
     *
     * @return the pipeline configuration
     */
    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return receiver.getPipelineConfiguration();
    }



    /**
     * Get the receiver for the contents of the absorbed document
     *
     * @return the receiver
     */
    @Override
    public Receiver getReceiver() {
        return receiver;
    }

    /**
     * Set the receiver for output from the enclosing instruction
     *
     * @param out the receiver
     */
    public void setReceiver(SequenceReceiver out) {
        this.receiver = out;
    }



    /**
     * Open the feed
     *
     * @param terminator used for controlling premature endOfInput in xsl:iterate
     * @throws net.sf.saxon.trans.XPathException
     */
    @Override
    public void open(Terminator terminator) throws XPathException {

    }

    /**
     * Write the start of the selected node, with its attributes and namespaces, to the receiver
     *
     * @param node       the selected node
     * @param locationId the location of the select pattern, if available
     * @return always null
     * @throws net.sf.saxon.trans.XPathException
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        boolean isDocNode = node instanceof FleetingDocumentNode;
        // Each start pushes whether it opened a document or an element, so the matching end emits
        // endDocument or endElement; starts and ends must be strictly nested.
        nodeKindStack.push(isDocNode);
        if (isDocNode) {
            receiver.startDocument(0);
        } else {
            FleetingElementNode element = (FleetingElementNode) node;
            receiver.startElement(NameOfNode.makeName(element), node.getSchemaType(), locationId, 0);
            AttributeCollection atts = element.getAttributes();
            for (int i = 0; i < atts.getLength(); i++) {
                // Attributes and then namespace bindings must follow startElement directly, before
                // any child content.
                receiver.attribute(atts.getNodeName(i), atts.getTypeAnnotation(i), atts.getValue(i), locationId, 0);
            }
            NamespaceBinding[] namespaces = element.getDeclaredNamespaces(null);
            for (NamespaceBinding nb : namespaces) {
                receiver.namespace(nb, 0);
            }
            receiver.startContent();
        }
        // Events go straight to this feed's receiver; callers wanting the receiver use
        // getReceiver().
        return null;
    }

    /**
     * Notify the end of the event against this parent node
     * @param locationId
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        boolean isDocNode = nodeKindStack.pop();
        if (isDocNode) {
            receiver.endDocument();
        } else {
            receiver.endElement();
        }
    }

    /**
     * Receive notification of a stand-alone item selected by the controlling pattern.
     *
     * @param item the selected item
     */
    @Override
    public void processItem(Item<?> item) throws XPathException {
        // Stand-alone items bypass the start/end bookkeeping and go to the receiver unchanged.
        receiver.append(item);
    }

    /**
     * Close the feed
     */
    @Override
    public void close() throws XPathException {
        // no-op
    }
}
