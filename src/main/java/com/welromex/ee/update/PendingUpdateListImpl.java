package com.welromex.ee.update;

import com.welromex.ee.validate.InSituValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.MutableDocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.SameNameTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.z.IntHashMap;

/**
 * This class represents a pending update list as defined in the XQuery Update specification
 */


public class PendingUpdateListImpl implements PendingUpdateList {

    private Configuration config;
    /**
     * Actions are grouped by apply phase. Attribute-level actions never go here; they are kept per
     * element in attributeActions.
     */
    private IntHashMap<List<PendingUpdateAction>> lists = new IntHashMap<List<PendingUpdateAction>>(7);
    /**
     * Roots of the trees changed by the updates. After apply, indexes on these trees are cleared
     * and, under STRICT or LAX, the trees are validated.
     */
    private Set<MutableNodeInfo> affectedTrees = new HashSet<MutableNodeInfo>();

    private Set<NodeInfo> renamedNodes = new HashSet<NodeInfo>();

    private Set<NodeInfo> replacedNodes = new HashSet<NodeInfo>();
    private Set<NodeInfo> replacedValueNodes = new HashSet<NodeInfo>();
    /**
     * Namespace bindings proposed so far by actions in this list, per target element and then by
     * prefix. Used to catch two actions binding one prefix to different URIs.
     */
    private Map<NodeInfo, Map<String, String>> newNamespaceBindings = new HashMap<NodeInfo, Map<String, String>>();
    private Set<String> putURIs = new HashSet<String>();

    /**
     * Attribute renames, attribute deletes, replaced attributes and inserted attributes, keyed by
     * owning element. They are checked together and applied together, after phases 0 to 5 and
     * before phase 6.
     */
    private Map<NodeInfo, List<PendingUpdateAction>> attributeActions = new HashMap<NodeInfo, List<PendingUpdateAction>>();

    /**
     * Several actions may share one package; the set keeps one entry each.
     */
    private Set<PackageData> packages = new HashSet<PackageData>();  // packages that have caused updates. Keys to be cleared

    /**
     * Create an (initially empty) pending update list
     * @param config the Saxon configuration
     */

    public PendingUpdateListImpl(Configuration config) {
        this.config = config;
    }

    /**
     * Add an update action to the list
     *
     * @param action the update action to be added
     * @throws net.sf.saxon.trans.XPathException if the update is not valid
     */

    public void add(PendingUpdateAction action) throws XPathException {

        config.getNamePool();
        // Add the action to a list, checking it first

        int phase = action.getApplyPhase();
        // The phase list is created even for actions that end up only in attributeActions, so a
        // phase may have an empty list.
        if (lists.get(phase) == null) {
            lists.put(phase, new ArrayList<PendingUpdateAction>(4));
        }

        if (action instanceof RenameAction) {
            // A node may be renamed only once, and the new name must not cause a namespace conflict
            boolean added = renamedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("rename", "XUDY0015", action.getTargetNode());
            }
            NodeName newName = ((RenameAction) action).getNewName();
            NamespaceBinding nsCode = new NamespaceBinding(newName.getPrefix(), newName.getURI());

            // check for namespace conflicts
            NodeInfo targetNode = action.getTargetNode();
            int nodeKind = targetNode.getNodeKind();
            // Renaming an attribute proposes its namespace binding on the owning element, so the
            // conflict check runs against the parent.
            if (nodeKind == Type.ATTRIBUTE) {
                NodeInfo parent = targetNode.getParent();
                if (parent != null) {
                    addAttributeAction(parent, action);
                }
                targetNode = parent;
            } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
                // A processing instruction's name carries no namespace, so no binding is checked
                // for it.
                targetNode = null;
            }

