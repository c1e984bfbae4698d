/*
 * Handles streaming of xsl:fork, whose branches all read the same input and whose outputs appear
 * in branch order. computeStreamability allows at most one branch that returns streamed nodes and
 * rejects any roaming or free-ranging branch. getWatchMaker inverts each consuming branch once,
 * caches the inversions, and makes a watch on the anchor that owns a ForkFeed. When the ForkFeed
 * opens, it gives every branch an EventBuffer, registers watches for consuming branches and runs
 * the other branches at once. When it closes without a failure, it replays all the buffers to the
 * result.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.EventBuffer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Fork;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.trans.XPathException;

/**
 * A wrapper for the Fork instruction to manage its streaming
 */
public class ForkAdjunct extends StreamingAdjunct {

    /**
     * One entry per branch in operand order, null for a non-consuming branch. The array is built
     * on the first getWatchMaker call and reused afterwards, so the forGrouping value of that
     * first call applies to every later call.
     */
    private Inversion[] actionInversions = null;

    public ForkAdjunct() {}

    /**
     * Determine whether this expression is streamable and if not, explain why.
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Fork exp = (Fork) getExpression();
        // An empty fork reads nothing and produces nothing.
        if (exp.getSize() == 0) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        PostureAndSweep eccentric = null;
        for (Operand o : exp.operands()) {
            PostureAndSweep ps = Streamability.getStreamability(o.getChildExpression(), contextInfo, reasons);
            // A single roaming or free-ranging branch makes the whole fork unstreamable.
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // True for a branch that is neither grounded nor motionless, such as one that consumes
            // the input and returns streamed nodes; its posture and sweep become the fork's
            // result.
            if (!(ps.getPosture() == Posture.GROUNDED || ps.getSweep() == Sweep.MOTIONLESS)) {
                if (eccentric != null) {
                    if (reasons != null) {
                        reasons.add("At most one branch of the xsl:fork may return streamed nodes");
                    }
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
                eccentric = ps;
            } else if (ps.getPosture() != Posture.GROUNDED) {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        if (eccentric != null) {
            return eccentric;
        } else {
            // With no such branch, for example with two grounded consuming branches, the fork is
            // grounded and consuming.
            return new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
        }
    }

    /**
     * Get a WatchMaker object that can be used to make watches on this expression.
     * Return null if the expression can't be watched.
     *
     * @param forGrouping indicates whether the expression is going to be used for partitioning
     * @return a WatchMaker (or null if the expression is not watchable)
     */
    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {

        final Fork fork = (Fork) getExpression();

        if (actionInversions == null) {
            actionInversions = new Inversion[fork.getSize()];
            int i = 0;
            for (Operand o : fork.operands()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    // Index i must stay aligned with the writers built in ForkFeed.open, which
                    // reads actionInversions[i] for the same operand.
                    actionInversions[i] = Inversion.invertExpression(o.getChildExpression(), forGrouping);
                } else {
                    actionInversions[i] = null;
                }
                i++;
            }
        }

        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context)
                    throws XPathException {
                // One ForkFeed is made per watch. It takes no items itself, because its branches
                // read the input through the watches it registers.
                return new Trigger(AnchorPattern.getInstance(), new ForkFeed(getExpression(), out, context, watchManager), context);
            }
        };
    }

    private class ForkFeed extends ItemFeed {

        WatchManager watchManager;
        /**
         * One buffer per branch in operand order, so branches that finish at different times can
         * still be emitted in order.
         */
        EventBuffer[] writers;

        public ForkFeed(Expression exp, Feed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            Fork fork = (Fork) getExpression();
            writers = new EventBuffer[fork.getSize()];
            int i = 0;
            for (Operand o : fork.operands()) {
                EventBuffer writer = new EventBuffer(getPipelineConfiguration());
                writers[i] = writer;
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    // Failures reported to the buffer feed are passed on to this ForkFeed, which
                    // then skips the replay in close.
                    ItemFeed feed = new FeedToEventBuffer(writer, this, getContext());
                    if (Streamability.getPosture(o.getChildExpression()) != Posture.GROUNDED) {
                        // A branch with a non-grounded posture delivers streamed nodes, which pass
                        // through a CopyOfFeed before they reach the buffer.
                        feed = new CopyOfFeed(watchManager, feed, getContext());
                    }
                    // Each consuming branch relies on the inversion that getWatchMaker stored for
                    // it, since every consuming operand is given one there.
                    watchManager.addWatch(actionInversions[i].getWatch(watchManager, feed, getContext()), true);
                } else {
                    // Non-consuming branches run immediately with their output sent into the
                    // buffer, and then the previous receiver is restored.
                    Receiver saved = getContext().getReceiver();
                    getContext().setReceiver(writer);
                    o.getChildExpression().process(getContext());
                    getContext().setReceiver(saved);
                }
                i++;
            }
        }

        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return null;
        }

        public void processItem(Item<?> item) throws XPathException {
            // Items are never passed to this feed directly; its branches receive input through
            // their own watches.
            throw new UnsupportedOperationException();
        }

        public void endSelectedParentNode(Location locationId) throws XPathException {
        }

        public void close() throws XPathException {
            // After a failure, nothing is replayed and the result feed is not closed.
            if (!hasFailed()) {
                // Copy all the event buffers to the output in the correct order
                Feed out = getResult();
                for (EventBuffer writer : writers) {
                    writer.replay(out.getReceiver());
                }
                out.close();
            }
            // Dropping the buffers releases the events once they have been written.
            writers = null;
        }
    }

    /**
     * Feed that appends items to an EventBuffer, passing failure notifications on to another feed
     */

    public static final class FeedToEventBuffer extends ItemFeed {

        EventBuffer buffer;
        Feed notifyOnFailure;

        public FeedToEventBuffer(EventBuffer buffer, Feed notifyOnFailure, XPathContext context) {
            super(notifyOnFailure, context);
            this.buffer = buffer;
            this.notifyOnFailure = notifyOnFailure;
        }

        public Receiver getReceiver() {
            return buffer;
        }

        public void open(Terminator terminator) {}

        public void processItem(Item<?> item) throws XPathException {
            // Items that arrive after a failure are dropped.
            if (!hasFailed()) {
                buffer.append(item);
            }
        }

        public void close() throws XPathException {
            // The buffer is closed only when no failure has been recorded.
            if (!hasFailed()) {
                buffer.close();
            }
        }

        public EventBuffer getEventBuffer() {
            return buffer;
        }

        /**
         * Failure is passed on only when notifyOnFailure is an ItemFeed; for a ForkFeed, this
         * stops the final replay.
         */
        public void setHasFailed() {
            if (notifyOnFailure instanceof ItemFeed) {
                ((ItemFeed) notifyOnFailure).setHasFailed();
            }
        }
    }

}
