package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;

/**
 * Replaces a node by a prepared array of nodes. An empty array removes the target.
 */
public class ReplaceNodeAction extends PendingUpdateAction {

    private NodeInfo[] content;
    private MutableNodeInfo targetNode;

    public ReplaceNodeAction(NodeInfo[] content,
                             MutableNodeInfo targetNode) {
        this.content = content;
        this.targetNode = targetNode;
    }

    /**
     * Apply the pending update
     *
     * @param context the dynamic evaluation context
     * @param affectedRootSet a set into which all documents affected by the update are added
     */

    public void apply(XPathContext context, Set affectedRootSet) {
        NodeInfo root = targetNode.getRoot();
        // Root and parent are read from the target's position before the replacement. If either
        // was deleted by an earlier action, nothing is done and no root is recorded.
        MutableNodeInfo parent = (MutableNodeInfo)targetNode.getParent();
        // nothing to do if the target or its parent has already been deleted
        if (parent.isDeleted() || targetNode.isDeleted()) {
            return;
        }
        // The content was built in the parent's tree model by ReplaceNodeExpression, so it can be
        // spliced in directly.
        targetNode.replace(content, true);
        affectedRootSet.add(root);
        parent.removeTypeAnnotation();
    }

    /**
     * For diagnostics (EXPLAIN function), get the target node of the action. May be null.
     */

    public NodeInfo getTargetNode() {
        return targetNode;
    }

    public NodeInfo[] getNewContent() {
        return content;
    }

    /**
    * Get the relative order in which this action should be applied compared with other actions.
    */
    public int getApplyPhase() {
        return 3;
    }
}
