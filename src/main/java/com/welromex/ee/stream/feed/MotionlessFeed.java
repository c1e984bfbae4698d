package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * This Feed handles things that aren't pushable from any context
 */

public class MotionlessFeed extends ItemFeed {

    /**
     * Records that a parent start was forwarded, so only that start gets a matching end event
     * downstream.
     */
    private boolean selected;
    private Expression expression;

    public MotionlessFeed(Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
        this.expression = expression;
    }

    /**
     * Process a node that is the root of a subtree.
     *
     * @param node a node in the context document
     * @return a receiver for receiving the node's children
     * @throws XPathException if an error occurs
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The incoming node is not used. The expression is evaluated afresh from the context every
        // time.
        final SequenceIterator iter = expression.iterate(getContext());
        Item item;
        while ((item = iter.next()) != null) {
            if (item instanceof FleetingParentNode) {
                selected = true;
                // Only the first parent node in the result is started. Items before it are
                // forwarded, and the rest of the sequence is not read.
                return getResult().startSelectedParentNode((FleetingParentNode) item, locationId);
            } else {
                getResult().processItem(item);
            }
        }
        return null;
    }


    /**
     * Process an item that is not a selected parent node.
     *
     * @param item this must be an item that is not a parent node (for example, an atomic value or an element node with
     * no children)
     * @throws XPathException if this item is statically represented but has a dynamic error
     */
    public void processItem(Item<?> item) throws XPathException {
        // The incoming item is also ignored here, and the whole result of the expression is pushed
        // downstream.
        final SequenceIterator iter = expression.iterate(getContext());
        // An error from this evaluation is routed to an enclosing try/catch when one is
        // downstream.
        processItems(iter, getResult());
    }

    /**
     * End the selected parent node.
     *
     * @throws XPathException if a dynamic error occurs
     */
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (selected) {
            getResult().endSelectedParentNode(locationId);
            selected = false;
        }
    }
}
