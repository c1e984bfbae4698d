/*
 * Walks a node's preceding siblings in reverse document order by following the tree's prior array
 * from one node number to the next, returning those the test's matcher accepts.
 */
package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * An iterator over the preceding siblings of a node, in reverse document order, using the tree's
 * prior index
 */
final class PrecedingSiblingIterator implements AxisIterator {

    private final DominoTree tree;
    private final IntPredicate matcher;
    private int nextNodeNr;

    PrecedingSiblingIterator(DominoTree tree, DominoNode node, NodeTest nodeTest) {
        this.tree = tree;
        this.matcher = nodeTest.getMatcher(tree);
        // The prior array is built on demand, so it must exist before the constructor reads it.
        tree.ensurePriorIndex();
        nextNodeNr = tree.prior[node.getNodeNr()];
    }

    @Override
    public NodeInfo next() {
        while (nextNodeNr >= 0) {
            int current = nextNodeNr;
            // Advancing before the test lets a rejected node still move the walk on; a negative
            // entry ends it.
            nextNodeNr = tree.prior[current];
            if (matcher.test(current)) {
                return tree.getNode(current);
            }
        }
        return null;
    }
}
