package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.PrependAxisIterator;
import net.sf.saxon.tree.iter.SingleNodeIterator;
import net.sf.saxon.tree.tiny.AncestorIterator;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node in a DominoTree. It implements the behavior of XPath nodes in terms
 * of the tree's node vectors and the underlying DOM node.
 */


public class DominoNode implements NodeInfo, VirtualNode {

    private DominoTree tree;
    private int nodeNr;
    private DominoNode parent;

    /**
     * Create a wrapper for a node in a DominoTree
     *
     * @param tree   the DominoTree
     * @param nodeNr index number of the node in the DominoTree
     */

    public DominoNode(DominoTree tree, int nodeNr) {
        this.tree = tree;
        this.nodeNr = nodeNr;
    }

    /**
     * Create a wrapper for a node in a DominoTree
     *
     * @param tree   the DominoTree
     * @param nodeNr index number of the node in the DominoTree
     * @param parent the immediate parent node
     */

    public DominoNode(DominoTree tree, int nodeNr, DominoNode parent) {
        this.tree = tree;
        this.nodeNr = nodeNr;
        this.parent = parent;
    }

    /**
     * Get the underlying persistent node number within the tree
     *
     * @return the node number in the document (the position of the node within the tree)
     */

    public final int getNodeNr() {
        return nodeNr;
    }

    /**
     * Set the parent node
     *
     * @param parent the parentNode
     */

    protected void setParentNode(DominoNode parent) {
        this.parent = parent;
    }

