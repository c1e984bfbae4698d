package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.z.IntHashMap;

/**
 * An extension to DocumentSorter (document-order sort) to create a streaming implementation
 */
public class DocumentSorterAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Only a crawling, consuming base needs sorting; it is streamable only when it can act as a
     * motionless pattern that a watch matches in document order. Motionless, grounded, climbing
     * and striding bases, and crawling bases that are not consuming, are returned unchanged. Any
     * other base needs a real sort and is reported as roaming and free-ranging.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {

        DocumentSorter exp = (DocumentSorter) getExpression();
        Expression base = exp.getBaseExpression();
        PostureAndSweep ps = Streamability.getStreamability(base, contextInfo, reasons);
        if (ps.getSweep() == Sweep.CONSUMING && ps.getPosture() == Posture.CRAWLING) {

            // This is a scanning expression, implemented using a watch with a pattern, provided that
            // the pattern is motionless

            Pattern p = toStreamingPattern(getConfiguration());
            if (p == null) {
                if (reasons != null) {
                    reasons.add(needsSorting());
                    reasons.add("The expression "  + base + " cannot be used as a scanning expression, because it is not valid as a pattern");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            if (p.isMotionless()) {
                // The pattern is recorded on the base so that getWatchMaker can later see that
                // this base was accepted as a scanning expression.
                base.setExtraProperty("scanningPattern", p);
                return ps;
            } else {
                if (reasons != null) {
                    reasons.add(needsSorting());
                    reasons.add("The expression "  + exp.getBaseExpression() + " cannot be used as a scanning expression, because as a pattern, it is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        } else if (ps.getSweep() == Sweep.MOTIONLESS ||
                ps.getPosture() == Posture.GROUNDED ||
                ps.getPosture() == Posture.CLIMBING ||
                ps.getPosture() == Posture.STRIDING ||
                ps.getPosture() == Posture.CRAWLING) {
            // There is no requirement to sort the nodes into document order
            return ps;
        } else {
            if (reasons != null) {
                reasons.add("Expression " + exp.getBaseExpression().toShortString() +
                        " requires sorting nodes into document order");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    /**
     * Get error message to indicate that sorting is needed
     * @return the error message
     */

    private String needsSorting() {
        // Gives the same text as the message built in the final branch of computeStreamability.
        return "Expression " + ((DocumentSorter)getExpression()).getBaseExpression().toShortString() +
                " requires sorting nodes into document order";
    }

    /**
     * Get a pattern that selects the same nodes as this expression.
     *
     * @param config the Saxon configuration
     * @return a pattern, or null if none can be constructed
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return Streamability.toStreamingPattern(
                ((DocumentSorter) getExpression()).getBaseExpression(), config);
    }

    /**
     * Get a WatchMaker for the base expression, if it has been marked as a scanning expression
     *
     * @param forGrouping ignored
     * @throws XPathException if watchMaker creation fails
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Expression base = ((DocumentSorter) getExpression()).getBaseExpression();
        // The property is set only by computeStreamability, so a null here means the base was
        // never accepted as a scanning expression and no watch is made.
        Object p = base.getExtraProperty("scanningPattern");
        if (p != null) {
            return StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), base).getWatchMaker(false);
        }
        return null;
    }

    /**
     * Create a Feed that delivers the nodes in a streamable order
     *
     * @throws XPathException if any failure occurs
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // A striding base can mix fleeting and grounded nodes, so it gets the sorter that holds
        // back grounded nodes. Any other base gets the ancestor-arranging feed.
        if(Streamability.getPosture(((DocumentSorter) getExpression()).getBaseExpression()) == Posture.STRIDING)
            return new MixedPostureSorter(out, context);
        return new AncestorArrangingFeed(out, context);
    }

    /**
     * Get a feed maker for a given operand of this expression
     */
    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // only handle sorting of the base-expression
        return arg == 0 ? this : super.getFeedMaker(arg);
    }

    /** A Feed to arrange ancestor nodes in a streamable way.*/
    private static class AncestorArrangingFeed extends ItemFeed {

        /** A map from Integer (depth-in-tree) to the most recently output node with that depth.
         *  If there is no entry, no node with that depth has yet been output.*/
        public IntHashMap<NodeInfo> mostRecentAtDepth = new IntHashMap<NodeInfo>();

        /** A stack of buffered nodes, each an ancestor-or-self of the node below it.*/
        public Stack<NodeInfo> stack = new Stack<NodeInfo>();

        /** Create a AncestorArrangingFeed */
        public AncestorArrangingFeed(Feed out, XPathContext context) {
            super(out, context);
        }

        /**
         * Process a selected node
         *
         * @param item the selected node
         * @throws XPathException if processing fails
         */
        @Override
        public void processItem(Item<?> item) throws XPathException {
            // The cast assumes the base delivers only nodes.
            NodeInfo node = (NodeInfo)item;

            // If there's nothing on the stack currently, or the node is not an ancestor-or-self
            // of the top of the stack, then flush the stack and put node on top

            if (stack.isEmpty() || !Navigator.isAncestorOrSelf(node, stack.peek())) {
                flush();
                // A fresh stack replaces the flushed one, which is already empty at this point.
                stack = new Stack<>();
                stack.push(node);
            } else {
                // Put it on the stack.
                stack.push(node);
            }
        }

        @Override
        public void close() throws XPathException {
            // The last buffered chain has to be written out before the downstream feed is closed.
            flush();
            super.close();
        }

        /**
         * Flush out the stack, skipping any node that was the last one written at its depth.
         */
        private void flush() throws XPathException {
            Feed out = getResult();
            // Popping goes from the outermost ancestor to the innermost node, so ancestors come
            // out before their descendants. For a chain pushed as c, b, a, where a is the root,
            // the output is a, b, c.
            while (!stack.isEmpty()) {
                NodeInfo n = stack.pop();
                int depth = depthOfNode(n);
                NodeInfo prev = mostRecentAtDepth.get(depth);
                // This is a same-node test. A node is skipped only when it was the last one
                // written at its depth, which stops an ancestor that is selected again from being
                // written twice.
                if (prev == null || !prev.equals(n)) {
                    // write it
                    out.processItem(n);
                    mostRecentAtDepth.put(depth, n);
                }
            }
        }

        /**
         * This counts the parent steps up to the root, so the root has depth 0 and its child has
         * depth 1. The cost grows with the depth of each node that is flushed.
         */
        private int depthOfNode(NodeInfo n) {
            NodeInfo m = n;
            int depth = 0;
            while ((m = m.getParent()) != null)
                ++depth;
            return depth;
        }
    }

    /**
     * A Feed to arrange nodes in a streamable way. PREREQUISITE: the nodes are either Fleeting or Grounded
     */
    private static class MixedPostureSorter extends ItemFeed {
        /**
         * A list of grounded items from a mixed-posture node sequence being sorted
         */
        public List<Item<?>> groundedItems = new ArrayList<>();

        /**
         * Create a MixedPostureSorter
         *
         * @param out the nodeProcessor to deliver the nodes to
         */
        public MixedPostureSorter(Feed out, XPathContext context) {
            super(out, context);
        }

        /**
         * Start of a selected node.
         *
         * @param node the selected node
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            Feed out = getResult();
            return out.startSelectedParentNode(node, locationId);
        }

        /**
         * Process a selected node. The node may be fleeting or grounded.
         *
         * @param item the selected node
         */
        @Override
        public void processItem(Item<?> item) throws XPathException {
            // Fleeting nodes must pass on straight away, while the stream is still positioned on
            // them. Grounded nodes can be held until the end of the stream.
            if (item instanceof FleetingNode) {
                getResult().processItem(item);
            } else {
                groundedItems.add(item);
            }
        }

        /**
         * End of a selected node.
         *
         * @throws XPathException if processing fails
         */
        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResult().endSelectedParentNode(locationId);
        }

        /**
         * At end-of-stream, deliver the retained grounded nodes in document order.
         */
        @Override
        public void close() throws XPathException {
            SequenceIterator<Item<?>> grounded = new ListIterator<>(groundedItems);
            // Only the held grounded items are sorted, and they are delivered after every fleeting
            // node. A sequence with no grounded items sends nothing extra.
            SequenceIterator<NodeInfo> sorted = new DocumentOrderIterator(grounded, GlobalOrderComparer.getInstance());
            sorted.forEachOrFail(it -> getResult().processItem(it));
            super.close();
        }
    }


}
