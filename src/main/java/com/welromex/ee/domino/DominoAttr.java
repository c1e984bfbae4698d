/*
 * Presents a DOM Attr as an XPath attribute node whose parent is a DominoNode. The node's identity
 * is its parent together with its namespace URI and local name, not the DOM object, so equals and
 * hashCode agree across separate wrappers of the same attribute. Document order comes from DOM
 * compareDocumentPosition, and most axes are either empty, delegated to the parent, or built from
 * generic Navigator enumerations.
 */
package com.welromex.ee.domino;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.PrependAxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * This class provides a wrapper around a DOM Attr object.
 */
public class DominoAttr implements NodeInfo {

    private DominoTree tree;
    private DominoNode parent;
    private final Attr domAttr;

    public DominoAttr(DominoTree tree, DominoNode parent, Attr domAttr) {
        this.tree = tree;
        this.parent = parent;
        this.domAttr = domAttr;
    }

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return tree;
    }

    @Override
    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    /**
     * Two wrappers are equal when they share the same parent and the same expanded name; getURI
     * maps a null namespace to "" so that these comparisons never see a null URI.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DominoAttr &&
                parent.equals(((DominoAttr)other).parent) &&
                getLocalPart().equals(((DominoAttr) other).getLocalPart()) &&
                getURI().equals(((DominoAttr)other).getURI());
    }

    @Override
    public int hashCode() {
        return (parent.hashCode() * 31 + getLocalPart().hashCode()) * 31 + getURI().hashCode();
    }

    @Override
    public String getSystemId() {
        return tree.getSystemId();
    }

    @Override
    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    @Override
    public void setSystemId(String uri) {
        // ignore
    }

    /**
     * Returns a negative number, zero or a positive number as this attribute comes before, at the
     * same place as, or after other. For any other kind of node the question is handed to that
     * node's compareOrder and the answer is negated.
     */
    @Override
    public int compareOrder(NodeInfo other) {
        final Node otherDomNode;
        if (other instanceof DominoAttr) {
            otherDomNode = ((DominoAttr)other).domAttr;
        } else if (other instanceof DominoNode) {
            otherDomNode = ((DominoNode)other).getDomNode();
        } else {
            return -other.compareOrder(this);
        }
        if (equals(other)) {
            return 0;
        } else {
            // The DOM call runs while holding the lock on the wrapped Attr, so concurrent
            // comparisons against the same attribute are serialized.
            synchronized (domAttr) {
                short relationship = domAttr.compareDocumentPosition(otherDomNode);
                // + binds tighter than &, so the mask is PRECEDING|CONTAINS (2+8=10). Comparing
                // with the owning element yields CONTAINS|PRECEDING, which gives +1, because the
                // attribute follows its element. Any result with neither mask bit set ends in an
                // AssertionError.
                if ((relationship & Node.DOCUMENT_POSITION_PRECEDING + Node.DOCUMENT_POSITION_CONTAINS) != 0) {
                    return +1;
                } else if ((relationship & Node.DOCUMENT_POSITION_FOLLOWING + Node.DOCUMENT_POSITION_CONTAINED_BY) != 0) {
                    return -1;
                } else {
                    throw new AssertionError();
                }
            }
        }
    }

    @Override
    public boolean hasFingerprint() {
        return false;
    }

    @Override
    public int getFingerprint() {
        return -1;
    }

    @Override
    public String getLocalPart() {
        return domAttr.getLocalName();
    }

    @Override
    public String getURI() {
        String uri = domAttr.getNamespaceURI();
        return uri == null ? "" : uri;
    }

    @Override
    public String getDisplayName() {
        return domAttr.getNodeName();
    }

    /**
     * The prefix is the part of the qualified name before the first colon, so "xml:lang" gives
     * "xml" and "id" gives "".
     */
    @Override
    public String getPrefix() {
        String name = domAttr.getNodeName();
        int colon = name.indexOf(':');
        if (colon < 0) {
            return "";
        } else {
            return name.substring(0, colon);
        }
    }

    /**
     * Attributes are always untyped here, which matches atomize returning an untypedAtomic value.
     */
    @Override
    public SchemaType getSchemaType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    @Override
    public NodeInfo getParent() {
        return parent;
    }

    @Override
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {

        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                // The ancestors of an attribute are its parent and that parent's ancestors, so the
                // parent's ancestor-or-self axis is reused directly.
                return parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);

            case AxisInfo.ANCESTOR_OR_SELF:
                if (nodeTest.matchesNode(this)) {
                    // The attribute itself is placed in front only when it passes the node test.
                    return new PrependAxisIterator(
                            this, parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest));
                } else {
                    return parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);
                }

            case AxisInfo.DESCENDANT_OR_SELF:
                return Navigator.filteredSingleton(this, nodeTest);

            // An attribute has no attributes, children, descendants, following siblings or
            // namespace nodes, so these axes are empty, as is PRECEDING_SIBLING below.
            case AxisInfo.ATTRIBUTE:
            case AxisInfo.CHILD:
            case AxisInfo.DESCENDANT:
            case AxisInfo.FOLLOWING_SIBLING:
            case AxisInfo.NAMESPACE:
                return EmptyIterator.OfNodes.THE_INSTANCE;

            case AxisInfo.FOLLOWING:
                return new Navigator.AxisFilter(new Navigator.FollowingEnumeration(this), nodeTest);

            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(parent, nodeTest);

            case AxisInfo.PRECEDING:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false), nodeTest);

            case AxisInfo.PRECEDING_SIBLING:
                return EmptyIterator.OfNodes.THE_INSTANCE;

            case AxisInfo.PRECEDING_OR_ANCESTOR:
                // The only difference from PRECEDING is the true flag passed to
                // PrecedingEnumeration.
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true), nodeTest);

            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);

            default:
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    @Override
    public String getAttributeValue(String uri, String local) {
        return null;
    }

    @Override
    public NodeInfo getRoot() {
        return getParent().getRoot();
    }

    @Override
    public boolean hasChildNodes() {
        return false;
    }

    /**
     * The id is the parent's id, then "a", then the fingerprint that the name pool allocates for
     * this attribute's URI and local name. For example, a parent id of "d1e5" with fingerprint
     * 1024 gives "d1e5a1024".
     */
    @Override
    public void generateId(FastStringBuffer buffer) {
        getParent().generateId(buffer);
        buffer.append("a");
        buffer.append(Integer.toString(tree.getNamePool().allocateFingerprint(getURI(), getLocalPart())));
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return null;
    }

    @Override
    public String getStringValue() {
        return domAttr.getValue();
    }

    @Override
    public CharSequence getStringValueCS() {
        return domAttr.getValue();
    }

    /**
     * The string value is wrapped as a single untypedAtomic item.
     */
    @Override
    public AtomicSequence atomize() throws XPathException {
        return new UntypedAtomicValue(getStringValue());
    }

    @Override
    public Location saveLocation() {
        return null;
    }

}
