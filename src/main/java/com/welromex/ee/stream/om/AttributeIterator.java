package com.welromex.ee.stream.om;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.type.Type;

/**
 * Lookahead iterator: next always holds the node the following next() call will return, or null
 * once exhausted, so hasNext() needs no side effects.
 */
final class AttributeIterator implements AxisIterator, LookaheadIterator<NodeInfo> {

    private FleetingElementNode element;
    private AttributeCollection attributes;
    private NodeTest nodeTest;
    private FleetingNode next;

    private int index;
    private int length;

    /**
     * Constructor to create an iteration over the attributes of an Element
     *
     * @param element    the element whose attributes are required. If it is not an element node,
     *                   the iterator will be empty
     * @param attributes the attribute collection
     * @param nodeTest   condition to be satisfied by the returned attributes
     */

    public AttributeIterator(FleetingElementNode element,
                             AttributeCollection attributes, final NodeTest nodeTest) {

        this.nodeTest = nodeTest;
        if (element.getNodeKind() == Type.ELEMENT) {
            this.element = element;
            this.attributes = attributes;
            index = 0;
            // With a NameTest at most one attribute can match, so it is found directly by
            // fingerprint instead of by scanning the collection.
            if (nodeTest instanceof NameTest) {
                int fp = ((NameTest)nodeTest).getFingerprint();

                index = attributes.getIndexByFingerprint(fp);
                if (index < 0) {
                    next = null;
                } else {
                    next = makeAttributeNode(element, attributes, index);
                    // Index and length are both zero, so the advance() after this single node is
                    // returned ends the iteration.
                    index = 0;
                    length = 0;
                }
            } else {
                index = 0;
                length = attributes.getLength();
                // Fills next with the first matching attribute so hasNext() is correct before the
                // first next() call.
                advance();
            }
        } else {
            next = null;
            index = 0;
            length = 0;
        }
    }

    /**
     * Determine whether there are more items to come. Note that this operation
     * is stateless and it is not necessary (or usual) to call it before calling
     * next(); the next() method must always check whether there are more items
     * available, and must return null when there are no more.
     *
     * @return true if there are more items in the sequence
     */

    public boolean hasNext() {
        return next != null;
    }

    public NodeInfo next() {
        if (next == null) {
            return null;
        }
        NodeInfo current = next;
        advance();
        return current;
    }

    /**
     * Advance to the next relevant item
     */

    private void advance() {
        // Skips attributes that fail the node test. Index has already moved past the returned
        // node, so each attribute is tested only once.
        do {
            if (index >= length) {
                next = null;
                return;
            }
            next = makeAttributeNode(element, attributes, index++);
        } while (!nodeTest.matchesNode(next));
    }

    public int getProperties() {
        return LOOKAHEAD;
    }

    /**
     * Each call builds a new node and so draws a fresh node number from the document.
     */
    private static FleetingNode makeAttributeNode(FleetingElementNode parent, AttributeCollection attributes, int index) {
        FleetingNode attr = new FleetingNode();
        attr.setParent(parent);
        attr.setNodeKind(Type.ATTRIBUTE);
        attr.setNodeName(attributes.getNodeName(index));
        attr.setTypeAnnotation(attributes.getTypeAnnotation(index));
        attr.setStringValue(attributes.getValue(index));
        return attr;
    }
}
