package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

/**
 * An iterator over the nodes that follow a node in document order, excluding its descendants unless
 * asked for (as when the start is the parent element of an attribute)
 */
final class FollowingIterator implements AxisIterator {

    private final DominoTree tree;
    private final IntPredicate matcher;
    private int nextNodeNr;

    /**
     * Create the iterator
     *
     * @param tree               the tree
     * @param node               the start node
     * @param nodeTest           the test the nodes must satisfy
     * @param includeDescendants true if the descendants of the start node are included
     */
    FollowingIterator(DominoTree tree, DominoNode node, NodeTest nodeTest, boolean includeDescendants) {
        this.tree = tree;
        this.matcher = nodeTest.getMatcher(tree);
        int start = node.getNodeNr();
        nextNodeNr = start + 1;
        if (!includeDescendants) {
            while (nextNodeNr < tree.numberOfNodes && tree.depth[nextNodeNr] > tree.depth[start]) {
                nextNodeNr++;
            }
        }
    }

    @Override
    public NodeInfo next() {
        while (nextNodeNr < tree.numberOfNodes) {
            int current = nextNodeNr++;
            if (tree.depth[current] == 0 || tree.nodeKind[current] == Type.STOPPER) {
                nextNodeNr = tree.numberOfNodes;
                return null;
            }
            if (matcher.test(current)) {
                return tree.getNode(current);
            }
        }
        return null;
    }
}
