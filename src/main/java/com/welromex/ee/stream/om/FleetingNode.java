/*
 * Models one node of a streamed tree that holds only its kind, name, type annotation, optional
 * string value and parent link, with no storage for children. Setting the parent copies the
 * parent's document root and draws a fresh node number from it, and generate-id uses that number.
 * Navigation is limited to ancestor, parent and self axes: the attribute and namespace axes are
 * empty here, and other axes throw. Attribute and namespace nodes are equal when parent and name
 * match, since AttributeIterator builds a new object each time one is reached. Document order is
 * found by climbing parents and works only along a single ancestor chain.
 */
package com.welromex.ee.stream.om;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * A (child) node in the fleeting tree
 */
public class FleetingNode implements NodeInfo {

    /**
     * Null for the document node, so getDepth counts links up to it: the document is depth 0 and
     * its child is depth 1.
     */
    private FleetingNode parent;
    /**
     * Taken from the parent in setParent, while the document node sets it to itself; getSystemId,
     * getConfiguration and getNamePool all dereference it.
     */
    protected FleetingDocumentNode root;
    private int nodeKind;
    private NodeName nodeName;
    private SchemaType typeAnnotation;
    /**
     * Null means the value was not captured, and getStringValue then throws instead of returning
     * an empty string.
     */
    private CharSequence stringValue;
    /**
     * Stays 0 until setParent is called; the default branch of generateId uses it.
     */
    private int nodeNumber;

    @Override
    public NodeInfo head() {
        return this;
    }

    @Override
    public UnfailingIterator<NodeInfo> iterate() {
        return SingletonIterator.makeIterator(this);
    }

    @Override
    public TreeInfo getTreeInfo() {
        return root;
    }

    /**
     * Get the depth of the node in the tree
     */

    public int getDepth() {
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    /**
     * Get the number allocated to this node by its document when its parent was set.
     */

    public int getNodeNumber() {
        return nodeNumber;
    }

    /**
     * The parent's root must already be set. Each call draws a new number, and the document's
     * counter starts at 1, so its first two children get 1 and 2.
     */
    public void setParent(FleetingNode parent) {
        this.parent = parent;
        this.root = parent.root;
        nodeNumber = root.allocateNodeNumber();
    }

    public void setNodeName(NodeName name) {
        nodeName = name;
    }

    public void setNodeKind(int nodeKind) {
        this.nodeKind = nodeKind;
    }

    public void setStringValue(final CharSequence stringValue) {
        this.stringValue = stringValue;
    }

    public void setTypeAnnotation(SchemaType typeAnnotation) {
        this.typeAnnotation = typeAnnotation;
    }

    public final int getNodeKind() {
        return nodeKind;
    }

    /**
     * Only attribute and namespace nodes are compared by content, with parents compared by
     * identity; any other node equals only itself. Two attribute objects for the same element and
     * name from separate iterations are equal.
     */
    public final boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (other instanceof FleetingNode) {
            FleetingNode fn = (FleetingNode) other;
            return (getNodeKind() == Type.ATTRIBUTE && fn.getNodeKind() == Type.ATTRIBUTE &&
                    getParent() == fn.getParent() &&
                    getURI().equals(fn.getURI()) &&
                    getLocalPart().equals(fn.getLocalPart()))
                    ||
                    (getNodeKind() == Type.NAMESPACE && fn.getNodeKind() == Type.NAMESPACE &&
                            getParent() == fn.getParent() &&
                            getLocalPart().equals(fn.getLocalPart()));
        }

        return false;
    }

    /**
     * Matches equals: attribute and namespace nodes combine the parent's identity hash with the
     * local name, so equal nodes hash alike even without the URI.
     */
    public int hashCode() {
        if (getNodeKind() == Type.ATTRIBUTE || getNodeKind() == Type.NAMESPACE) {
            return System.identityHashCode(getParent()) ^ getLocalPart().hashCode();
        }
        return System.identityHashCode(this);
    }

    public String getSystemId() {
        return root.getSystemId();
    }

    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    public Location saveLocation() {
        return this;
    }

