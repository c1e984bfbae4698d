package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * A watch that detects whether an incoming node in a streamed document matches a pattern.
 */

abstract public class PatternWatch extends AbstractWatch {

    private Pattern selection;
    private FleetingParentNode anchor;

    /**
     * Test whether node matches this pattern. Simply delegates to the pattern's own matchesBeneathAnchor() method.
     * @param node The node to be tested
     * @param context A dynamic context for evaluating the pattern
     * @return true if the node matches the pattern
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    public boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException {
        // Anchor-relative paths are resolved against the node set by setAnchorNode; until it is
        // set, getAnchorNode() returns null.
        return getSelection().matchesBeneathAnchor(node, getAnchorNode(), context);
    }

    /**
     * Test whether it is possible that this watch could be satisfied by a node of a given type.
     *
     * @param kind Set of potential node kinds.
     * @return true if so.
     */
    public boolean matchesNodesOfKind(UType kind) {
        // A quick filter on node kind: a false result means no node of that kind can ever match,
        // so the full pattern test can be skipped.
        return getSelection().getUType().overlaps(kind);
    }

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    public Pattern getSelection() {
        return selection;
    }

    /**
     * Set the anchor node.
     * @param anchor a node acting as the anchor node for interpreting paths in the pattern.
     */

    public void setAnchorNode(FleetingParentNode anchor) {
        this.anchor = anchor;
    }

    public final FleetingParentNode getAnchorNode() {
        return anchor;
    }

    /**
     * The open, processItem and close hooks do nothing here; subclasses with an action override
     * them.
     */
    public void open(Terminator terminator) throws XPathException {
    }

    public void processItem(Item<?> item) throws XPathException {
    }

    public void close() throws XPathException {
    }

}
