package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.List;

import net.sf.saxon.event.BuilderMonitor;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SnapshotFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * A Feed for processing the fn:snapshot() function in a streaming context
 */
public class SnapshotFeed extends AbsorptionFeed {

    /**
     * Kept so that the copier used for matched subtrees can register with the same streaming
     * machinery.
     */
    private WatchManager watchManager;

    /**
     * Construct a Trigger that will perform standard snapshot processing on
     * every element matched by a given pattern
     *
     * @param result      the Feed to which the output of this Action is to be fed
     * @param selection   a pattern that selects the elements to be snapshotted
     * @param watchManager the WatchManager object that handles streaming
     * @param context     dynamic context for the operation
     * @return the Trigger object responsible for doing the snapshotting
     */

    public static Trigger getWatch(Feed result,
                                   Pattern selection,
                                   WatchManager watchManager,
                                   XPathContext context) {
        // Each call creates a new feed and trigger, so one snapshot pipeline is set up per
        // selection pattern.
        SnapshotFeed action = new SnapshotFeed(watchManager, result, context);
        Trigger watch = new Trigger(selection, action, context);
        // The trigger has to share the watch manager's pipeline configuration for the events it
        // forwards.
        watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
        return watch;
    }

    /**
     * Create a feed for a fn:snapshot operation
     *
     * @param watchManager the WatchManager associated with this object
     * @param result      the Feed to receive the results
     * @param context     the dynamic context for this Feed
     */

    public SnapshotFeed(WatchManager watchManager, Feed result, XPathContext context) {
        super(result, context);
        this.watchManager = watchManager;
    }


    /**
     * Create a PendingItem which defines how the output of the snapshotted element is handled
     */

    @Override
    protected PendingItem makePendingItem(int sequence, FleetingParentNode event) throws XPathException {
        // Building the pending item starts the snapshot tree immediately, so errors while copying
        // ancestors are raised at start tag time.
        return new PendingSnapshotAction(sequence, event);
    }

    /**
     * Process an item returned by calling closeStateListener() on the feed processing the contents of the matched
     * element, returning its snapshot.
     */

    @Override
    protected Sequence<?> processGroundedItem(Item item) {
        // Items that are already grounded need no streaming copy and are snapshotted directly.
        return SnapshotFn.snapshotSingle(item);
    }

    // ========================================================

    /**
     * The PendingSnapshotAction object contains the information about fn:snapshot output that needs to be
     * retained until the subtree on which it appears is fully constructed. This information includes the
     * tree under construction and the list of ancestors of the snapshotted node.
     */

    private class PendingSnapshotAction extends PendingItem {

        public int sequence;
        public BuilderMonitor monitor;
        public List<NodeInfo> ancestorList;

        /**
         * Create a PendingSnapshotAction object
         * @param sequence the sequence number of the owning FleetingParentNode
         * @param node the parentNode node from which this snapshot is to be taken (represented by a FleetingParentNode)
         * @throws XPathException if an error occurs in copying the ancestors
         */

        public PendingSnapshotAction(int sequence, FleetingParentNode node) throws XPathException {
            super(sequence);
            this.sequence = sequence;
            // The ancestors are captured at the start tag, while the fleeting node can still
            // report them.
            ancestorList = SnapshotFn.makeAncestorList(node);
            // The ancestor elements are opened in a new tree so that the snapshot keeps its
            // ancestors.
            monitor = SnapshotFn.openAncestors(node, ancestorList, SnapshotFeed.this.getContext());
            // The next node written is marked, so that deliver can return that node rather than
            // the tree root.
            monitor.markNextNode(node.getNodeKind());
        }

        /**
         * Get a Receiver to receive the value of the item whose construction is pending. For the fn:snapshot()
         * function this involves writing a copy of the selected node to the TinyTree under construction.
         *
         * @return the Receiver uniquely associated with this current piece of pending work.
         */

        @Override
        public Receiver getGatherer() throws XPathException {
            // Assumes that the monitor's next receiver is a TinyBuilder.
            TinyBuilder builder = ((TinyBuilder) monitor.getNextReceiver());
            // The subtree content is copied into the tree that already holds the opened ancestors.
            return new CopyOfFeed.AccumulatorCopier(SnapshotFeed.this.watchManager, monitor, builder);
        }

        /**
         * Deliver the sequence item(s) that are the result of evaluating the expression: the ancestors
         * are closed and the marked node is returned.
         *
         * @return a sequence representing the evaluated captured pending output.
         */

        @Override
        public Sequence<?> deliver() throws XPathException {
            // The ancestors have to be closed before the marked node is fetched, so that its tree
            // is complete.
            SnapshotFn.closeAncestors(ancestorList, monitor);
            // Returns the copy of the matched node, not its outermost ancestor.
            return monitor.getMarkedNode();
        }

        /**
         * Roll back this item to its state when first created
         */
        @Override
        public void rollback() {
            // no action required
        }

    }

}
