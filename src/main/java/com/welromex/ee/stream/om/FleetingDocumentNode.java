package com.welromex.ee.stream.om;

import com.welromex.ee.stream.watch.AccumulatorWatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * The document node of a fleeting (streamed) tree, which also acts as the TreeInfo for the tree.
 */
public class FleetingDocumentNode extends FleetingParentNode implements TreeInfo {

    private Configuration config;
    private String systemId;

    // fields below are specific to the root node

    private long documentNumber;
    /**
     * Numbers start at 1. The document itself never calls setParent, so it keeps node number 0.
     */
    private int lastNodeNumber = 1;
    private HashMap<String, Object> userData;

    private Map<Accumulator, AccumulatorWatch> accumulatorWatchMap;

    private Map<String, String[]> unparsedEntities;

    private List<NodeInfo> initialCommentsAndProcessingInstructions;

    /**
     * By default no whitespace text nodes are stripped.
     */
    private SpaceStrippingRule spaceStrippingRule = NoElementsSpaceStrippingRule.getInstance();

    /**
     * Constructor
     *
     * @param docNr the document number of this document
     */

    public FleetingDocumentNode(long docNr) {
        setNodeKind(Type.DOCUMENT);
        // Children copy root from their parent in setParent, so the document must point to itself
        // before any child is attached.
        root = this;
        setSystemId("");
        this.documentNumber = docNr;
        setHasChildren(true);
    }

    @Override
    public NodeInfo getRootNode() {
        return this;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return this;
    }

    /**
     * Numbers rise in the order setParent is called. This includes attribute nodes that are
     * rebuilt on every attribute-axis iteration.
     */
    protected int allocateNodeNumber() {
        return lastNodeNumber++;
    }

    public long getDocumentNumber() {
        return documentNumber;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * A repeated name replaces the earlier entry. The array holds the system ID first, then the
     * public ID.
     */
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        if (unparsedEntities == null) {
            unparsedEntities = new HashMap<String, String[]>();
        }
        unparsedEntities.put(name, new String[]{systemID, publicID});
    }

    public void captureInitialCommentOrProcessingInstruction(NodeInfo node) {
        if (initialCommentsAndProcessingInstructions == null) {
            initialCommentsAndProcessingInstructions = new ArrayList<NodeInfo>(4);
        }
        initialCommentsAndProcessingInstructions.add(node);
    }

    /**
     * Only processing instructions and comments may have been captured; any other kind throws
     * IllegalStateException. The list is dropped afterwards, so a second call writes nothing.
     */
    public void copyInitialCommentsAndProcessingInstructions(Receiver out) throws XPathException {
        if (initialCommentsAndProcessingInstructions != null) {
            for (NodeInfo node : initialCommentsAndProcessingInstructions) {
                switch (node.getNodeKind()) {
                    case Type.PROCESSING_INSTRUCTION:
                        out.processingInstruction(node.getLocalPart(), node.getStringValue(),
                                ExplicitLocation.UNKNOWN_LOCATION, 0);
                        break;
                    case Type.COMMENT:
                        out.comment(node.getStringValue(), ExplicitLocation.UNKNOWN_LOCATION, 0);
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        }
        initialCommentsAndProcessingInstructions = null;
    }

    @Override
    public NodeInfo selectID(String id, boolean getParent) {
        return null;
    }

    @Override
    public boolean isTyped() {
        return false;
    }

    @Override
    public AtomicSequence atomize() throws XPathException {
        // The document is untyped, so its atomized value is its string value as xs:untypedAtomic.
        return new UntypedAtomicValue(getStringValueCS());
    }

    @Override
    public Iterator<String> getUnparsedEntityNames() {
        if (unparsedEntities == null) {
            Collection<String> e = Collections.emptyList();
            return e.iterator();
        } else {
            return unparsedEntities.keySet().iterator();
        }
    }

    @Override
    public String[] getUnparsedEntity(String name) {
        if (unparsedEntities == null) {
            return null;
        } else {
            return unparsedEntities.get(name);
        }
    }

    /**
     * Set the SystemId of the document
     *
     * @param systemId the system identifier (that is, the document URI)
     */

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Requires setConfiguration to have been called, because config stays null until then.
     */
    public NamePool getNamePool() {
        return config.getNamePool();
    }

    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        throw new UnsupportedOperationException("copy() is not supported in streaming mode for document nodes");
    }

    public String getSystemId() {
        return systemId;
    }

    public String getBaseURI() {
        return systemId;
    }

    public Map<Accumulator, AccumulatorWatch> getAccumulatorWatchMap() {
        return accumulatorWatchMap;
    }

    public void setAccumulatorWatchMap(Map<Accumulator, AccumulatorWatch> accumulatorWatchMap) {
        this.accumulatorWatchMap = accumulatorWatchMap;
    }

    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        spaceStrippingRule = rule;
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return spaceStrippingRule;
    }


    /**
     * Set user data on the document node. The user data can be retrieved subsequently
     * using {@link #getUserData}
     *
     * @param key   A string giving the name of the property to be set. Clients are responsible for
     *              choosing a key that is likely to be unique. Must not be null.
     * @param value The value to be associated with the key. A null value removes the key.
     */

    public void setUserData(String key, Object value) {
        // The map is created on the first call, even when that call only removes a key.
        if (userData == null) {
            userData = new HashMap<String, Object>(4);
        }
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    /**
     * Get user data held in the document node. This retrieves properties previously set using
     * {@link #setUserData}.
     *
     * @param key A string giving the name of the property to be retrieved.
     * @return the value of the property, if it exists, or null otherwise.
     */

    public Object getUserData(String key) {
        if (userData == null) {
            return null;
        } else {
            return userData.get(key);
        }
    }

}
