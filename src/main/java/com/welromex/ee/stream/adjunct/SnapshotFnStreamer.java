package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class SnapshotFnStreamer extends ComposingAdjunct implements FeedMaker {

    public SnapshotFnStreamer() {
    }

    /**
     * Get the Feed instance that represents the expression.
     *
     * @param watchManager The watchManager manages and co-ordinates the execution of all the Watch objects
     *                     that monitor the streamed input document
     * @param out          the Outputter (Feed) on which the select items are to be pushed
     * @param context      The context for evaluation
     * @return a SnapshotFeed representing the function
     */
    @Override
    public Feed makeComposingAction(WatchManager watchManager, Feed out, XPathContext context)
            {
        // The composing action and the item feed both use SnapshotFeed, so every path produces the
        // same snapshot output.
        return new SnapshotFeed(watchManager, out, context);
    }

    /**
     * Make a watch maker for the expression represented by this adjunct. This
     * will be the case if the construct is streamable and online.
     *
     * @return a WatchMaker representing the function. If the function cannot be
     * represented by a Watch (for example, if it is not streamable) return null.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) {
        final Expression select = ((SystemFunctionCall) getExpression()).getArg(0);
        // The first argument of the system function selects the nodes to snapshot. If no streaming
        // pattern exists for it, null is returned.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection == null) {
            return null;
        }
        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) {
                // A new SnapshotFeed is created for each watch, so state is never shared between
                // triggers.
                Feed actor = new SnapshotFeed(watchManager, out, context);
                return new Trigger(selection, actor, context);
            }
        };
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new SnapshotFeed(watchManager, out, context);
    }
}
