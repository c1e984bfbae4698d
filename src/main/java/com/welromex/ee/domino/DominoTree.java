package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;

/**
 * A DominoTree provides an implementation of the Saxon Tree model that is backed by the W3C DOM API.
 */
public final class DominoTree extends GenericTreeInfo implements NodeVectorTree {

    /**
     * The flag bits share the nameCode int with the fingerprint, which lives in the low bits
     * covered by NamePool.FP_MASK. Keeping the flags in bits 24 to 27 means they never overlap it.
     */
    public static final int HAS_PARENT_POINTER = 1 << 24;
    public static final int HAS_ATTRIBUTES = 1 << 25;
    public static final int HAS_NAMESPACES = 1 << 26;
    public static final int HAS_CONTINUATION = 1 << 27;

    protected int numberOfNodes = 0;          // number of nodes present
    public byte[] nodeKind;
    protected short[] depth;
    /**
     * next holds the node number of the following sibling, or a backward pointer to the parent for
     * a last child, or -1 when unset.
     */
    protected int[] next;
    protected int[] nameCode;                 // fingerprint in the low 20 bits; bits 24-27 hold flags
    /**
     * prior is the inverse of the forward next pointers and is built only when first needed.
     */
    protected int[] prior = null;             // on demand
    protected org.w3c.dom.Node[] domNodes;
    private IntHashMap<NamespaceBinding[]> namespaceDeclarations = new IntHashMap<NamespaceBinding[]>();
    private IntToIntHashMap extraParentPointers = new IntToIntHashMap();
    private IntHashMap<List<NodeInfo>> elementsByFingerprint; // created on demand
    private HashMap<String, String[]> unparsedEntities;
    private DominoNode root;
    private HashMap<String, Integer> idTable;

    /**
     * Create an empty tree
     *
     * @param config the Saxon configuration
     */

    DominoTree(Configuration config) {
        super(config);
        // The starting capacity is nonzero, so doubling in ensureNodeCapacity never stays at zero.
        int nodes = 100;
        nodeKind = new byte[nodes];
        depth = new short[nodes];
        next = new int[nodes];
        nameCode = new int[nodes];
        domNodes = new org.w3c.dom.Node[nodes];
        setConfiguration(config);
    }

    /**
     * Factory method: create an Domino Tree from an existing DOM tree
     *
     * @param doc      the Domino document node
     * @param config   the Saxon configuration
     * @param systemId the URI of the tree
     * @return the newly constructed DominoTree
     */

    public static DominoTree makeTree(org.w3c.dom.Document doc, Configuration config, String systemId) throws XPathException {

        // Either licensed feature allows the tree model; without both, construction fails.
        if (!config.isLicensedFeature(4) &&
                !config.isLicensedFeature(2)) {
            throw new XPathException("Use of Domino Tree model requires a Saxon-EE license");
        }

        // Constructing the tree requires unsynchronized read access to the DOM, so we lock the DOM tree
        DominoTree tree;
        synchronized (doc) {
            Erector erector = new Erector(doc, systemId, config);
            tree = erector.erect();
        }

        return tree;
    }

