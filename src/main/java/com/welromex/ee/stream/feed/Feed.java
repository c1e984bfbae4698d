package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Interface to receive results from expressions that consume streamed input.
 * <p/>
 * <p>Note that there is no protocol for constructing a sequence or stream using this interface:
 * to deliver more than one item as a result using this interface, use the Receiver
 * provided by {@link #getReceiver}.</p>
 */

public interface Feed {

    /**
     * Get the pipeline configuration being used by this feed
     * @return the pipeline configuration
     */
    PipelineConfiguration getPipelineConfiguration();

    /**
     * Open the feed
     *
     * @param terminator used for controlling premature endOfInput in xsl:iterate
     * @throws net.sf.saxon.trans.XPathException
     */

    void open(Terminator terminator) throws XPathException;

    /**
     * Notify the start of a selected parent node.
     *
     * @param node     the selected node.
     * @param locationId the location of the select pattern, if available
     * @return the receiver to which the events will be sent
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;

    /**
     * Notify the end of the event against this parent node
     * @param locationId
     */

    void endSelectedParentNode(Location locationId) throws XPathException;

    /**
     * Receive notification of a stand-alone item selected by the controlling pattern.
     *
     * @param item the selected item
     */
    void processItem(Item<?> item) throws XPathException;

    /**
     * Close the feed
     */

    void close() throws XPathException;

    /**
     * The receiver for delivering a sequence of items, since this interface has no protocol of its
     * own for building one.
     */
    Receiver getReceiver();
}
