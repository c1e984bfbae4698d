package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A Feed that passes data to result without allowing close or open
 */
public class NoOpenOrCloseFeed extends ItemFeed {

    /**
     * For a nested producer whose successor is opened and closed by an outer owner; only content
     * events pass through.
     */
    public NoOpenOrCloseFeed(Feed parentFeed, XPathContext context) {
        super(parentFeed, context);
    }

    /**
     * No open() in this type of Feed
     *
     * @param terminator the Terminator object to which exceptions are to be reported
     */
    @Override
    public void open(Terminator terminator) {
    }

    /**
     * Show the start of a selected parentNode node
     *
     * @param node       the selected parentNode node
     * @param locationId not used
     * @return a receiver to which the contents of the node are to be written
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Passes through the successor's receiver, so the node content is written there directly.
        return getResult().startSelectedParentNode(node, locationId);
    }

    /**
     * Show selection of an item directly by nesting this inside another action
     * @param item an item selected directly by another action
     */

    @Override
    public void processItem(Item<?> item) throws XPathException {
        // Items are forwarded unchanged.
        getResult().processItem(item);
    }

    /**
     * Show the end of a selected parentNode node
     *
     * @param locationId not used
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Node ends are forwarded; open and close are both swallowed.
        getResult().endSelectedParentNode(locationId);
    }

    /**
     * No close() in this implementation
     */
    @Override
    public void close() {
    }
}
