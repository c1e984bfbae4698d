package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * An ItemMappingFeed is a Feed that returns transformed versions of the items in the input
 * stream, where the transformation is defined by an ItemMappingFunction.
 */


public class ItemMappingFeed extends ItemFeed {


    private ItemMappingFunction function;

    // One entry per open parent node: true if its start event was passed downstream
    private final Deque<Boolean> forwarded = new ArrayDeque<>();

    public ItemMappingFeed(Expression expr, Feed result, XPathContext context, ItemMappingFunction function) {
        super(expr, result, context);
        this.function = function;
    }

    /**
     * Process a node that is the root of a subtree.
     * @param node the subtree root
     * @return a receiver for receiving the node's children if we say that we need to see them
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (!hasFailed()) {
            // If dynamicError returns because a try/catch handled the error, mapped stays null and
            // nothing is forwarded.
            Item mapped = null;
            try {
                mapped = function.mapItem(node);
            } catch (XPathException err) {
                dynamicError(err);
            }
            // A null mapping drops the node, and its children are not delivered.
            if (mapped != null) {
                if (mapped instanceof FleetingParentNode) {
                    Receiver childReceiver = getResult().startSelectedParentNode((FleetingParentNode) mapped, locationId);
                    forwarded.push(Boolean.TRUE);
                    return childReceiver;
                } else {
                    // A parent node must map to a parent node so the matching end event still
                    // pairs with a start downstream.
                    throw new AssertionError("Item mapping feed must map events to events");
                }
            }
        }
        forwarded.push(Boolean.FALSE);
        return null;
    }

    /**
     * End the selected parent node.
     *
     * @throws XPathException if a dynamic error occurs
     */

    public void endSelectedParentNode(Location locationId) throws XPathException {
        boolean started = forwarded.pop();
        if (!hasFailed() && started) {
            getResult().endSelectedParentNode(locationId);
        }
    }

    /**
     * Process an item that is not a node.
     *
     * @param item this must be an atomic value, or an element that has no children
     * @throws XPathException if this item is statically represented but has a dynamic error
     */
    public void processItem(Item<?> item) throws XPathException {
        if (!hasFailed()) {
            Item mapped = null;
            try {
                mapped = function.mapItem(item);
            } catch (XPathException err) {
                dynamicError(err);
            }
            // A null mapping drops the item.
            if (mapped != null) {
                getResult().processItem(mapped);
            }
        }
    }


    /**
     * Close the feed
     * @throws XPathException if a dynamic error occurs
     */
    public void close() throws XPathException {
        if (!hasFailed()) {
            super.close();
        }
    }

}
