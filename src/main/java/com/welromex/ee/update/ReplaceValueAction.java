package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

public class ReplaceValueAction extends PendingUpdateAction {

    private String content;
    private MutableNodeInfo targetNode;

    public ReplaceValueAction(String content, MutableNodeInfo targetNode) {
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
        // The root is read before the value changes.
        NodeInfo root = targetNode.getRoot();
        targetNode.replaceStringValue(content);
        int kind = targetNode.getNodeKind();
        // These kinds lose their type annotation because the new value may not match the old type.
        // Processing instructions and comments carry no annotation.
        if (kind == Type.ELEMENT || kind == Type.TEXT || kind == Type.ATTRIBUTE) {
            targetNode.removeTypeAnnotation();
        }
        affectedRootSet.add(root);
    }


    /**
     * For diagnostics (EXPLAIN function), get the target node of the action. May be null.
     */

    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Get the relative order in which this action should be applied compared with other actions.
     */
    public int getApplyPhase() {
        // replacing the value of an element is done in a later phase than other nodes
        return targetNode.getNodeKind() == Type.ELEMENT ? 4 : 1;
    }
}