    /**
     * Set the configuration (containing the name pool used for all names in this document
     *
     * @param config the Saxon configuration
     */

    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Node 0 always carries the xml namespace binding.
        addNamespace(0, NamespaceBinding.XML);
    }

    /**
     * Ensure there is capacity for one more node
     *
     * @param kind the kind of node required; for a stopper only one more slot is allocated
     */

    private void ensureNodeCapacity(short kind) {
        if (nodeKind.length < numberOfNodes + 1) {
            // A stopper grows the arrays by exactly one slot, and any other kind doubles them, for
            // example from 100 to 200. All five arrays must be kept the same length.
            int k = (kind == Type.STOPPER ? numberOfNodes + 1 : numberOfNodes * 2);
            nodeKind = Arrays.copyOf(nodeKind, k);
            next = Arrays.copyOf(next, k);
            depth = Arrays.copyOf(depth, k);
            nameCode = Arrays.copyOf(nameCode, k);
            domNodes = Arrays.copyOf(domNodes, k);
        }
    }

    /**
     * Add a node to the tree. This will either be a node that has just been added,
     * or a preceding sibling of such a node
     *
     * @param kind     The kind of node to be added
     * @param depth    The distance from the root of the tree
     * @param nameCode A representation of the tree name, including the prefix
     * @param domNode  The DOM Node for which this is a wrapper
     * @return the sequence number of the new node
     */

    int addNode(short kind, int depth, int nameCode, org.w3c.dom.Node domNode) {
        ensureNodeCapacity(kind);
        nodeKind[numberOfNodes] = (byte) kind;
        this.depth[numberOfNodes] = (short) depth;
        domNodes[numberOfNodes] = domNode;
        this.nameCode[numberOfNodes] = nameCode;
        // A value of -1 marks a node with no next pointer yet.
        next[numberOfNodes] = -1;
        if (numberOfNodes == 0) {
            // The document number is allocated with the first node, which keeps ids from
            // generateId distinct across documents.
            setDocumentNumber(getConfiguration().getDocumentNumberAllocator().allocateDocumentNumber());
        }
        // Returns the new node's number, then counts it.
        return numberOfNodes++;
    }

    /**
     * Set the DOM node corresponding to the most recently added node.
     *
     * @param node the DOM Node corresponding to the current tree node
     */

    public void setCurrentNode(org.w3c.dom.Node node) {
        // Requires at least one node to have been added.
        domNodes[numberOfNodes - 1] = node;
    }

    /**
     * Get the DOM Node corresponding to a given node in this tree
     *
     * @param nodeNr the sequence number of the node within this document
     * @return the corresponding DOM Node
     */

    public org.w3c.dom.Node getDomNode(int nodeNr) {
        return domNodes[nodeNr];
    }

    /**
     * Set an extra parent pointer, for a child node whose primary parent pointer points to the
     * wrong parent
     *
     * @param node   the child node (which will have the HAS_PARENT_POINTER property set in the nameCode
     * @param parent the parent node
     */

    public void addParentPointer(int node, int parent) {
        extraParentPointers.put(node, parent);
    }

    /**
     * Reduce memory usage when the tree has been fully built.
     */

    void condense() {
        // The arrays shrink to exact size when under a third of the slots are used or more than
        // 20000 are spare. For example, 30 nodes in 100 slots are trimmed to 30.
        if (numberOfNodes * 3 < nodeKind.length
                || nodeKind.length - numberOfNodes > 20000) {
            nodeKind = Arrays.copyOf(nodeKind, numberOfNodes);
            next = Arrays.copyOf(next, numberOfNodes);
            depth = Arrays.copyOf(depth, numberOfNodes);
            nameCode = Arrays.copyOf(nameCode, numberOfNodes);
            domNodes = Arrays.copyOf(domNodes, numberOfNodes);
        }
    }

    /**
     * Note an unparsed entity in the document. This method is intended for internal use, to register
     * the entities as they are encountered during the parsing process.
     *
     * @param name     The name of the unparsed entity
     * @param systemId The system identifier of the unparsed entity
     * @param publicId The public identifier of the unparsed entity
     */

    public void addUnparsedEntity(String name, String systemId, String publicId) {
        if (unparsedEntities == null) {
            unparsedEntities = new HashMap<String, String[]>(4);
        }
        // A second entity with the same name replaces the first.
        unparsedEntities.put(name, new String[]{systemId, publicId});
    }

    /**
     * Get the list of unparsed entities defined in this document
     *
     * @return an Iterator, whose items are of type String, containing the names of all
     *         unparsed entities defined in this document. If there are no unparsed entities
     *         or if the information is not available then an empty iterator is returned
     */

    @Override
    public Iterator<String> getUnparsedEntityNames() {
        if (unparsedEntities == null) {
            List<String> e = Collections.emptyList();
            return e.iterator();
        } else {
            return unparsedEntities.keySet().iterator();
        }
    }

    /**
     * Get the unparsed entity with a given name
     *
     * @param name the name of the entity
     * @return if the entity exists, return an array of two Strings, the first holding the system ID
     *         of the entity, the second holding the public ID. If no unparsed entity with the given
     *         name exists, return null.
     */

    @Override
    public String[] getUnparsedEntity(String name) {
        if (unparsedEntities == null) {
            return null;
        }
        return unparsedEntities.get(name);
    }

    /**
     * Get the type annotation of a node in the tree; always xs:untyped.
     *
     * @param nodeNr the node whose type annotation is required
     * @return the type annotation
     */

    public SchemaType getSchemaType(int nodeNr) {
        return Untyped.getInstance();
    }

    /**
     * Get the kind of node at a given nodeNr
     *
     * @param nodeNr the node number
     * @return the kind of node, for example Type.ELEMENT or Type.ATTRIBUTE
     */
    @Override
    public int getNodeKind(int nodeNr) {
        return nodeKind[nodeNr];
    }

    /**
     * Get the fingerprint of a node. Returns -1 if the node is unnamed
     *
     * @param nodeNr the node number
     * @return the fingerprint
     */

    @Override
    public int getFingerprint(int nodeNr) {
        int fp = nameCode[nodeNr] & NamePool.FP_MASK;
        // A fingerprint with all mask bits set means an unnamed node.
        return fp == NamePool.FP_MASK ? -1 : fp;
    }

    void ensurePriorIndex() {
        if (prior == null) {
            makePriorIndex();
        }
    }

    /**
     * Synchronized so that two threads do not build the index at once. The array is filled locally
     * and assigned to prior only when complete.
     */
    private synchronized void makePriorIndex() {
        int[] p = new int[numberOfNodes];
        Arrays.fill(p, 0, numberOfNodes, -1);
        for (int i = 0; i < numberOfNodes; i++) {
            int nextNode = next[i];
            // Only forward pointers are inverted. Backward pointers to the parent and -1 are
            // skipped, so a first child keeps -1.
            if (nextNode > i) {
                p[nextNode] = i;
            }
        }
        prior = p;
    }

    int getParentNodeNr(int nodeNr) {
        if (depth[nodeNr] == 0) {
            return -1;
        }
        // Following next pointers forward through the siblings ends at the first backward pointer,
        // which is the parent.
        int p = next[nodeNr];
        while (true) {
            if (p < nodeNr) {
                return p;
            } else {
                // A node flagged HAS_PARENT_POINTER has its parent stored in extraParentPointers,
                // and that entry is used instead of following the chain further.
                if ((nameCode[p] & HAS_PARENT_POINTER) != 0) {
                    return extraParentPointers.get(p);
                }
                p = next[p];
            }
        }
    }

    void addNamespace(int parent, NamespaceBinding binding) {
        NamespaceBinding[] bindings = namespaceDeclarations.get(parent);
        if (bindings == null) {
            bindings = new NamespaceBinding[]{binding};
            namespaceDeclarations.put(parent, bindings);
        } else {
            // The array grows by one for each binding, and bindings keep the order in which they
            // were added.
            NamespaceBinding[] b2 = Arrays.copyOf(bindings, bindings.length + 1);
            b2[bindings.length] = binding;
            namespaceDeclarations.put(parent, b2);
        }
    }

    NamespaceBinding[] getNamespaceBindings(int nodeNr) {
        // Returns null for a node with no declarations.
        return namespaceDeclarations.get(nodeNr);
    }

    /**
     * Get the node with a given node number
     *
     * @param nr the node number
     * @return the node as an instance of class NodeInfo
     */

    @Override
    public final DominoNode getNode(int nr) {
        // A new wrapper is made on each call; equality compares the tree and node number, not
        // object identity.
        return new DominoNode(this, nr);
    }

    /**
     * Get the root node. If it is a document node, the same object is returned on each call.
     *
     * @return the NodeInfo representing the root of the tree
     */

    @Override
    public DominoNode getRootNode() {
        // Only a document root is cached, so repeated calls return the same object.
        if (getNodeKind(0) == Type.DOCUMENT) {
            if (root != null) {
                return root;
            }
            root = new DominoNode(this, 0);
            return root;
        } else {
            return getNode(0);
        }
    }

    /**
     * Register the unique ID value of an element
     *
     * @param nodeNr the node number of the element bearing this ID value
     * @param id     the unique ID value
     */

    void registerID(int nodeNr, String id) {
        if (idTable == null) {
            idTable = new HashMap<String, Integer>(256);
        }
        // If two elements share an ID value, the first one registered keeps it.
        idTable.putIfAbsent(id, nodeNr);
    }

    /**
     * Get the element with a given ID value.
     * <p>If the getParent argument is true, the parent of the element having the
     * ID value is returned instead.</p>
     *
     * @param id        the required ID value
     * @param getParent true if the parent of the element with the ID is required
     * @return the element with the given ID value (or its parent), or null if there is no such ID value present
     */

    @Override
    public DominoNode selectID(String id, boolean getParent) {
        if (idTable == null) {
            return null;
        }
        Integer nodeNr = idTable.get(id);
        if (nodeNr != null) {
            DominoNode node = getNode(nodeNr);
            if (getParent) {
                // For the root this gives null.
                node = node.getParent();
            }
            return node;
        }
        return null;
    }

    /**
     * Get the name pool used for the names in this document
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Determine whether this Tree contains any nodes whose type annotation is anything other than
     * UNTYPED
     *
     * @return always false
     */
    @Override
    public boolean isTyped() {
        return false;
    }

    /**
     * Get the number of nodes in the tree.
     */

    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    /**
     * Iterate over the elements in the tree with a particular fingerprint
     *
     * @param fingerprint the fingerprint of the required element names
     * @return an iterator over all elements in the document with this fingerprint
     */

    public synchronized AxisIterator getAllElements(int fingerprint) {
        // Synchronized so the cache is created and filled by one thread at a time. Each call gets
        // a fresh iterator over the shared list.
        if (elementsByFingerprint == null) {
            // table does not currently exist; create it
            elementsByFingerprint = new IntHashMap<List<NodeInfo>>(20);
        }

        List<NodeInfo> list = elementsByFingerprint.get(fingerprint);
        if (list == null) {
            list = makeElementList(fingerprint);
            elementsByFingerprint.put(fingerprint, list);
        }

        return new ListIterator.OfNodes(list);
    }

    private List<NodeInfo> makeElementList(int fingerprint) {
        // Initial capacity is one twentieth of the node count, clamped to between 20 and 100; 1000
        // nodes give 50, and 5000 give 100.
        int size = getNumberOfNodes() / 20;
        if (size > 100) {
            size = 100;
        }
        if (size < 20) {
            size = 20;
        }
        ArrayList<NodeInfo> list = new ArrayList<NodeInfo>(size);
        // Node 0 is the root and is skipped.
        int i = 1;
        try {
            while (true) {
                // The scan ends at the next depth-0 node. Unused slots beyond numberOfNodes hold
                // depth 0, so they stop it too. Running off the end of a full array ends the scan
                // through the caught exception.
                if (depth[i] == 0) {
                    break;
                }
                if (nodeKind[i] == Type.ELEMENT && getFingerprint(i) == fingerprint) {
                    list.add(getNode(i));
                }
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return list;
        }
        list.trimToSize();
        return list;
    }

    /**
     * Get an array of bytes representing the node kinds of all nodes in the document
     *
     * @return the array of node kinds, indexed by node number
     */
    @Override
    public byte[] getNodeKindArray() {
        return nodeKind;
    }

    /**
     * Get an array of ints holding the name codes of all nodes in the document
     *
     * @return the array of name codes, indexed by node number
     */
    @Override
    public int[] getNameCodeArray() {
        return nameCode;
    }
}
