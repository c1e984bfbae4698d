package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A Feed that passes data on to its successor, but without sending an OPEN
 */
public class NoOpenFeed extends ItemFeed {

    /**
     * Constructor for a Feed that passes its data on to a parent Feed
     *
     * @param parentFeed the next Feed in the chain, which will process the results of this Feed
     * @param context    the dynamic context
     */
    public NoOpenFeed(Feed parentFeed, XPathContext context) {
        // Used where the successor has already been opened by someone else, so a second open must
        // not reach it.
        super(parentFeed, context);
    }

    /**
     * Open: do nothing
     *
     * @param terminator the Terminator object to which error conditions are to be reported
     */
    @Override
    public void open(Terminator terminator) {
    }

    /**
     * Open a parentNode node
     *
     * @param node       the parentNode node
     * @param locationId the locationId of the instruction that created the parentNode
     * @return the receiver to which the content of the parentNode node is to be written
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Parent-node events pass straight through to the successor.
        return getResult().startSelectedParentNode(node, locationId);
    }

    /**
     * Process an item, passing it on to the successor
     *
     * @param item the item to be processed
     */
    @Override
    public void processItem(Item<?> item) throws XPathException {
        // Items are forwarded unchanged.
        getResult().processItem(item);
    }

    /**
     * Close a parentNode node
     *
     * @param locationId the locationId of the instruction that created the parentNode
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Node ends are forwarded to the successor.
        getResult().endSelectedParentNode(locationId);
    }

    /**
     * Close the feed
     */
    @Override
    public void close() throws XPathException {
        // Unlike open, close does reach the successor, so this feed is the one that ends its
        // input.
        getResult().close();
    }
}
