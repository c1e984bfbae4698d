package com.welromex.ee.stream.om;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * An element node holding its attribute collection and its own namespace declarations as given by
 * the builder.
 */
public class FleetingElementNode extends FleetingParentNode {

    private NamespaceBinding[] localNamespaces;
    private AttributeCollection attributes;

    public FleetingElementNode(NodeName nodeName, SchemaType type) {
        setNodeKind(Type.ELEMENT);
        setNodeName(nodeName);
        setTypeAnnotation(type);
    }

    public void setLocalNamespaces(NamespaceBinding[] namespaces) {
        this.localNamespaces = namespaces;
    }

    public void setAttributes(AttributeCollection attributes) {
        this.attributes = attributes;
    }

    @Override
    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        throw new UnsupportedOperationException(
                "copy() is not supported for streamed " + Err.wrap(getDisplayName(), Err.ELEMENT) + " element node");
    }

    /**
     * Return an iteration over the nodes reached by the given axis from this node
     *
     * @param axisNumber The axis to be iterated over
     * @param nodeTest   A pattern to be matched by the returned nodes; nodes
     *                   that do not match this pattern are not included in the result
     * @return a SequenceIterator that scans the nodes reached by the axis in turn.
     * @throws UnsupportedOperationException if navigation using the requested axis
     *                                       is not supported from a streamed node.
     * @see net.sf.saxon.om.AxisInfo
     */
    public AxisIterator iterateAxis(byte axisNumber, final NodeTest nodeTest) {
        switch (axisNumber) {
            case AxisInfo.ATTRIBUTE: {
                // Requires setAttributes to have been called first. With no attributes, the shared
                // empty iterator is returned and no nodes are built.
                if (attributes.getLength() == 0) return EmptyIterator.OfNodes.THE_INSTANCE;
                return new AttributeIterator(this, attributes, nodeTest);
            }
            case AxisInfo.NAMESPACE: {
                return NamespaceNode.makeIterator(this, nodeTest);
            }
            default:
                return super.iterateAxis(axisNumber, nodeTest);

        }
    }

    public AttributeCollection getAttributes() {
        return attributes;
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        // The buffer is ignored. The result is the array given to setLocalNamespaces, or null if
        // none was set.
        return localNamespaces;
    }

    public String getAttributeValue(String uri, String local) {
        return attributes.getValue(uri, local);
    }

    public int getAttributeIndex(String uri, String local) {
        return attributes.getIndex(uri, local);
    }

    /**
     * Get the 1-based position of the namespace node with the given prefix, or -1 if there is none
     */
    public int getNamespaceNodeIndex(String prefix) {
        // Scans the namespace axis on every call. Positions are 1-based, so the first binding
        // yields 1. compareOrder and generateId use this position to order namespace nodes and
        // give them identifiers.
        int index = 0;
        AxisIterator iter = this.iterateAxis(AxisInfo.NAMESPACE);
        NodeInfo node;
        while ((node = iter.next()) != null) {
            index++;
            if (node.getLocalPart().equals(prefix)) {
                return index;
            }
        }
        return -1;
    }
}
