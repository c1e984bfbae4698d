package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

/**
 * A Feed designed to accept input parentNode nodes and write their atomized values to output. Zero-length
 * text nodes contribute nothing to the output.
 */
public class SimpleContentFeed extends AbsorptionFeed {

    /**
     * Constructor
     *
     * @param result the next feed in the pipeline, which is to receive the atomic values output by this feed
     */
    public SimpleContentFeed(Feed result) {
        // The context is null, so nothing in this feed may rely on getContext().
        super(result, null);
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
        return new PendingContent(sequenceNr, node);
    }

    /**
     * Convert a grounded item (as supplied in close-parent-node) to a sequence to be delivered as the outcome
     * of the pending item
     *
     * @param item the item returned by the fleeting parentNode after close-parent-node has been called
     *             on its state listener
     * @return the sequence to be returned as the outcome
     * @throws XPathException if a computed type error is detected
     */
    @Override
    protected Sequence<?> processGroundedItem(Item item) throws XPathException {
        // Text nodes are checked first so that an empty text node contributes nothing instead of
        // atomizing to a zero-length string.
        if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.TEXT) {
            // a zero-length text node yields an empty sequence
            CharSequence cs = item.getStringValueCS();
            if (cs.length() == 0) {
                return EmptySequence.getInstance();
            }
            return item.atomize();
        } else if (item instanceof AtomicValue) {
            // Atomic values are already atomized and are passed through.
            return item;
        } else if (item instanceof NodeInfo) {
            return item.atomize();
        } else {
            // Any other item, such as a function item, cannot be atomized, so a type error
            // FOTY0013 is raised at the expression's location.
            XPathException xe = new XPathException("Cannot atomize item of type " + Type.displayTypeName(item), "FOTY0013", getExpression().getLocation());
            xe.setIsTypeError(true);
            throw xe;
        }
    }

    /**
     * Helper class to hold information about a result whose construction will be completed only
     * after the close tag of the parentNode that originally triggered its construction
     */

    private static class PendingContent extends PendingItem {
        /**
         * Accumulates the node's text as it streams; it becomes the string value once the end tag
         * is seen.
         */
        public FastStringBuffer buffer;
        public FleetingParentNode node;

        public PendingContent(int sequence, FleetingParentNode node) {
            super(sequence);
            buffer = new FastStringBuffer(100);
            this.node = node;

        }

        /**
         * Get a Receiver to receive the content of the item
         *
         * @return the Receiver
         */
        @Override
        public Receiver getGatherer() {
            return new StringValueGatherer(buffer);
        }

        /**
         * Construct the value that is to be the result
         *
         * @return the constructed value
         * @throws XPathException if evaluation fails
         */
        @Override
        public Sequence<?> deliver() throws XPathException {
            // The node is assumed to be either an element or a document; any other kind fails the
            // cast below.
            if (node instanceof FleetingElementNode) {
                FleetingElementNode element = (FleetingElementNode) node;
                // The buffer is handed over as the string value, so atomize() sees the complete
                // content.
                element.setStringValue(buffer);
                return element.atomize();
            } else {
                FleetingDocumentNode document = (FleetingDocumentNode) node;
                document.setStringValue(buffer);
                return document.atomize();
            }
        }

        /**
         * Reset this object to its state when first constructed
         */
        @Override
        public void rollback() {
            // Discards gathered text so that the content can be gathered again from the start.
            buffer.setLength(0);
        }

    }

}
