package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A Feed that passes data to successor without allowing close
 */
public class NoCloseFeed extends ItemFeed {

    /**
     * Wraps a parent feed so that a nested producer can feed it several times without ending its
     * input.
     */
    public NoCloseFeed(Feed parentFeed, XPathContext context) {
        super(parentFeed, context);
    }

    /**
     * Open this Feed to receive an unbounded number of items
     *
     * @param watchManager the Terminator (if there is one)
     */
    @Override
    public void open(Terminator watchManager) throws XPathException {
        // Open is still passed on, so the successor must be prepared to be opened by this feed
        // more than once if it is reused.
        getResult().open(watchManager);
    }

    /**
     * Show the start of a parent node, passing it on to the successor
     *
     * @param node       the parentNode node
     * @param locationId the locationId of the instruction invoking the construction of this node
     * @return a receiver to which the contents of the node are to be written
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Returns the successor's receiver directly, so node content bypasses this feed.
        return getResult().startSelectedParentNode(node, locationId);
    }

    /**
     * Process an item, passing it on to the successor
     *
     * @param item a node or atomic value
     */
    @Override
    public void processItem(Item<?> item) throws XPathException {
        // Items are forwarded unchanged.
        getResult().processItem(item);
    }

    /**
     * Show the end of a parent node, passing it on to the successor
     *
     * @param locationId the locationId of the instruction invoking the construction of this node
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Node boundaries are forwarded; only close is suppressed.
        getResult().endSelectedParentNode(locationId);
    }

    /**
     * No close() in this implementation
     */
    @Override
    public void close() {
    }
}
