package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * An iterator over the children or the following siblings of a node, following the tree's next pointers
 */
final class SiblingIterator implements AxisIterator {

    private final DominoTree tree;
    private final IntPredicate matcher;
    private DominoNode parent;
    private int nextNodeNr;

    /**
     * Create the iterator
     *
     * @param tree        the tree
     * @param node        the parent node (for the child axis) or the start node (for following-sibling)
     * @param nodeTest    the test the nodes must satisfy
     * @param getChildren true for the child axis, false for the following-sibling axis
     */
    SiblingIterator(DominoTree tree, DominoNode node, NodeTest nodeTest, boolean getChildren) {
        this.tree = tree;
        this.matcher = nodeTest.getMatcher(tree);
        int start = node.getNodeNr();
        if (getChildren) {
            parent = node;
            nextNodeNr = start + 1;
        } else {
            int n = tree.next[start];
            nextNodeNr = n > start ? n : -1;
        }
    }

    @Override
    public NodeInfo next() {
        while (nextNodeNr >= 0) {
            int current = nextNodeNr;
            int n = tree.next[current];
            nextNodeNr = n > current ? n : -1;
            if (matcher.test(current)) {
                DominoNode node = tree.getNode(current);
                if (parent != null) {
                    node.setParentNode(parent);
                }
                return node;
            }
        }
        return null;
    }
}
