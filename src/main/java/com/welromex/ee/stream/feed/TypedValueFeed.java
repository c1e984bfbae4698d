package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * A Feed designed to accept elements as input and return their typed value as a sequence of atomic values,
 * or attributes as input with the same behavior.
 */
public class TypedValueFeed extends AbsorptionFeed {

    /**
     * Constructor
     *
     * @param result  the feed that is to receive the atomic values constructed
     * @param context dynamic context for evaluation
     */
    public TypedValueFeed(Feed result, XPathContext context) {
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
        return new PendingTypedValue(sequenceNr, node);
    }

    /**
     * Convert a grounded item (as supplied in close-parent-node) to a sequence to be delivered as the outcome
     * of the pending item. Atomic values are returned unchanged; nodes and arrays are atomized.
     *
     * @param item the item returned by the fleeting parentNode after close-parent-node has been called
     *             on its state listener
     * @return the sequence to be returned as the outcome
     * @throws net.sf.saxon.trans.XPathException if a computed type error is detected
     */
    @Override
    protected Sequence<?> processGroundedItem(final Item item) throws XPathException {
        // Atomic values are passed through unchanged.
        if (item instanceof AtomicValue) {
            return item;
        } else if (item instanceof NodeInfo) {
            return item.atomize();
        } else if (item instanceof ArrayItem) {
            // Arrays are atomized as well as nodes, unlike in SimpleContentFeed.
            return item.atomize();
        } else {
            // The error is reported through dynamicError and null is returned, so callers must
            // handle a null outcome.
            dynamicError(new XPathException("Cannot atomize item of type " + Type.displayTypeName(item), "FOTY0013"));
            return null;
        }
    }

    // ========================================================

    /**
     * Helper class to hold information about a result whose construction will be completed only
     * after the close tag of the parentNode that originally triggered its construction
     */

    private static class PendingTypedValue extends PendingItem {

        public FastStringBuffer buffer;
        public FleetingParentNode node;

        /**
         * Constructor
         *
         * @param sequence the sequence number of the node node for which this is the future atomic value
         * @param node     the node for which the atomic value is awaited (represented by a FleetingParentNode)
         */

        public PendingTypedValue(int sequence, FleetingParentNode node) {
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
        public Sequence<?> deliver() throws XPathException {
            // The gathered text becomes the node's string value, so atomize() derives the typed
            // value from the complete content.
            node.setStringValue(buffer);
            return node.atomize();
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
