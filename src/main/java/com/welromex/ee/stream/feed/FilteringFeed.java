package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Filter a feed of items to match those that satisfy some conditions
 */
public class FilteringFeed extends ItemFeed {

    /**
     * Decides, for each item in turn, whether it is passed on, skipped, or ends the filtered
     * sequence.
     */
    private Filter filter;
    /**
     * One-based count of every item tested, whether parent node or plain item. It is reset by
     * open() and passed to the filter as the item's position in the unfiltered sequence.
     */
    private int position;
    /**
     * One entry per selected parent node still open, so endSelectedParentNode knows whether
     * downstream saw the matching start.
     */
    private Stack<Boolean> matchStack = new Stack<Boolean>();
    /**
     * Once set, every later event, including close(), is ignored, so downstream is closed exactly
     * once.
     */
    private boolean terminated;

    /**
     * Create a feed acting as a filter for items of a stream
     *
     * @param nextFeed the feed receiving "matching" items
     * @param context the dynamic evaluation context
     * @param filter the function or expression that determines whether to select items to pass on the filtered feed
     */

    public FilteringFeed(Feed nextFeed, XPathContext context, Filter filter) {
        super(nextFeed, context);
        this.filter = filter;
    }

    /**
     * Set up the next phase of the computation
     *
     * @param terminator the terminator passed to the downstream feed; or null indicating that there can be
     *                   no early termination
     * @throws XPathException if the downstream pipeline fails to start
     */
    public void open(Terminator terminator) throws XPathException {
        // The terminator is only passed downstream here. The early-termination code below uses
        // whatever getTerminator() returns, which is set through setTerminator.
        getResult().open(terminator);
        position = 0;
        terminated = false;
    }

    /**
     * Start the selected parent node.
     *
     * @param node     a node in the context document
     * @param locationId the location of the instruction
     * @return a receiver for receiving the node's children
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (!terminated) {
            int match = filter.matches(node, ++position);
            // Push for every tested parent, including skipped ones, so each later end event pops
            // its own entry.
            matchStack.push(match == Filter.MATCHES ? true : false);
            if (match == Filter.MATCHES) {
                return getResult().startSelectedParentNode(node, locationId);
            } else if (match == Filter.DONE && getTerminator() != null) {
                // DONE without a terminator acts like SKIP, and later items are still tested. With
                // one, downstream is closed before the producer is told to stop.
                getResult().close();
                terminated = true;
                getTerminator().terminate();
            }
        }
        // Null means the children of a skipped node are not delivered.
        return null;
    }

    /**
     * End the selected parent node.
     */

    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (!terminated) {
            if (matchStack.pop()) {
                getResult().endSelectedParentNode(locationId);
            }
        }
    }

    /**
     * Process an item that is not a selected parent node.
     *
     * @param item this must be an item that is not a parent node (for example, an atomic value or an element node with
     * no children)
     * @throws XPathException if this item is statically represented but has a dynamic error
     */
    public void processItem(Item<?> item) throws XPathException {
        // Errors from the filter go through dynamicError, so an enclosing try/catch can absorb
        // them. After that, the feed ignores further items.
        if (!terminated && !hasFailed()) {
            try {
                int match = filter.matches(item, ++position);
                if (match == Filter.MATCHES) {
                    getResult().processItem(item);
                } else if (match == Filter.DONE && getTerminator() != null) {
                    getResult().close();
                    terminated = true;
                    getTerminator().terminate();
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
    }

    /**
     * Close the feed
     *
     * @throws XPathException if a dynamic error occurs
     */
    public void close() throws XPathException {
        if (!terminated && !hasFailed()) {
            getResult().close();
        }
    }

    public SequenceReceiver getReceiver() {
        Receiver next = getResult().getReceiver();
        // Items appended through this receiver are counted and filtered like pushed items. All
        // other events go straight to the downstream receiver.
        return new ProxyReceiver(next) {
            @Override
            public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
                FilteringFeed.this.processItem(item);
            }

        };
    }

    /**
     * Filters return one of the three constants below. Any other value is treated like SKIP.
     */
    public static interface Filter {

        int SKIP = 0;
        int MATCHES = 1;
        int DONE = 2;

        /**
         * Determine whether an item is to be included in the filtered sequence or not
         *
         * @param item     the item being tested
         * @param position the sequence number of the item in the unfiltered sequence
         * @return 0 (SKIP) if the node should not be written to the filtered stream; 1 (MATCHES) if it should; 2 (DONE) if
         * the node should not be written to the filtered stream and no more nodes will match
         * @throws XPathException if a dynamic error occurs
         */
         int matches(Item item, int position) throws XPathException;
    }

    /**
     * A filter that passes all items downstream
     */

    public static class TransparentFilter implements Filter {
        public int matches(Item item, int position) throws XPathException {
            return Filter.MATCHES;
        }
    }

    /**
     * A filter that rejects all items, terminating the stream immediately
     */

    public static class OpaqueFilter implements Filter {
        /**
         * With no terminator, every item is skipped but the stream still runs to the end.
         */
        public int matches(Item item, int position) throws XPathException {
            return Filter.DONE;
        }
    }
}