    /**
     * Negative means this node comes first in document order, and equal nodes give 0.
     */
    public final int compareOrder(NodeInfo other) {
        if (this.equals(other)) {
            return 0;
        }

        switch (getNodeKind()) {
            case Type.ELEMENT:
                // An element precedes its own attributes and namespaces. For another element's
                // attribute or namespace, the order of that owning element decides.
                if (other.getNodeKind() == Type.ATTRIBUTE || other.getNodeKind() == Type.NAMESPACE) {
                    if (this.equals(other.getParent())) {
                        return -1;
                    }
                    return compareOrder(other.getParent());
                } else if (Navigator.isAncestorOrSelf(this, other)) {
                    return -1;
                } else if (Navigator.isAncestorOrSelf(other, this)) {
                    return +1;
                } else {
                    // they are in disjoint subtrees of the same document
                    throw new IllegalStateException();
                }

            // Equality has already been handled, so a document node precedes every other node.
            case Type.DOCUMENT:
                return -1;

            case Type.ATTRIBUTE:
                if (other.getNodeKind() == Type.ATTRIBUTE) {
                    if (this.getParent().equals(other.getParent())) {
                        // compare the positions of the attributes within the parent's attribute collection
                        int i0 = ((FleetingElementNode) getParent()).getAttributeIndex(getURI(), getLocalPart());
                        int i1 = ((FleetingElementNode) getParent()).getAttributeIndex(other.getURI(), other.getLocalPart());
                        return i0 < i1 ? -1 : +1;
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else if (other.getNodeKind() == Type.NAMESPACE) {
                    if (this.getParent().equals(other.getParent())) {
                        return +1;
                    }
                    return getParent().compareOrder(other.getParent());
                }
                // An attribute follows its owning element; against any other node, the owning
                // element's position is used.
                if (other.equals(getParent())) {
                    return +1;
                }
                return getParent().compareOrder(other);

            case Type.TEXT:
            case Type.COMMENT:
            case Type.PROCESSING_INSTRUCTION:
                return +1;

            case Type.NAMESPACE:
                // Namespace nodes follow their parent element and precede its attributes.
                if (other.getNodeKind() == Type.NAMESPACE) {
                    if (this.getParent().equals(other.getParent())) {
                        // Positions are 1-based ranks in the element's namespace axis iteration.
                        int i0 = ((FleetingElementNode) getParent()).getNamespaceNodeIndex(getLocalPart());
                        int i1 = ((FleetingElementNode) getParent()).getNamespaceNodeIndex(other.getLocalPart());
                        return i0 < i1 ? -1 : +1;
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else if (other.getNodeKind() == Type.ATTRIBUTE) {
                    if (this.getParent().equals(other.getParent())) {
                        return -1;
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                }
                if (other.equals(this.getParent())) {
                    return +1;
                }
                // otherwise compare the parent element with the other node
                return getParent().compareOrder(other);

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Fails when the value was not captured rather than returning null.
     */
    public final String getStringValue() {
        if (stringValue == null) {
            throw new UnsupportedOperationException("The string value of a streamed node is not available");
        } else {
            return stringValue.toString();
        }
    }


    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    public boolean hasFingerprint() {
        return true;
    }

    /**
     * Unnamed nodes such as text give -1; named nodes get their fingerprint from the root
     * configuration's name pool.
     */
    public final int getFingerprint() {
        if (nodeName == null) {
            return -1;
        } else {
            return nodeName.obtainFingerprint(getNamePool());
        }
    }

    /**
     * These name accessors return "" for unnamed nodes, so callers such as equals and hashCode
     * never see null.
     */
    public final String getLocalPart() {
        return nodeName == null ? "" : nodeName.getLocalPart();
    }

    public final String getURI() {
        return nodeName == null ? "" : nodeName.getURI();
    }

    public final String getDisplayName() {
        return nodeName == null ? "" : nodeName.getDisplayName();
    }

    public final String getPrefix() {
        return nodeName == null ? "" : nodeName.getPrefix();
    }

    public boolean isStreamed() {
        return true;
    }

    public Configuration getConfiguration() {
        return root.getConfiguration();
    }

    public NamePool getNamePool() {
        return root.getNamePool();
    }

    public final SchemaType getSchemaType() {
        return typeAnnotation;
    }

    /**
     * The type annotation must be set, because atomization is delegated to it.
     */
    public AtomicSequence atomize() throws XPathException {
        return typeAnnotation.atomize(this);
    }

    public final NodeInfo getParent() {
        return parent;
    }

    /**
     * Return an iteration over the nodes reached by the given axis from this node
     *
     * @param axisNumber The axis to be iterated over
     * @param nodeTest   A pattern to be matched by the returned nodes; nodes
     *                   that do not match this pattern are not included in the result
     * @return a SequenceIterator that scans the nodes reached by the axis in turn.
     * @see net.sf.saxon.om.AxisInfo
     */

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {

        // Axis and node-kind pairs that can never yield nodes, such as the attribute axis of a
        // text node, return early.
        if (AxisInfo.isAlwaysEmpty(axisNumber, nodeKind)) {
            return EmptyIterator.OfNodes.THE_INSTANCE;
        }

        switch (axisNumber) {

            case AxisInfo.ANCESTOR:
                if (nodeKind == Type.DOCUMENT) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }
                // Passing false leaves this node out, and the filter applies nodeTest to each
                // ancestor.
                return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, false), nodeTest);
            case AxisInfo.ANCESTOR_OR_SELF:
                if (nodeKind == Type.DOCUMENT) {
                    return Navigator.filteredSingleton(this, nodeTest);
                }
                return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, true), nodeTest);
            // These axes are empty here; FleetingElementNode overrides iterateAxis to supply them.
            case AxisInfo.ATTRIBUTE:
                return EmptyIterator.OfNodes.THE_INSTANCE;
            case AxisInfo.NAMESPACE:
                return EmptyIterator.OfNodes.THE_INSTANCE;
            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(getParent(), nodeTest);
            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);

            default:
                // Child, descendant, sibling and other axes throw. The XPathException with code
                // SXST0061 is wrapped in an unchecked exception because iterateAxis declares no
                // checked exception.
                XPathException err = new XPathException("Navigation using " +
                        AxisInfo.axisName[axisNumber] + " axis is not supported from a streamed input node", "SXST0061");
                throw new UnsupportedOperationException(err);
        }
    }

    public String getAttributeValue(String uri, String local) {
        return null;
    }

    public NodeInfo getRoot() {
        return root;
    }

    public boolean hasChildNodes() {
        return false;
    }

    /**
     * The id is built from the document number, then the owning element's id for attributes and
     * namespaces. With document number 7, an element with node number 3 gets "s7f3", and its
     * attribute at collection index 1 gets "s7f3a1".
     */
    public void generateId(FastStringBuffer buffer) {
        switch (getNodeKind()) {
            case Type.DOCUMENT:
                buffer.append("s" + Math.abs(getTreeInfo().getDocumentNumber()));
                break;
            case Type.ATTRIBUTE: {
                getParent().generateId(buffer);
                buffer.append('a');
                // The index is 0-based, taken from the parent's attribute collection, so the
                // parent must be a FleetingElementNode.
                String ln = ((FleetingElementNode) getParent()).getAttributeIndex(getURI(), getLocalPart()) + "";
                buffer.append(ln);
                break;
            }
            case Type.NAMESPACE: {
                getParent().generateId(buffer);
                buffer.append('n');
                // This position is 1-based, unlike the attribute index above.
                String ln = ((FleetingElementNode) getParent()).getNamespaceNodeIndex(getLocalPart()) + "";
                buffer.append(ln);
                break;
            }
            default: {
                buffer.append("s" + Math.abs(getTreeInfo().getDocumentNumber()));
                buffer.append("f" + nodeNumber);
            }
        }
    }

    /**
     * Get all namespace declarations and undeclarations defined on this node.
     *
     * @param buffer not used by this implementation
     * @return null; element nodes override this to return their declared namespaces.
     */

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return null;
    }

    /**
     * Ignored: getSystemId always reads the value from the root document.
     */
    public void setSystemId(String systemId) {
    }
}