    /**
     * Return the boolean value of the node, according to EBV rules.
     * Always true for a node.
     * @return true
     * @throws XPathException
     */

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        return true;
    }


    /**
     * Return the DOM node that this NodeInfo represents.
     *
     * @return the DOM node
     */

    public org.w3c.dom.Node getDomNode() {
        return tree.getDomNode(nodeNr);
    }


    @Override
    public int compareOrder(NodeInfo other) {
        if (other instanceof DominoNode) {
            // Node numbers follow document order within a tree, so their difference gives the
            // order. Both numbers are non-negative, so the subtraction cannot overflow.
            int c = nodeNr - ((DominoNode)other).nodeNr;
            return c==0 ? 0 : (c<0 ? -1 : 1);
        } else if (other instanceof DominoAttr) {
            // Attribute and namespace nodes work out their position relative to their parent
            // element, so the comparison is delegated to them and the sign is reversed.
            return -other.compareOrder(this);
        } else if (other instanceof NamespaceNode) {
            return -other.compareOrder(this);
        } else {
            throw new AssertionError(other.getClass());
        }
    }

    public boolean isAncestorOrSelf(NodeInfo d) {
        // An attribute lies inside its element, so the question reduces to whether this node is
        // ancestor-or-self of that element.
        if (d instanceof DominoAttr) {
            return isAncestorOrSelf(d.getParent());
        }
        if (d instanceof DominoNode) {
            if (tree != ((DominoNode) d).tree) {
                return false;
            }

            int dn = ((DominoNode) d).nodeNr;
            // Descendants always have higher node numbers than their ancestors, so a
            // lower-numbered d cannot be inside this node.
            if (nodeNr > dn) {
                return false;
            } else if (nodeNr == dn) {
                return true;
            } else {
                // this node precedes d in document order. It is an ancestor of d
                // if the next following sibling of this node or of one of its
                // ancestors comes after d.
                if (!hasChildNodes()) {
                    return false;
                }
                // A descendant must be strictly deeper, so siblings and cousins are ruled out
                // cheaply here.
                if (tree.depth[nodeNr] >= tree.depth[dn]) {
                    return false;
                }
                // The next array holds either a forward pointer to the following sibling or, for a
                // last child, a backward pointer to the parent. This node's subtree ends at the
                // first forward pointer found while climbing, and d is a descendant exactly when
                // it comes before that point.
                for (int n = nodeNr; true; ) {
                    int nextSib = tree.next[n];
                    // A forward pointer past d means d falls before this subtree ends. A value of
                    // -1 means no node follows, so the subtree runs to the end of the tree.
                    if (nextSib > dn || nextSib < 0) {
                        return true;
                    }
                    // Reaching the depth-0 root means no ancestor has a following sibling, so
                    // everything after this node lies inside it.
                    if (tree.depth[nextSib] == 0) {
                        return true;
                    }
                    // A forward pointer at or before d means the subtree ended before d. Equality
                    // means d is a sibling, not a descendant.
                    if (nextSib >= n) {
                        return false;
                    } else {
                        // a backward pointer leads to the parent
                        n = nextSib;
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Generate an identifier for the node, unique among the documents of the configuration.
     *
     * @param buffer the buffer to which the identifier is appended
     */

    @Override
    public void generateId(FastStringBuffer buffer) {
        // The id is "d", then the document number, then the letter for the node kind, then the
        // node number; for document 7 and node 42 it is "d7", the kind letter, and "42". The
        // document number keeps ids distinct across documents.
        buffer.append("d");
        buffer.append(Long.toString(tree.getDocumentNumber()));
        buffer.append(TinyNodeImpl.NODE_LETTER[getNodeKind()]);
        buffer.append(Integer.toString(nodeNr));
    }

    /**
     * Get the value of a given attribute of this node
     *
     * @param uri   the namespace uri of the attribute name (empty for no namespace)
     * @param local the local part of the attribute name
     * @return the attribute value if it exists, or null if not
     */
    @Override
    public String getAttributeValue(String uri, String local) {
        if (hasAttributes()) {
            // DOM getNamedItemNS takes null, not an empty string, for no namespace.
            uri = uri.isEmpty() ? null : uri;
            org.w3c.dom.Node att = getDomNode().getAttributes().getNamedItemNS(uri, local);
            return (att == null ? null : att.getNodeValue());
        } else {
            return null;
        }
    }

    /**
     * Get the base URI for the node, that is, the URI used for resolving a relative URI contained
     * in the node. This will be the same as the System ID unless xml:base has been used.
     */

    @Override
    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    /**
     * Get all namespace declarations and undeclarations defined on this element.
     *
     * @param buffer not used
     * @return An array of objects representing the namespace declarations and undeclarations present on
     * this node, or an empty array if there are none.
     */

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        // The flag is checked first because the tree's table holds no entry for an element without
        // declarations.
        if ((tree.nameCode[nodeNr] & DominoTree.HAS_NAMESPACES) != 0) {
            return tree.getNamespaceBindings(nodeNr);
        } else {
            return NamespaceBinding.EMPTY_ARRAY;
        }

    }

    @Override
    public String getDisplayName() {
        if(getNodeKind() == Type.ELEMENT) {
            // The DOM node name is the lexical QName, including any prefix.
            return getDomNode().getNodeName();
        } else if (getNodeKind() == Type.PROCESSING_INSTRUCTION) {
            return getLocalPart();
        }
        return "";
    }

    /**
     * Get the fingerprint of the node's name.
     *
     * @return the fingerprint, or -1 for an unnamed node
     */

    @Override
    public int getFingerprint() {
        return tree.getFingerprint(nodeNr);
    }

    /**
     * Get the line number of the node within its source document entity
     *
     * @return the line number of the node in its original source document; or -1 if not available
     */

    @Override
    public int getLineNumber() {
        return -1;
    }

    /**
     * Return the local part of the name of this node.
     *
     * @return For a named node, the local part. For an unnamed node, an empty string.
     */

    @Override
    public String getLocalPart() {
        try {
            int f = getFingerprint();
            return f == -1 ? "" : tree.getNamePool().getLocalName(f);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Return the type of node.
     *
     * @return one of the values Type.ELEMENT, Type.TEXT, Type.ATTRIBUTE, etc.
     */

    @Override
    public int getNodeKind() {
        return tree.getNodeKind(nodeNr);
    }

    @Override
    public DominoNode getParent() {
        // Once found, the parent is cached. For the root it stays null, so the lookup repeats on
        // each call.
        if (parent != null) {
            return parent;
        }
        int p = tree.getParentNodeNr(nodeNr);
        if (p == -1) {
            parent = null;
        } else {
            parent = tree.getNode(p);
        }
        return parent;
    }

    /**
     * Get the prefix of the name of the node. This is defined only for elements and attributes.
     * If the node has no prefix, or for other kinds of node, return a zero-length string.
     *
     * @return The prefix of the name of the node.
     */

    @Override
    public String getPrefix() {
        if (getNodeKind() == Type.ELEMENT) {
            String name = getDomNode().getNodeName();
            // The prefix is taken from the DOM lexical name, as the part before the first colon,
            // rather than from the name pool.
            int colon = name.indexOf(':');
            if (colon < 0) {
                return "";
            } else {
                return name.substring(0, colon);
            }
        } else {
            return "";
        }
    }

    /**
     * Get the root node of the tree (not necessarily a document node)
     *
     * @return the NodeInfo representing the root of this tree
     */

    @Override
    public DominoNode getRoot() {
        return tree.getRootNode();
    }

    /**
     * Get the system ID for the node.
     *
     * @return the system ID
     */

    @Override
    public String getSystemId() {
        return tree.getSystemId();
    }

    /**
     * Get information about the tree to which this node belongs
     *
     * @return the TreeInfo
     */

    @Override
    public TreeInfo getTreeInfo() {
        return tree;
    }

    /**
     * Return the URI part of the name of this node.
     *
     * @return The URI of the namespace of this node. For an unnamed node,
     *         or for a node with an empty prefix, return an empty string.
     */

    @Override
    public String getURI() {
        int fp = getFingerprint();
        return fp == -1 ? "" : tree.getNamePool().getURI(fp);
    }

    /**
     * Determine whether the node has any children.
     *
     * @return True if the node has one or more children
     */

    @Override
    public boolean hasChildNodes() {
        int kind = getNodeKind();
        // Children immediately follow their parent in node order, so the next node is deeper
        // exactly when a first child exists.
        return (kind == Type.ELEMENT || kind == Type.DOCUMENT)
                && (tree.depth[nodeNr + 1] > tree.depth[nodeNr]);
    }

    /**
     * Determine whether an element has attributes
     * @return true if an element node has one or member attributes
     */

    public boolean hasAttributes() {
        // HAS_ATTRIBUTES and HAS_NAMESPACES are flag bits stored above the fingerprint in
        // nameCode.
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & DominoTree.HAS_ATTRIBUTES) != 0;
    }

    /**
     * Determine whether an element node has namespaces
     * @return true if an element node has one or member namespace declarations
     */

    public boolean hasNamespaces() {
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & DominoTree.HAS_NAMESPACES) != 0;
    }

    /**
     * Does this node have a fingerprint?
     *
     * @return true if the node has a fingerprint
     */

    @Override
    public boolean hasFingerprint() {
        return true;
    }

    /**
     * Test whether two nodes within the same virtual tree are actually the same node
     *
     * @param other the node to be compared with this node
     * @return true if this NodeInfo object and the supplied NodeInfo represent the same node in the tree.
     */

    @Override
    public boolean equals(Object other) {
        return other instanceof DominoNode
                && ((DominoNode) other).tree == tree
                && ((DominoNode) other).nodeNr == nodeNr;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(tree) ^ nodeNr;
    }

    /**
     * Get an iterator over all the nodes reached by the given axis from this node
     *
     * @param axisNumber an integer identifying the axis; one of the constants
     *                   defined in class {@link net.sf.saxon.om.AxisInfo}
     * @param nodeTest   A pattern to be matched by the returned nodes
     * @return a AxisIterator that scans the nodes reached by the axis in
     *         turn.
     * @see net.sf.saxon.om.AxisInfo
     */

    @Override
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        final int type = getNodeKind();
        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                return new AncestorIterator(this, nodeTest);

            case AxisInfo.ANCESTOR_OR_SELF:
                AxisIterator ancestors = new AncestorIterator(this, nodeTest);
                if (nodeTest.matchesNode(this)) {
                    return new PrependAxisIterator(this, ancestors);
                } else {
                    return ancestors;
                }

            case AxisInfo.ATTRIBUTE:
                if (!hasAttributes()) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }

                org.w3c.dom.Node element = this.getDomNode();
                if (nodeTest instanceof NameTest) {
                    String uri = ((NameTest) nodeTest).getNamespaceURI();
                    // The name test uses an empty string for no namespace, but DOM uses null.
                    if (uri.isEmpty()) {
                        uri = null;
                    }
                    String local = ((NameTest) nodeTest).getLocalPart();
                    synchronized (getDomNode()) {
                        org.w3c.dom.Attr attr = (org.w3c.dom.Attr) element.getAttributes().getNamedItemNS(uri, local);
                        if (attr == null) {
                            return EmptyIterator.OfNodes.THE_INSTANCE;
                        }
                        DominoAttr wrappedAttr = new DominoAttr(tree, this, attr);
                        return SingleNodeIterator.makeIterator(wrappedAttr);
                    }
                } else {
                    synchronized (element) {
                        List<NodeInfo> list = new ArrayList<NodeInfo>();
                        org.w3c.dom.NamedNodeMap atts = element.getAttributes();
                        if (atts != null) {
                            int attsLen = atts.getLength();
                            for (int i = 0; i < attsLen; i++) {
                                String name = atts.item(i).getNodeName();
                                // DOM exposes namespace declarations as attributes named "xmlns"
                                // or "xmlns:prefix", and these are skipped. A name such as
                                // "xmlnsfoo" is kept because its sixth character is not a colon.
                                if (name.startsWith("xmlns") &&
                                        (name.length() == 5 || name.charAt(5) == ':')) {
                                    // namespace declarations are not attributes
                                } else {
                                    list.add(new DominoAttr(tree, this, (org.w3c.dom.Attr) atts.item(i)));
                                }
                            }
                        }
                        return new Navigator.AxisFilter(new ListIterator.OfNodes(list), nodeTest);
                    }
                }

            case AxisInfo.CHILD:
                if (hasChildNodes()) {
                    return new SiblingIterator(tree, this, nodeTest, true);
                } else {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }

            case AxisInfo.DESCENDANT:
                // A descendant search for named elements from the document node uses the tree's
                // per-fingerprint list, which is built once and then reused.
                if (type == Type.DOCUMENT && nodeTest instanceof NameTest && nodeTest.getPrimitiveType() == Type.ELEMENT) {
                    // If we're looking for elements with a specific name, we keep a list of such elements
                    return tree.getAllElements(nodeTest.getFingerprint());
                }
                if (hasChildNodes()) {
                    return new DescendantIterator(tree, this, nodeTest);
                } else {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }

            case AxisInfo.DESCENDANT_OR_SELF:
                if (hasChildNodes()) {
                    AxisIterator descendants = new DescendantIterator(tree, this, nodeTest);
                    if (nodeTest.matchesNode(this)) {
                        return new PrependAxisIterator(this, descendants);
                    } else {
                        return descendants;
                    }
                } else {
                    return Navigator.filteredSingleton(this, nodeTest);
                }

            case AxisInfo.FOLLOWING:
                if (type == Type.ATTRIBUTE || type == Type.NAMESPACE) {
                    // Attribute and namespace nodes have no position among the children, so
                    // following nodes are found from the parent element.
                    return new FollowingIterator(tree, getParent(), nodeTest, true);
                } else if (tree.depth[nodeNr] == 0) { // document node
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                } else {
                    return new FollowingIterator(tree, this, nodeTest, false);
                }

            case AxisInfo.FOLLOWING_SIBLING:
                if (type == Type.ATTRIBUTE || type == Type.NAMESPACE || tree.depth[nodeNr] == 0) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                } else {
                    return new SiblingIterator(tree, this, nodeTest, false);
                }

            case AxisInfo.NAMESPACE:
                if (type != Type.ELEMENT) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }
                AxisIterator unfiltered;
                if (!hasNamespaces()) {
                    // An element with no declarations of its own has the same in-scope namespaces
                    // as its parent element, but the namespace nodes still have this element as
                    // their parent.
                    DominoNode parent = getParent();
                    if (parent.getNodeKind() == Type.ELEMENT) {
                        unfiltered = NamespaceNode.makeIterator(this, nodeTest);
                    } else {
                        // if the parent is not an element, the only namespace in-scope is XML
                        NamespaceBinding xml = NamespaceBinding.XML;
                        unfiltered = SingleNodeIterator.makeIterator(new NamespaceNode(this, xml, 0));
                    }
                } else {
                    unfiltered = NamespaceNode.makeIterator(this, nodeTest);
                }
                // The result is filtered by the node test again before it is returned.
                return new Navigator.AxisFilter(unfiltered, nodeTest);

            case AxisInfo.PARENT:

                NodeInfo parent = getParent();
                return Navigator.filteredSingleton(parent, nodeTest);

            case AxisInfo.PRECEDING:
                if (type == Type.ATTRIBUTE || type == Type.NAMESPACE) {
                    // As for the following axis, the search starts from the parent element of an
                    // attribute or namespace node.
                    return new PrecedingIterator(tree, getParent(), nodeTest, false);
                } else if (tree.depth[nodeNr] == 0) { // document node
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                } else {
                    return new PrecedingIterator(tree, this, nodeTest, false);
                }

            case AxisInfo.PRECEDING_SIBLING:
                if (type == Type.ATTRIBUTE || type == Type.NAMESPACE || tree.depth[nodeNr] == 0) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                } else {
                    return new PrecedingSiblingIterator(tree, this, nodeTest);
                }

            case AxisInfo.PRECEDING_OR_ANCESTOR:
                // The document node has no preceding nodes and no ancestors.
                if (type == Type.DOCUMENT) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                } else {
                    return new PrecedingIterator(tree, this, nodeTest, true);
                }

            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);

            default:
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    /**
     * Get the typed value: an xs:string for comments and processing instructions,
     * otherwise an xs:untypedAtomic value.
     *
     * @return the typed value
     */

    @Override
    public AtomicSequence atomize() throws XPathException {
        switch (getNodeKind()) {
            // Under the data model, comments and processing instructions atomize to xs:string.
            // Every other node here is untyped and gives xs:untypedAtomic.
            case Type.COMMENT:
            case Type.PROCESSING_INSTRUCTION:
                return new StringValue(getStringValueCS());
            default:
                return new UntypedAtomicValue(getStringValueCS());
        }
    }

    /**
     * Get the string value of the item as a string. For nodes, this is the string value
     * as defined in the XPath 2.0 data model, except that all nodes are treated as being
     * untyped.
     *
     * @return the string value of the node
     */

    @Override
    public CharSequence getStringValueCS() {
        switch (getNodeKind()) {
            case Type.ELEMENT:
            case Type.DOCUMENT:
                if (hasChildNodes()) {
                    NodeList children = getDomNode().getChildNodes();
                    FastStringBuffer sb = new FastStringBuffer(16);
                    // The string value of an element or document is the concatenation of its
                    // descendant text, read from the DOM.
                    DOMNodeWrapper.expandStringValue(children, sb);
                    return sb;
                } else {
                    return "";
                }

            case Type.TEXT:
                String value = emptyIfNull(getDomNode().getNodeValue());
                // HAS_CONTINUATION marks a text node that continues into later DOM siblings, or
                // into and out of entity references. The following DOM text nodes are appended up
                // to the first node that is not text, as those belong to the same XPath text node.
                if ((tree.nameCode[nodeNr] & DominoTree.HAS_CONTINUATION) != 0) {
                    FastStringBuffer buffer = new FastStringBuffer(value);
                    org.w3c.dom.Node textNode = getDomNode();
                    while ((textNode = nextInText(textNode)) != null
                            && (textNode.getNodeType() == Node.TEXT_NODE
                            || textNode.getNodeType() == Node.CDATA_SECTION_NODE)) {
                        buffer.append(emptyIfNull(textNode.getNodeValue()));
                    }
                    return buffer;
                } else {
                    return value;
                }
            case Type.ATTRIBUTE:
                // A null DOM value is reported as the empty string, here and for the other kinds.
                return emptyIfNull(((org.w3c.dom.Attr) getDomNode()).getValue());
            case Type.PROCESSING_INSTRUCTION:
            case Type.COMMENT:
                return emptyIfNull(getDomNode().getNodeValue());
            default:
                return "";
        }
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Get the DOM node that follows a node once entity references are expanded: the first node
     * inside a following reference, or the node after the reference that the node ends
     */
    private static org.w3c.dom.Node nextInText(org.w3c.dom.Node node) {
        org.w3c.dom.Node next = node.getNextSibling();
        while (next == null || next.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            if (next != null) {
                node = next;
                next = next.getFirstChild() != null ? next.getFirstChild() : next.getNextSibling();
            } else {
                node = node.getParentNode();
                if (node == null || node.getNodeType() != Node.ENTITY_REFERENCE_NODE) {
                    return null;
                }
                next = node.getNextSibling();
            }
        }
        return next;
    }

    /**
     * Get the string value of the item as a String. For nodes, this is the string value
     * as defined in the XPath 2.0 data model, except that all nodes are treated as being
     * untyped.
     *
     * @return the string value of the node
     */

    @Override
    public String getStringValue() {
        return getStringValueCS().toString();
    }

    @Override
    public Location saveLocation() {
        return null;
    }

    @Override
    public void setSystemId(String systemId) {
        // no-op; not retained in this DOM implementation
    }

    @Override
    public Node getRealNode() {
        return getDomNode();
    }

    @Override
    public Node getUnderlyingNode() {
        return getDomNode();
    }
}
