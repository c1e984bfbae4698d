/*
 * Decides whether an apply-templates instruction can stream, and builds its run-time watches and
 * feeds. A grounded select expression goes straight to the general rules. Otherwise sorting, a
 * non-streamable explicit mode, and a climbing or crawling select posture each make the
 * instruction roaming and free-ranging, with a reason recorded. At run time the watch fires an
 * ApplyTemplatesAction in the mode resolved from the context, selecting nodes by a streaming
 * pattern or by the select expression's transmission flow. The item feed hands off to the default
 * feed maker of a consuming operand when the select expression itself does not consume.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ApplyTemplatesFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

public class ApplyTemplatesAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Ask whether this expression is capable of delivering its results in a streaming manner
     * @param contextInfo static information about the context item
     * @param reasons a list to which the reasons are added if it fails; may be null
     * @return the streamability of the expression
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A null list is replaced, so reasons are still built here but a caller passing null does
        // not see them.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        ApplyTemplates exp = (ApplyTemplates) getExpression();
        PostureAndSweep selectPS = Streamability.getStreamability(exp.getSelectExpression(), contextInfo, reasons);

        // A grounded selection needs none of the checks below and is judged by the general rules
        // alone.
        if (selectPS.getPosture() == Posture.GROUNDED) {
            return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);
        }

        if (exp.getSelectExpression() instanceof SortExpression) {
            // A sorted selection cannot be processed by a streaming apply-templates
            if (reasons != null) {
                reasons.add("Cannot use sorting in a streamable template");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        Mode mode = exp.getMode();
        // The declared-streamable check applies only to an explicit, known mode. When the
        // instruction uses the current mode, the mode is not known until run time; a null mode is
        // also let through.
        if (!exp.usesCurrentMode() && mode != null && !mode.isDeclaredStreamable()) {
            if (reasons != null) {
                StructuredQName modeName = mode.getModeName();
                // An unnamed mode is reported as "(unnamed)".
                String name = modeName == null ? "(unnamed)" : modeName.getDisplayName();
                reasons.add("Cannot use non-streamable mode " + name + " in a streamable template");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        if (selectPS.getPosture() == Posture.CLIMBING) {
            if (reasons != null) {
                reasons.add("In a streaming apply-templates instruction, the select expression must not have " +
                                    "climbing posture (for example, it cannot select ancestors)");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        if (selectPS.getPosture() == Posture.CRAWLING) {
            if (reasons != null) {
                reasons.add("In a streaming apply-templates instruction, the select expression must not have " +
                                    "crawling posture (for example, it cannot select descendants)");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);
    }


    /**
     * Returns a WatchMaker whose watch fires the apply-templates action for the nodes selected
     * by the select expression, either through a streaming pattern or, failing that, through
     * the transmission flow of the select expression's adjunct. Returns null if neither is possible
     * or if the select expression is grounded.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        ApplyTemplates instruction = (ApplyTemplates) getExpression();
        final Expression select = instruction.getSelectExpression();
        // Grounded selections get no watch maker, matching the early return in the streamability
        // check.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }

        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
        // A streaming pattern is preferred. Without one, a transmission adjunct for the select
        // expression is the only fallback, and anything else gives null.
        if (selection == null && !(sa instanceof TransmissionAdjunct)) {
            return null;
        }
        return new WatchMaker() {
            @Override
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
               // The target mode is resolved from each watch's own context when that watch is
               // made, not once for the adjunct.
               Component.M actualMode = instruction.getTargetMode(context);
                ApplyTemplatesAction action = new ApplyTemplatesAction(getExpression(), out, context);
                action.setMode(actualMode);
                action.setWatchManager(watchManager);
                if (selection != null) {
                    return new Trigger(selection, action, context);
                } else {
                    return ((TransmissionAdjunct) sa).makeTransmissionFlow(
                            watchManager, select, action, context);
                }
            }
        };
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // When the select expression does not consume, the first operand that does, counted in the
        // order operands() yields them, decides the feed. For example, if operand 2 is the first
        // consuming one, the default feed maker for index 2 is used. If no operand consumes, or
        // the select expression consumes, an ApplyTemplatesFeed is built.
        if (Streamability.getSweep(((ApplyTemplates) getExpression()).getSelectExpression()) != Sweep.CONSUMING) {
            int i = 0;
            for (Operand o : getExpression().operands()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    return getDefaultFeedMaker(i).makeItemFeed(watchManager, out, context);
                }
                i++;
            }
        }
        return new ApplyTemplatesFeed((ApplyTemplates) getExpression(), out, context);
    }

}
