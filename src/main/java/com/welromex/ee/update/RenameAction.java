package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.Type;

/**
 * A pending update action representing a "rename" operation in an update expression
 */

public class RenameAction extends PendingUpdateAction {

    private NodeInfo node;
    private NodeName newName;

    /** Apply-phase for this action (values returned by getApplyPhase()) */
    public static final int PHASE = 0;

    /**
     * Create a change of name as a pending update action
     *
     * @param node the node to be updated
     * @param newName the new name of the node
     */
    public RenameAction(NodeInfo node, NodeName newName) {
        this.node = node;
        this.newName = fixNodeName(newName);
    }

    /**
     * Apply the action to the node
     *
     * @param context         The dynamic context for expression evaluation
     * @param affectedRootSet the roots of trees that have been updated. As each pending update action
     *                        is applied, it should add the roots of the trees it has changed to this map
     */

    @Override
    public void apply(XPathContext context, Set affectedRootSet) {
        // The root is recorded even when the node is not an element or attribute.
        affectedRootSet.add(node.getRoot());
        ((MutableNodeInfo) node).rename(newName);
        int kind = node.getNodeKind();
        // Only elements and attributes carry type annotations. A renamed node's old annotation no
        // longer applies.
        if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE) {
            ((MutableNodeInfo) node).removeTypeAnnotation();
        }
    }

    /**
     * Get the target node of this action
     *
     * @return the target
     */

    @Override
    public NodeInfo getTargetNode() {
        return node;
    }

    /**
     * Get the new name of the renamed node
     *
     * @return the new name
     */

    public NodeName getNewName() {
        return newName;
    }

    /**
     * Get the phase in which the action will be applied. Update actions have two or more
     * phases, and for each phase all the actions are executed.
     */

    @Override
    public int getApplyPhase() {
        return PHASE;
    }
}
