package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.StringValue;

/**
 * A feed designed to accept fleeting elements as input and return their string value as
 * output.
 */
public class StringValueFeed extends AbsorptionFeed {

    /**
     * Constructor
     *
     * @param result     the feed that is to receive the string values constructed
     * @param context    dynamic context for evaluation
     */
    public StringValueFeed(Feed result, XPathContext context) {
        super(result, context);
    }

    /**
     * Make a PendingItem object (which records the pending value until the content
     * of the node is available)
     *
     * @param sequenceNr sequence number of the owner
     * @param node       the fleeting parentNode object
     */
    @Override
    protected PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) {
        // The sequence number is the count of values waiting to be output, not the sequenceNr
        // supplied, so results are numbered by their output position.
        return new PendingStringValue(valuesReadyToBeOutput.size(), node);
    }

    /**
     * Convert a grounded item (as supplied in close-parent-node) to a sequence to be delivered as the outcome
     * of the pending item: this is the string value of the item.
     *
     * @param item the item returned by the fleeting parentNode after close-parent-node has been called
     *             on its state listener
     * @return the sequence to be returned as the outcome
     * @throws net.sf.saxon.trans.XPathException if a computed type error is detected
     */
    @Override
    protected Sequence<?> processGroundedItem(Item item) throws XPathException {
        // Grounded items are converted straight to their string value, with no atomization.
        return StringValue.makeStringValue(item.getStringValueCS());
    }

    /**
     * Close the feed: closes the result unless a failure has occurred
     */

    @Override
    public void close() throws XPathException {
        // After a failure the result is left open instead of being closed.
        if (!hasFailed()) {
            getResult().close();
        }
    }

    /**
     * Holds the text of one node until its end tag arrives.
     */
    private class PendingStringValue extends PendingItem {

        public FastStringBuffer buffer;
        public FleetingParentNode node;

        /**
         * Constructor
         *
         * @param sequence the sequence number of the node node for which this is the future string value
         * @param node     the node for which the string value is awaited (represented by a FleetingParentNode)
         */

        public PendingStringValue(int sequence, FleetingParentNode node) {
            super(sequence);
            this.buffer = new FastStringBuffer(100);
            this.node = node;
        }

        /**
         * Get a Receiver to receive the value of the item whose construction is pending. Here this is
         * a gatherer that accumulates the text content.
         *
         * @return the Receiver uniquely associated with this current piece of pending work.
         */

        @Override
        public Receiver getGatherer() {
            return new StringValueGatherer(buffer);
        }

        /**
         * Deliver the sequence item(s) that are the result of evaluating the expression.
         *
         * @return a sequence representing the evaluated captured pending output.
         */

        @Override
        public Sequence deliver() throws XPathException {
            // The string value is all the character data gathered; a node with no text gives a
            // zero-length string.
            return StringValue.makeStringValue(buffer);
        }

        /**
         * Roll back this item to its state when first created
         */
        @Override
        public void rollback() {
            // Clears the gathered text so that the content can be gathered again.
            buffer.setLength(0);
        }

    }

}
