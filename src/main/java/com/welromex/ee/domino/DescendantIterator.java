/*
 * Walks the descendants of a node by scanning node numbers forward from the start node. It relies
 * on the tree's depth array being in document order, so the descendants form the contiguous run of
 * nodes after the start that are deeper than it. The NodeTest's matcher filters that run.
 */
package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * An iterator over the descendants of an element node
 */
final class DescendantIterator implements AxisIterator {

    private DominoTree tree;
    private DominoNode startNode;
    private int nextNodeNr;
    private int startDepth;
    private NodeTest test;
    private final IntPredicate matcher;

    DescendantIterator(DominoTree doc, DominoNode node, NodeTest nodeTest) {
        tree = doc;
        startNode = node;
        test = nodeTest;
        nextNodeNr = node.getNodeNr();
        startDepth = doc.depth[nextNodeNr];
        matcher = test.getMatcher(doc);
    }

    @Override
    public NodeInfo next() {
        while (true) {
            nextNodeNr++;
            try {
                // The first node that is no deeper than the start, or running off the end of the
                // depth array, ends the walk; nextNodeNr is then set to -1.
                if (tree.depth[nextNodeNr] <= startDepth) {
                    nextNodeNr = -1;
                    return null;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                nextNodeNr = -1;
                return null;
            }
            if (matcher.test(nextNodeNr)) {
                return tree.getNode(nextNodeNr);
            }
        }
    }

}
