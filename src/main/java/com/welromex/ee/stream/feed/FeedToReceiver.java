package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A feed into a receiver
 */
public class FeedToReceiver extends ItemFeed {

    private Receiver receiver;
    /**
     * Both receivers are set only in open(); before that, getReceiver() and processItem() have
     * nothing to use.
     */
    private NoOpenCloseReceiver innerReceiver;

    /**
     * Construct a FeedToReceiver to pass transformed content into a feed
     *
     * @param out     the following feed
     * @param context XPath evaluation context
     */
    public FeedToReceiver(Feed out, XPathContext context) {
        super(out, context);
    }



    /**
     * Get the pipeline configuration being used by this feed
     *
     * @return the pipeline configuration
     */
    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return getResult().getPipelineConfiguration();
    }



    /**
     * Get the receiver for the contents of the matched node
     *
     * @return the receiver
     */
    @Override
    public SequenceReceiver getReceiver() {
        return innerReceiver;
    }

    /**
     * Set the receiver for output from the enclosing instruction
     *
     * @param out the receiver
     */
    public void setReceiver(SequenceReceiver out) {
        // This changes only the target of processItem(); getReceiver() and
        // startSelectedParentNode() keep returning the wrapper made in open().
        this.receiver = out;
    }


    /**
     * Open the feed
     *
     * @param terminator used for controlling premature endOfInput in xsl:iterate
     * @throws net.sf.saxon.trans.XPathException
     */

    @Override
    public void open(Terminator terminator) throws XPathException {
        getResult().open(terminator);
        receiver = getResult().getReceiver();
        // The wrapper stops nested content from opening or closing the downstream receiver; that
        // receiver is closed only through close() on the result feed.
        innerReceiver = new NoOpenCloseReceiver(receiver);
    }

    /**
     * Receive notification of the start of a selected parent node
     *
     * @param node the selected node
     * @param locationId       the location of the expression in the stylesheet
     * @return the receiver to which the events will be sent
     * @throws net.sf.saxon.trans.XPathException
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Every selected node shares one receiver, so there is nothing to finish in
        // endSelectedParentNode().
        return innerReceiver;
    }

    /**
     * Notify the end of the event against this parent node
     * @param locationId
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
    }

    /**
     * Receive notification of a stand-alone item selected by the controlling pattern.
     *
     * @param item the selected item
     */
    @Override
    public void processItem(Item<?> item) throws XPathException {
        // Items go to the unwrapped receiver, not through the open/close-suppressing wrapper.
        receiver.append(item);
    }

    /**
     * Close the feed
     */
    @Override
    public void close() throws XPathException {
        getResult().close();
    }

    /**
     * ProxyReceiver whose open and close methods are no-ops
     */

    private static class NoOpenCloseReceiver extends ProxyReceiver {

        public NoOpenCloseReceiver(Receiver nextReceiver) {
            super(nextReceiver);
        }

        /**
         * Do nothing in open()
         *
         * @throws XPathException
         */
        @Override
        public void open() throws XPathException {
        }

        /**
         * Do nothing in close()
         *
         * @throws XPathException
         */
        @Override
        public void close() throws XPathException {
        }
    }
}
