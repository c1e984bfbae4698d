package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.TypedValueFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;

public class SingletonAtomizerAdjunct extends StreamingAdjunct {
    /**
     * Make a watch maker for the expression represented by this adjunct. This
     * will be the case if the construct is streamable and online.
     *
     * @return a WatchMaker representing the function. If the function cannot be
     * represented by a Watch (for example, if it is not streamable) return null.
     */
    @Override
    public WatchMaker getWatchMaker(final boolean forGrouping) {
        // The atomizer's base expression is what the stream selects. The typed value of each
        // matched node is then produced by TypedValueFeed.
        Expression select = ((SingletonAtomizer) getExpression()).getBaseExpression();
        // Null means the base expression cannot be turned into a streaming pattern, so no watch is
        // offered.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection == null) {
            return null;
        }
        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) {
                Feed action = new TypedValueFeed(out, context);
                Trigger watch = new Trigger(selection, action, context);
                // The trigger needs the manager's pipeline configuration before it can receive
                // events.
                watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                return watch;
            }
        };
    }
}
