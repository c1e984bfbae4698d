/*
 * Builds the node vectors of a DominoTree from a DOM document in one depth-first walk. erect adds
 * the document node, and the mutually recursive addChildren and addElement then add every other
 * node in document order with its depth. Each node's next entry points to its following sibling,
 * and the last child's entry points back to its parent. A stopper node and the unparsed entities
 * follow, and then the tree is condensed. The namespace scopes are a stack of prefix-to-URI maps
 * that addElement pushes and pops around each element's children.
 */
package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.type.Type;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds the node vectors of a {@link DominoTree} by walking a DOM document once, in document order.
 * Adjacent DOM text and CDATA nodes become one XPath text node, entity references are expanded in place,
 * and namespace declarations (explicit or implied by the names used) are recorded on the elements that
 * bring them into scope.
 */
public class Erector {

    private final Document doc;
    private final DominoTree tree;
    private final NamePool pool;
    /**
     * The bottom map binds only the xml prefix. Each element pushes its own copy of the map, so a
     * declaration on one element is not seen by its siblings or by anything after it closes.
     */
    private final List<Map<String, String>> scopes = new ArrayList<Map<String, String>>();

    /**
     * Create an Erector for a DOM document
     *
     * @param doc      the DOM document to be wrapped
     * @param systemId the system identifier (base URI) of the tree
     * @param config   the Saxon configuration
     */
    public Erector(Document doc, String systemId, Configuration config) {
        this.doc = doc;
        this.tree = new DominoTree(config);
        this.tree.setSystemId(systemId);
        this.pool = config.getNamePool();
    }

    /**
     * Build the tree
     *
     * @return the completed DominoTree
     */
    public DominoTree erect() {
        // The document node has depth 0 and no name, and its children are added at depth 1.
        int root = tree.addNode(Type.DOCUMENT, 0, NamePool.FP_MASK, doc);
        Map<String, String> top = new HashMap<String, String>();
        top.put("xml", NamespaceConstant.XML);
        scopes.add(top);
        int last = addChildren(doc, root, 1);
        // Points the last top-level child back at the document node, the same way closeSiblings
        // ends each element's child chain.
        closeSiblings(last, root);
        tree.addNode(Type.STOPPER, 0, NamePool.FP_MASK, null);
        DocumentType type = doc.getDoctype();
        if (type != null && type.getEntities() != null) {
            NamedNodeMap entities = type.getEntities();
            for (int i = 0; i < entities.getLength(); i++) {
                Entity e = (Entity) entities.item(i);
                // Only entities with a notation are unparsed. References to parsed entities were
                // already expanded in place by addChildren.
                if (e.getNotationName() != null) {
                    tree.addUnparsedEntity(e.getNodeName(), e.getSystemId(), e.getPublicId());
                }
            }
        }
        // Runs only after the stopper and the entities have been added, so that it sees the
        // complete vectors.
        tree.condense();
        return tree;
    }

