/*
 * Streams xsl:iterate. computeStreamability requires both the xsl:param initializer and the
 * xsl:on-completion expression to be motionless, then applies the same rules as for-each.
 * getWatchMaker returns a watch maker that passes each selected item to a new IterateAction, with
 * the action body inverted when it consumes the stream. makeItemFeed uses an IterateAction
 * directly as a feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.IterateAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class IterateAdjunct extends TransmissionAdjunct implements FeedMaker {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        IterateInstr exp = (IterateInstr)getExpression();
        PostureAndSweep initiallyPS = Streamability.getStreamability(exp.getInitiallyExp(), contextInfo, reasons);
        // Any movement in the initializer rules out streaming, so the whole instruction becomes
        // roaming and free-ranging; the reason is recorded only if a list is supplied.
        if (initiallyPS.getSweep() != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("The xsl:param initializer is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        PostureAndSweep finallyPS = Streamability.getStreamability(exp.getOnCompletion(), contextInfo, reasons);
        if (finallyPS.getSweep() != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("The xsl:on-completion expression is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // Once both expressions are motionless, the select and the body are judged exactly as for
        // xsl:for-each.
        return ForEachAdjunct.getStreamability(exp, contextInfo, reasons);
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        Expression select = ((IterateInstr)getExpression()).getSelectExpression();
        Expression action = ((IterateInstr)getExpression()).getActionExpression();

        Configuration config = getConfiguration();
        // A grounded select reads nothing from the stream, so no watch is built and null is
        // returned.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }

        Inversion body = null;
        // Only a consuming body is inverted; otherwise actionInversion stays null and is still
        // passed to each action.
        if (Streamability.getSweep(action) == Sweep.CONSUMING) {
            body = Inversion.invertExpression(action, forGrouping);
        }
        final Inversion actionInversion = body;

        // The pattern is null when the select cannot be expressed as a streaming pattern; the
        // adjunct sa is made in advance for that case.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, null);

        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);
        return new WatchMaker() {
            @Override
           public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                // Each makeWatch call creates its own IterateAction, so one watch's iteration
                // state is never shared with another.
                IterateAction actor = new IterateAction(watchManager, IterateAdjunct.this.getExpression(), out, context);
                actor.setInversion(actionInversion);
                if (selection != null) {
                    return new Trigger(selection, actor, context);
                } else {
                    // Without a pattern, the select's adjunct, cast to TransmissionAdjunct, builds
                    // a flow that passes its items on to the action.
                    return ((TransmissionAdjunct) sa).makeTransmissionFlow(
                            watchManager, select, actor, context);
                }
            }
        };
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context)  throws XPathException {
        return new IterateAction(watchManager, getExpression(), out, context);
    }
}
