package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * An iterator over the nodes that precede a node in document order, in reverse document order,
 * excluding its ancestors unless asked for (the preceding-or-ancestor axis)
 */
final class PrecedingIterator implements AxisIterator {

    private final DominoTree tree;
    private final IntPredicate matcher;
    private final boolean includeAncestors;
    private int nextNodeNr;
    private int nextAncestor;

    /**
     * Create the iterator
     *
     * @param tree             the tree
     * @param node             the start node
     * @param nodeTest         the test the nodes must satisfy
     * @param includeAncestors true if the ancestors of the start node are included
     */
    PrecedingIterator(DominoTree tree, DominoNode node, NodeTest nodeTest, boolean includeAncestors) {
        this.tree = tree;
        this.matcher = nodeTest.getMatcher(tree);
        this.includeAncestors = includeAncestors;
        nextNodeNr = node.getNodeNr() - 1;
        nextAncestor = tree.getParentNodeNr(node.getNodeNr());
    }

    @Override
    public NodeInfo next() {
        while (nextNodeNr >= 0) {
            int current = nextNodeNr--;
            if (current == nextAncestor) {
                nextAncestor = tree.getParentNodeNr(current);
                if (!includeAncestors) {
                    continue;
                }
            }
            if (matcher.test(current)) {
                return tree.getNode(current);
            }
        }
        return null;
    }
}
