package com.welromex.ee.validate;

import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;

/**
 * Passes events to the next receiver and, while activated, also to a tree builder;
 * when deactivated the second copy of the events is discarded.
 */

public class AssertionTreeBuilder extends TeeOutputter {

    private Sink sink;
    private boolean retainComments;
    private TinyBuilder builder;

    public AssertionTreeBuilder(Receiver next, boolean retainComments) {
        // The second destination starts as a Sink that discards events, so events only go to next
        // until activate is called.
        super(next, new Sink(next.getPipelineConfiguration()));
        this.sink = (Sink) getSecondDestination();
        this.retainComments = retainComments;
    }

    public void activate(TinyBuilder builder) {
        this.builder = builder;
        // Comments are removed from the assertion tree unless retainComments was requested.
        setSecondDestination(retainComments
                                     ? builder
                                     : new CommentStripper(builder));
    }

    public void deactivate() {
        builder = null;
        // Switching back to the shared sink stops the tree copy; markAncestorNodesUntyped then
        // does nothing.
        setSecondDestination(sink);
    }

    /**
     * Annotate the most recently built node and all its ancestors as xs:anyType.
     */

    void markAncestorNodesUntyped() {
        if (builder != null) {
            TinyTree tree = builder.getTree();
            // The last node allocated is the most recently built one; walking up its parents
            // covers every ancestor.
            TinyNodeImpl last = tree.getNode(tree.getNumberOfNodes()-1);
            SchemaType[] typeArray = tree.getTypeArray();
            // A tree without a type array has no annotations to override.
            if (typeArray != null) {
                while (last != null) {
                    typeArray[last.getNodeNumber()] = AnyType.getInstance();
                    last = last.getParent();
                }
            }
        }
    }

}
