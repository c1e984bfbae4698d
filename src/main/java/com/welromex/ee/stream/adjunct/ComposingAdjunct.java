package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streamability logic for an expression which it itself motionless, but which carries out
 * an action on a selected sub-tree of its input
 */

public abstract class ComposingAdjunct extends StreamingAdjunct {

    /**
     * Make a feed that applies the composing action on each selected node.
     *
     * @param watchManager the classification of the subexpression being analysed
     * @param out          the feed to which the transformed items will be written
     * @param context      the run-time evaluation context
     * @return a Feed implementing the composing action
     */

    public abstract Feed makeComposingAction(WatchManager watchManager, Feed out, XPathContext context);

    /**
     * Get a WatchMaker for the parent expression. This is part of the implementation of the
     * Factory design pattern: a factory to create a factory.
     *
     * @return a WatchMaker for an expression that selects a subset of the node itself, or null
     * if none can be constructed
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        // If there is no consuming operand, or it has no child expression, nothing can be watched
        // and no WatchMaker is produced.
        Operand consumingChild = Streamability.getConsumingOperand(getExpression());
        Expression select = consumingChild == null ? null : consumingChild.getChildExpression();
        if (select == null) {
            return null;
        }

        // This is the preferred route. If the selection converts to a streaming pattern, a Trigger
        // runs the composing action on each matching node.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) {
                    PipelineConfiguration pipe = watchManager.getPipelineConfiguration();
                    // Each makeWatch call builds a fresh action feed, so watches from this
                    // WatchMaker share no state.
                    final Feed action = makeComposingAction(watchManager, out, context);
                    Trigger watch = new Trigger(selection, action, context);
                    watch.setPipelineConfiguration(pipe);
                    return watch;
                }
            };
        }
        // This is the fallback. An incremental selection whose adjunct is a TransmissionAdjunct
        // builds the flow itself, with the composing action as its output.
        if (Streamability.getPosture(select).isIncremental()) {
            final StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
            if (adjunct instanceof TransmissionAdjunct) {
                return new WatchMaker() {
                    @Override
                    public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                        final Feed action = makeComposingAction(watchManager, out, context);
                        return ((TransmissionAdjunct) adjunct).makeTransmissionFlow(watchManager, select, action, context);
                    }
                };

            }
        }
        // Null here means that neither a pattern nor a transmission flow could be built.
        return null;
    }

}
