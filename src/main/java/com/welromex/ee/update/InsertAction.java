package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * This class represents an action that inserts a set of nodes adjacent to
 * an existing target node.
 */
public class InsertAction extends PendingUpdateAction {

    private NodeInfo[] content;
    private MutableNodeInfo targetNode;
    private int position;
    private boolean inheritNamespaces;


    /**
     * Create an insert action
     *
     * @param content           the set of nodes to be inserted
     * @param targetNode        the node relative to which the nodes in content will be inserted
     * @param position          the position of the inserted nodes relative to the target node,
     *                          given as a token code
     * @param inherit           true if the namespace bindings on the new child must be inherited, false
     *                          if it must be undeclared
     */

    public InsertAction(NodeInfo[] content, MutableNodeInfo targetNode, int position,
                        boolean inherit) {
        this.content = content;
        this.targetNode = targetNode;
        this.position = position;
        this.inheritNamespaces = inherit;
    }

    /**
     * Apply this pending update action
     *
     * @param context         the evaluation context
     * @param affectedRootSet add the roots of trees affected by the execution of the transaction
     * @throws UnsupportedOperationException if the insert position is not supported
     */

    @Override
    public void apply(XPathContext context, Set affectedRootSet) {

        // inserting element or text nodes invalidates the type annotation of the receiving node
        boolean affectsType = false;
        for (NodeInfo node : content) {
            int kind = node.getNodeKind();
            // Any element or text node among the content is enough to change the target's type.
            if (kind == Type.ELEMENT || kind == Type.TEXT) {
                affectsType = true;
                break;
            }
        }

        // Each position code chooses children or siblings and a boolean direction flag; any
        // unrecognised code throws and nothing is changed.
        switch (position) {
            case 116:
                targetNode.insertChildren(content, true, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            case 117:
            // Codes 117 and 120 carry out the same insertion and differ only in apply phase.
            case 120:
                targetNode.insertChildren(content, false, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            case 118:
                targetNode.insertSiblings(content, false, inheritNamespaces);
                // When inserting siblings, the parent's content changes, so its annotation is the
                // one removed.
                if (affectsType) {
                    ((MutableNodeInfo) targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            case 119:
                targetNode.insertSiblings(content, true, inheritNamespaces);
                if (affectsType) {
                    ((MutableNodeInfo) targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown insert position " + position);
        }
        // The root is recorded only after a successful insert; if the position is unknown, no tree
        // is reported as affected.
        affectedRootSet.add(targetNode.getRoot());
    }

    /**
     * Get the target node
     */

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Get the phase in which this update action must be performed.
     *
     * @return the phase in which the action should be performed: 1 for position 120,
     * otherwise 2
     */

    @Override
    public int getApplyPhase() {
        // Position 120 runs in phase 1, before the phase-2 inserts; this ordering counts only if
        // the list applies actions by phase.
        return position == 120 ? 1 : 2;
    }

}