            checkForNamespaceConflict(targetNode, nodeKind, nsCode, action);
            // Renames of attributes with a parent run in applyAttributeActions, not through a phase list.
            if (nodeKind != Type.ATTRIBUTE || targetNode == null) {
                lists.get(phase).add(action);
            }
        } else if (action instanceof ReplaceNodeAction) {
            // A node may be replaced only once
            boolean added = replacedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace", "XUDY0016", action.getTargetNode());
            }
            lists.get(phase).add(action);
        } else if (action instanceof ReplaceAttributeAction) {
            NodeInfo element = action.getTargetNode();
            NodeInfo oldAtt = ((ReplaceAttributeAction) action).getOldAttribute();
            boolean added = replacedNodes.add(oldAtt);
            if (!added) {
                throw conflict("replace", "XUDY0016", oldAtt);
            }
            addAttributeAction(element, action);

            // New attributes with the same name as the one being replaced skip the namespace
            // check.
            SameNameTest test = new SameNameTest(oldAtt);
            AttributeCollection newAtts = ((ReplaceAttributeAction) action).getNewAttributes();
            for (int i = 0; i < newAtts.getLength(); i++) {
                if (!test.matches(newAtts.getNodeName(i).getStructuredQName())) {
                    NamespaceBinding nsBinding = new NamespaceBinding(newAtts.getPrefix(i), newAtts.getURI(i));
                    checkForNamespaceConflict(element, Type.ATTRIBUTE, nsBinding, action);
                }
            }
        } else if (action instanceof ReplaceValueAction) {
            // Check there aren't two replace value actions on the same node
            boolean added = replacedValueNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace the value of", "XUDY0017", action.getTargetNode());
            }
            lists.get(phase).add(action);
        } else if (action instanceof InsertAttributeAction) {
            // Check namespace conflicts (at most one attribute can add a binding for a particular prefix)
            NodeName name = ((InsertAttributeAction) action).getAttributeName();
            NamespaceBinding nsCode = new NamespaceBinding(name.getPrefix(), name.getURI());
            NodeInfo targetNode = action.getTargetNode();
            addAttributeAction(targetNode, action);
            checkForNamespaceConflict(targetNode, Type.ATTRIBUTE, nsCode, action);
        } else if (action instanceof InsertAction) {
            lists.get(phase).add(action);
        } else if (action instanceof DeleteAction) {
            NodeInfo targetNode = action.getTargetNode();
            // Attribute deletes are queued under the parent element. A deleted attribute with no
            // parent is not queued anywhere.
            if (targetNode.getNodeKind() == Type.ATTRIBUTE) {
                NodeInfo parent = targetNode.getParent();
                if (parent != null) {
                    addAttributeAction(parent, action);
                }
            } else {
                lists.get(phase).add(action);
            }
        } else if (action instanceof PutAction) {
            lists.get(phase).add(action);
        }

        // Recorded so that key indexes built by this package on updated documents are cleared
        // after apply.
        packages.add(action.getOriginator().getPackageData());
    }

    private void addAttributeAction(NodeInfo element, PendingUpdateAction action) {
        List<PendingUpdateAction> list = attributeActions.computeIfAbsent(element, k -> new ArrayList<>(2));
        list.add(action);
        packages.add(action.getOriginator().getPackageData());
    }

    /**
     * Add an update action to put a tree to a resource.
     * @param node the tree to be put
     * @param uri the URI to which the tree is to be put
     * @param originator the expression that is the source of the action
     * @throws XPathException if two documents are put to the same URI
     */

    @Override
    public void addPutAction(NodeInfo node, String uri, Expression originator) throws XPathException {

        // A URI may be put only once per list. The second put of the same URI fails with XUDY0031
        // before any action is created.
        if (!putURIs.add(uri)) {
            XPathException err = new XPathException("Cannot put() two documents to the same URI (" + uri + ")");
            err.setErrorCode("XUDY0031");
            err.setIsTypeError(false);
            err.setLocation(originator.getLocation());
            throw err;
        }

        PutAction action = new PutAction(node, uri);
        action.setOriginator(originator);
        add(action);
    }

    /**
     * Check namespace conflicts for update actions that introduce a namespace, which can be on the target
     * node (e.g. rename), or its attributes (insert attribute, replace attributes).
     *
     * @param targetNode the element on which the namespace binding is created (null if no binding is created)
     * @param nodeKind   the node kind of the node to which the action applies
     * @param nsCode     the namespace binding proposed by the action
     * @param action     the action to be added
     * @throws net.sf.saxon.trans.XPathException if there is a conflict
     */

    private void checkForNamespaceConflict(NodeInfo targetNode, int nodeKind, NamespaceBinding nsCode,
                                           PendingUpdateAction action)
            throws XPathException {

        // A binding is introduced for an element, or for an attribute only when its prefix is
        // non-empty. An unprefixed attribute name is in no namespace and binds nothing. A null
        // target, as for a processing instruction, skips the check.
        if (targetNode != null && (nodeKind == Type.ELEMENT || !nsCode.getPrefix().isEmpty())) {
            // these actions introduce namespaces when, and only when:
            // 1. They apply to an element
            // 2. They apply to an attribute, and the prefix is non-empty

            // first check namespace bindings for namespace conflict
            String prefix = nsCode.getPrefix();
            String uri = nsCode.getURI();
            Iterator<NamespaceBinding> iter = NamespaceIterator.iterateNamespaces(targetNode);
            while (iter.hasNext()) {
                NamespaceBinding oldNsCode = iter.next();
                // An existing binding of this prefix to the empty URI does not conflict. The same
                // prefix already bound to the same URI is also accepted.
                if (oldNsCode.getPrefix().equals(prefix) && !oldNsCode.getURI().isEmpty() && !oldNsCode.getURI().equals(uri)) {
                    XPathException err = new XPathException("An update action creates a namespace binding that conflicts with an existing namespace binding on the same target element");
                    err.setErrorCode("XUDY0023");
                    err.setIsTypeError(false);
                    err.setLocation(action.getOriginator().getLocation());
                    throw err;
                }
                // if the bindings are equal, all is fine
            }

            // Catches conflicts between actions in this list. Example: two inserted attributes p:a
            // in URI u1 and p:b in URI u2 on one element fail with XUDY0024.
            Map<String, String> nsmap = newNamespaceBindings.get(targetNode);
            if (nsmap == null) {
                nsmap = new HashMap<String, String>();
                newNamespaceBindings.put(targetNode, nsmap);
                nsmap.put(prefix, uri);
            } else {
                String existingUri = nsmap.get(prefix);
                if (existingUri == null) {
                    nsmap.put(prefix, uri);     // binding is NOT already present
                } else if (existingUri.equals(uri)) {
                    // binding is already present: OK
                } else {
                    // binding is present, but with a different URI: collision
                    XPathException err = new XPathException("Two updates create conflicting namespace bindings on the same target node");
                    err.setErrorCode("XUDY0024");
                    err.setIsTypeError(false);
                    throw err;
                }

            }

        }

    }

    /**
     * Builds the error for a node that is targeted twice. A line number of -1 means no location is
     * known, so the location suffix is left out.
     */
    private XPathException conflict(String action, String errorCode, NodeInfo node) {
        int kind = node.getNodeKind();
        String kindStr = NodeKindTest.toString(kind);
        if (kind == Type.ELEMENT) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ELEMENT) + " " + kindStr;
        } else if (kind == Type.ATTRIBUTE) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ATTRIBUTE) + " " + kindStr;
        }
        String msg = "Update conflict: two attempts to " + action + " the same " + kindStr + " node";
        if (node.getLineNumber() != -1) {
            msg += ". Node at line " + node.getLineNumber() + " of " + node.getSystemId();
        }
        return new XPathException(msg, errorCode);
    }

    /**
     * Runs before any tree is touched, so an XUDY0021 error leaves all trees unchanged. The cast
     * requires every element with attribute actions to be a MutableNodeInfo.
     */
    private void finalCheck() throws XPathException {

        for (Map.Entry<NodeInfo, List<PendingUpdateAction>> e : attributeActions.entrySet()) {
            MutableNodeInfo element = (MutableNodeInfo) e.getKey();
            checkAttributeActions(element, e.getValue());
            affectedTrees.add((MutableNodeInfo) element.getRoot());
        }

    }

    /**
     * Apply all pending updates in the list
     *
     * @param context        XPath evaluation context
     * @param validationMode whether validation on update is effective, one of Validation.STRICT,
     *                       Validation.LAX, Validation.PRESERVE, etc.
     */

    @Override
    public synchronized void apply(XPathContext context, int validationMode) throws XPathException {

        finalCheck();

        // Phases 0 to 5 run in ascending order. Phase 6 holds put actions and runs after the
        // attribute actions, so each put serializes the tree with every other update applied.
        for (int phase = 0; phase < 6; phase++) {
            Collection<PendingUpdateAction> list = lists.get(phase);
            if (list != null) {
                for (PendingUpdateAction action : list) {
                    action.apply(context, affectedTrees);
                }
            }
        }

        for (Map.Entry<NodeInfo, List<PendingUpdateAction>> e : attributeActions.entrySet()) {
            MutableNodeInfo element = (MutableNodeInfo) e.getKey();
            // An element deleted in an earlier phase gets none of its attribute actions.
            if (!element.isDeleted()) {
                applyAttributeActions(element, e.getValue());
                affectedTrees.add((MutableNodeInfo) element.getRoot());
            }
        }

        // Phase 6 is PutAction.PHASE.
        Collection<PendingUpdateAction> list = lists.get(6);
        if (list != null) {
            for (PendingUpdateAction action : list) {
                action.apply(context, affectedTrees);
            }
        }

        // Release all indexes built on the affected documents, but not any others.

        for (MutableNodeInfo root :  affectedTrees) {
            // Only document roots have their indexes reset. Each package that originated an update
            // clears its key indexes for each such document.
            if (root instanceof MutableDocumentInfo) {
                for (PackageData packageData : packages) {
                    packageData.getKeyManager().clearDocumentIndexes(root.getTreeInfo());
                }
                ((MutableDocumentInfo)root).resetIndexes();
            }
        }

        // Validate any fixed-up trees if appropriate
        if (validationMode == Validation.STRICT || validationMode == Validation.LAX) {
            for (MutableNodeInfo root : affectedTrees) {
                InSituValidator validator = new InSituValidator(root, validationMode);
                validator.validate();
            }
        }
    }

    /**
     * Simulates the net attribute names after all actions and fails with XUDY0021 if any name
     * would occur twice. Removals never take a count below 0. Example: existing a, delete a,
     * insert a gives 1 - 1 + 1 = 1, which is allowed. Existing a plus insert a gives 2, which
     * fails.
     */
    private void checkAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) throws XPathException {
        Map<NodeName, Integer> names = new HashMap<NodeName, Integer>();
        // ensure the final content doesn't contain any duplicates.
        AxisIterator attributes = element.iterateAxis(AxisInfo.ATTRIBUTE);
        NodeInfo att;
        while ((att = attributes.next()) != null) {
            names.put(NameOfNode.makeName(att), 1);
        }
        for (PendingUpdateAction action : actions) {
            if (action instanceof DeleteAction) {
                NodeName nameOfNode = NameOfNode.makeName(action.getTargetNode());
                Integer countVal = names.get(nameOfNode);
                int count = countVal == null ? 0 : countVal;
                if (count > 0) {
                    names.put(nameOfNode, count - 1);
                }
            } else if (action instanceof RenameAction) {
                NodeName nameOfNode = NameOfNode.makeName(action.getTargetNode());
                Integer countVal = names.get(nameOfNode);
                int count = countVal == null ? 0 : countVal;
                if (count > 0) {
                    names.put(nameOfNode, count - 1);
                }
                nameOfNode = ((RenameAction) action).getNewName();
                countVal = names.get(nameOfNode);
                count = countVal == null ? 0 : countVal;
                names.put(nameOfNode, count + 1);
            } else if (action instanceof ReplaceAttributeAction) {
                NodeInfo target = ((ReplaceAttributeAction) action).getOldAttribute();
                NodeName nameOfNode = NameOfNode.makeName(target);
                Integer countVal = names.get(nameOfNode);
                int count = countVal == null ? 0 : countVal;
                if (count > 0) {
                    names.put(nameOfNode, count - 1);
                }
                AttributeCollection newNodes = ((ReplaceAttributeAction) action).getNewAttributes();
                for (int i = 0; i < newNodes.getLength(); i++) {
                    nameOfNode = newNodes.getNodeName(i);
                    countVal = names.get(nameOfNode);
                    count = countVal == null ? 0 : countVal;
                    names.put(nameOfNode, count + 1);
                }
            } else if (action instanceof InsertAttributeAction) {
                NodeName nameOfNode = ((InsertAttributeAction) action).getAttributeName();
                Integer countVal = names.get(nameOfNode);
                int count = countVal == null ? 0 : countVal;
                names.put(nameOfNode, count + 1);
            }
        }
        for (NodeName nn : names.keySet()) {
            int count = names.get(nn);
            if (count > 1) {
                // A count of 2 is shown as the word "two"; higher counts are shown as the number.
                throw new XPathException("After applying all updates, the element at " +
                                                 Navigator.getPath(element) + " would have " +
                                                 (count == 2 ? "two" : count) + " attributes named " +
                                                 nn.getStructuredQName().getEQName(), "XUDY0021");
            }
        }
    }

    /**
     * The order matters. Deletes and removal of replaced attributes come first, so their names are
     * free before renames and additions reuse them.
     */
    private void applyAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) {

        //  Delete all attributes that are the target of delete and replace operations
        for (PendingUpdateAction action : actions) {
            if (action instanceof DeleteAction) {
                ((MutableNodeInfo)action.getTargetNode()).delete();
            }
        }
        for (PendingUpdateAction action : actions) {
            if (action instanceof ReplaceAttributeAction) {
                NodeInfo target = ((ReplaceAttributeAction) action).getOldAttribute();
                ((MutableNodeInfo)target).delete();
            }
        }

        // Rename attributes, using a temporary name where the new name is still in use
        Map<MutableNodeInfo, NodeName> pendingRenames = null;
        for (PendingUpdateAction action : actions) {
            if (action instanceof RenameAction) {
                NodeName nc = ((RenameAction) action).getNewName();
                NodeName newName = null;
                // The target name is still held, for example when two attributes swap names. For
                // a→b and b→a, a is first renamed b1 (or b2, … if taken), then b takes the
                // now-free a, then b1 becomes b. Only namespace URI and local name are compared.
                if (element.getAttributeValue(nc.getURI(), nc.getLocalPart()) != null) {
                    int n = 1;
                    while (true) {
                        String candidate = nc.getLocalPart() + n;
                        if (element.getAttributeValue(nc.getURI(), candidate) == null) {
                            newName = new FingerprintedQName(nc.getPrefix(), nc.getURI(), candidate);
                            break;
                        }
                        n++;
                    }
                    if (pendingRenames == null) {
                        pendingRenames = new HashMap<MutableNodeInfo, NodeName>();
                    }
                    // Keyed by node, so each temporarily named attribute gets its requested name
                    // later.
                    pendingRenames.put((MutableNodeInfo) action.getTargetNode(), nc);
                    nc = newName;
                }
                ((MutableNodeInfo) action.getTargetNode()).rename(nc);
            }
        }

        // Give the temporarily named attributes their final names
        if (pendingRenames != null) {
            for (Map.Entry<MutableNodeInfo, NodeName> e : pendingRenames.entrySet()) {
                e.getKey().rename(e.getValue());
            }
        }

        // Add the replacement attributes from replace actions
        for (PendingUpdateAction action : actions) {
            if (action instanceof ReplaceAttributeAction) {
                AttributeCollection content = ((ReplaceAttributeAction) action).getNewAttributes();
                for (int i = 0; i < content.getLength(); i++) {
                    element.addAttribute(content.getNodeName(i), content.getTypeAnnotation(i), content.getValue(i), 0);
                }
            }
        }

        // And the attributes from insert actions
        for (PendingUpdateAction action : actions) {
            if (action instanceof InsertAttributeAction) {
                InsertAttributeAction insertAction = (InsertAttributeAction) action;
                element.addAttribute(insertAction.getAttributeName(), insertAction.getNewTypeCode(), insertAction.getNewStringValue(), 0);
            }
        }

        // The element's attributes have changed, so its type annotation no longer holds.
        element.removeTypeAnnotation();
    }

    /**
     * Say whether every action other than a put targets a node in one of the given trees
     *
     * @param roots the roots of the trees
     * @return true if no action targets a node outside these trees
     */
    public boolean targetsOnly(Set<NodeInfo> roots) {
        for (List<PendingUpdateAction> list : lists.valueSet()) {
            for (PendingUpdateAction action : list) {
                if (!(action instanceof PutAction) && !roots.contains(action.getTargetNode().getRoot())) {
                    return false;
                }
            }
        }
        for (NodeInfo element : attributeActions.keySet()) {
            if (!roots.contains(element.getRoot())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the set of root nodes of all trees that have been affected by the updates
     *
     * @return the set of affected root nodes
     */

    @Override
    public Set<MutableNodeInfo> getAffectedTrees() {
        // Returns the live set, not a copy. Changes by the caller affect this list.
        return affectedTrees;
    }
}