    /**
     * Add the children of a DOM node, linking each to its following sibling.
     *
     * @return the number of the last child added, or -1 if none was added
     */
    private int addChildren(Node parent, int parentNr, int depth) {
        int previous = -1;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            int nr;
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE:
                    nr = addElement(child, depth);
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    int lastNr = tree.getNumberOfNodes() - 1;
                    // The previous node is text at this depth only if an entity expansion ended in
                    // text. For a&e;b, where e expands to x, the a, x and b nodes all merge into
                    // one text node: x and b set the flag on the node for a and add nothing.
                    if (tree.nodeKind[lastNr] == Type.TEXT && tree.depth[lastNr] == depth) {
                        // text across an entity reference boundary continues the text node before it
                        tree.nameCode[lastNr] |= DominoTree.HAS_CONTINUATION;
                        continue;
                    }
                    StringBuilder text = new StringBuilder(child.getNodeValue());
                    Node first = child;
                    // Advances child through the whole run of text and CDATA siblings, so that the
                    // for loop resumes after the last of them.
                    while (isText(child.getNextSibling())) {
                        child = child.getNextSibling();
                        text.append(child.getNodeValue());
                    }
                    // An empty run adds no node and leaves previous unchanged, so the sibling
                    // chain skips it.
                    if (text.length() == 0) {
                        continue;
                    }
                    // The tree stores only the first DOM node. The flag tells it that the value
                    // continues into the following text siblings.
                    int flags = first == child ? 0 : DominoTree.HAS_CONTINUATION;
                    nr = tree.addNode(Type.TEXT, depth, NamePool.FP_MASK | flags, first);
                    break;
                case Node.COMMENT_NODE:
                    nr = tree.addNode(Type.COMMENT, depth, NamePool.FP_MASK, child);
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    nr = tree.addNode(Type.PROCESSING_INSTRUCTION, depth,
                            pool.allocateFingerprint("", child.getNodeName()), child);
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    // The expansion is added with the same parent and depth, as if its nodes were
                    // siblings of the reference. It is then spliced into the chain from its first
                    // node to its last.
                    int firstInside = tree.getNumberOfNodes();
                    int lastInside = addChildren(child, parentNr, depth);
                    if (lastInside >= 0) {
                        link(previous, firstInside);
                        previous = lastInside;
                    }
                    continue;
                default:
                    // Other node kinds, such as a document type node, add nothing and do not break
                    // the sibling chain.
                    continue;
            }
            link(previous, nr);
            previous = nr;
        }
        return previous;
    }

    private static boolean isText(Node node) {
        return node != null && (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
    }

    private void link(int previous, int nr) {
        if (previous >= 0) {
            tree.next[previous] = nr;
        }
    }

    private void closeSiblings(int last, int parentNr) {
        if (last >= 0) {
            tree.next[last] = parentNr;
        }
    }

    private int addElement(Node element, int depth) {
        // The copy starts from the scope of the enclosing element, so bindings declared higher up
        // stay visible.
        Map<String, String> inScope = new HashMap<String, String>(scopes.get(scopes.size() - 1));
        List<NamespaceBinding> declared = new ArrayList<NamespaceBinding>();
        boolean hasAttributes = false;
        NamedNodeMap atts = element.getAttributes();
        List<Attr> ids = new ArrayList<Attr>();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr att = (Attr) atts.item(i);
            String name = att.getName();
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                // A plain xmlns attribute declares the default namespace (prefix ""). For xmlns:p,
                // the prefix is the text after the 6-character "xmlns:".
                String prefix = name.length() == 5 ? "" : name.substring(6);
                declare(prefix, att.getValue(), inScope, declared);
            } else {
                hasAttributes = true;
                // The element number is not known yet, so IDs are collected here and registered
                // once the element has been added. The value is trimmed before it is registered.
                if (att.isId() || ("xml:id".equals(name))) {
                    ids.add(att);
                }
            }
        }
        // A DOM built without xmlns attributes can still use namespaced names. These calls record
        // the binding each name implies wherever it differs from the one in scope.
        declareName(element, inScope, declared);
        for (int i = 0; i < atts.getLength(); i++) {
            Node att = atts.item(i);
            if (att.getPrefix() != null && !att.getNodeName().startsWith("xmlns")) {
                declareName(att, inScope, declared);
            }
        }
        String uri = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
        // getLocalName returns null for nodes created without namespaces, so the whole node name
        // is used instead.
        String local = element.getLocalName() == null ? element.getNodeName() : element.getLocalName();
        int code = pool.allocateFingerprint(uri, local);
        if (hasAttributes) {
            code |= DominoTree.HAS_ATTRIBUTES;
        }
        if (!declared.isEmpty()) {
            code |= DominoTree.HAS_NAMESPACES;
        }
        int nr = tree.addNode(Type.ELEMENT, depth, code, element);
        for (NamespaceBinding b : declared) {
            tree.addNamespace(nr, b);
        }
        for (Attr id : ids) {
            tree.registerID(nr, id.getValue().trim());
        }
        scopes.add(inScope);
        int last = addChildren(element, nr, depth + 1);
        closeSiblings(last, nr);
        scopes.remove(scopes.size() - 1);
        return nr;
    }

    private void declareName(Node node, Map<String, String> inScope, List<NamespaceBinding> declared) {
        String prefix = node.getPrefix() == null ? "" : node.getPrefix();
        String uri = node.getNamespaceURI() == null ? "" : node.getNamespaceURI();
        // An unprefixed attribute is in no namespace whatever the default namespace is, so it
        // never implies a default declaration.
        if (!uri.equals(inScope.getOrDefault(prefix, "")) && !(prefix.isEmpty() && node instanceof Attr)) {
            declare(prefix, uri, inScope, declared);
        }
    }

    private static void declare(String prefix, String uri, Map<String, String> inScope, List<NamespaceBinding> declared) {
        // A binding is recorded only when it changes the one in scope. An unbound prefix counts as
        // "", so xmlns="" on an element with no default namespace in scope records nothing.
        if (!uri.equals(inScope.getOrDefault(prefix, ""))) {
            inScope.put(prefix, uri);
            declared.add(new NamespaceBinding(prefix, uri));
        }
    }
}
