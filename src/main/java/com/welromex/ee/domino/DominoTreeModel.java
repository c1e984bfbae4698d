package com.welromex.ee.domino;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMObjectModel;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * The external object model that presents DOM documents to XPath as a {@link DominoTree}: the whole
 * document is indexed once, and navigation then uses the tree's node vectors. Where the Domino tree cannot
 * be built (its licensed features are not available), the host's own DOM wrapper is used instead.
 */
public class DominoTreeModel extends DOMObjectModel {

    private static final DominoTreeModel THE_INSTANCE = new DominoTreeModel();

    /**
     * Get the singular instance of this class
     *
     * @return the singleton
     */
    public static DominoTreeModel getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Wrap a DOM node: the node of a DominoTree built over its document, or, failing that, the host's DOM
     * wrapper.
     *
     * @param node   the DOM node
     * @param config the Saxon configuration
     * @return the wrapped node
     */
    @Override
    public NodeInfo wrap(Node node, Configuration config) {
        Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
        if (doc != null) {
            try {
                DominoTree tree = DominoTree.makeTree(doc, config, doc.getDocumentURI());
                NodeInfo found = find(tree, node);
                if (found != null) {
                    return found;
                }
            } catch (XPathException e) {
                // not available: the host's DOM wrapper is used
            }
        }
        return super.wrap(node, config);
    }

    private static NodeInfo find(DominoTree tree, Node node) {
        if (node instanceof Attr) {
            NodeInfo owner = find(tree, ((Attr) node).getOwnerElement());
            return owner == null ? null : new DominoAttr(tree, (DominoNode) owner, (Attr) node);
        }
        for (int i = 0; i < tree.getNumberOfNodes(); i++) {
            if (tree.getDomNode(i) == node) {
                return i == 0 ? tree.getRootNode() : tree.getNode(i);
            }
        }
        return null;
    }

    /**
     * Wrap the node of a DOMSource
     *
     * @param source the source
     * @param config the Saxon configuration
     * @return the wrapped node, or null if the source is not a DOMSource
     */
    @Override
    public NodeInfo unravel(Source source, Configuration config) {
        if (source instanceof DOMSource && ((DOMSource) source).getNode() != null) {
            NodeInfo node = wrap(((DOMSource) source).getNode(), config);
            if (source.getSystemId() != null && node instanceof DominoNode) {
                ((DominoTree) node.getTreeInfo()).setSystemId(source.getSystemId());
            }
            return node;
        }
        return super.unravel(source, config);
    }

    /**
     * Get a converter from DOM nodes, supplied as Java objects, to XPath nodes of a DominoTree
     *
     * @param sourceClass the Java class
     * @param config      the Saxon configuration
     * @return the converter, or null if the class is not a DOM node class
     */
    @Override
    public JPConverter getJPConverter(Class sourceClass, Configuration config) {
        // a document fragment is not in the document's Domino tree: the host's converter wraps it
        if (Node.class.isAssignableFrom(sourceClass) && !NodeInfo.class.isAssignableFrom(sourceClass)
                && !DocumentFragment.class.isAssignableFrom(sourceClass)) {
            return new JPConverter() {
                @Override
                public Sequence<?> convert(Object object, XPathContext context) {
                    return wrap((Node) object, context.getConfiguration());
                }

                @Override
                public ItemType getItemType() {
                    return AnyNodeTest.getInstance();
                }
            };
        }
        return super.getJPConverter(sourceClass, config);
    }
}
