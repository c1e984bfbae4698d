package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A pending update action to delete one or more nodes
 */
public class DeleteAction extends PendingUpdateAction {

    private NodeInfo targetNode;

    /**
     * Deletes are applied in phase 5, later than inserts in phases 1 and 2, so nodes inserted
     * relative to a deleted node are placed before it is removed.
     */
    public final static int PHASE = 5;

    /**
     * Create a (potential) delete action
     *
     * @param node The node to be deleted
     * @throws IllegalArgumentException if the target node is not a {@link MutableNodeInfo}
     */

    public DeleteAction(NodeInfo node) {
        // The node is stored before the check, but the constructor throws, so no action is ever
        // built around a node that cannot be updated.
        targetNode = node;
        if (!(node instanceof MutableNodeInfo)) {
            throw new IllegalArgumentException("Attempting to delete a non-updateable node");
        }
    }

    /**
     * Apply this pending update action
     *
     * @param context         the dynamic evaluation context
     * @param affectedRootSet add the roots of trees affected by the execution of the transaction
     */

    @Override
    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        // Deleting a node that is already deleted does nothing, so duplicate deletes of the same
        // node in one list are harmless.
        if (!((MutableNodeInfo) targetNode).isDeleted()) {
            int kind = targetNode.getNodeKind();
            // The parent is captured before delete(), since the node is detached afterwards.
            MutableNodeInfo parent = (MutableNodeInfo) targetNode.getParent();
            // The root is recorded before deletion, while the node is still attached to its tree.
            affectedRootSet.add(targetNode.getRoot());
            ((MutableNodeInfo) targetNode).delete();

            // Deleting an element, attribute or text node invalidates the type annotation of the parent
            if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE || kind == Type.TEXT) {
                parent.removeTypeAnnotation();
            }
        }
    }

    /**
     * Get the target node
     *
     * @return the node to be deleted
     */

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Get the phase in which this update action must be performed.
     *
     * @return the phase in which the action should be performed, represented
     * by the constant PHASE
     */

    @Override
    public int getApplyPhase() {
        return PHASE;
    }
}
