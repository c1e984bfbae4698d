/*
 * Decides how an axis step behaves under streaming and turns it into a pattern-driven watch.
 * computeStreamability maps the context item's posture and the step's axis to a resulting posture
 * and sweep, recording a reason whenever the combination falls back to roaming and free-ranging.
 * toStreamingPattern rewrites a subtree-axis step as a path from the context item and converts
 * that path to a pattern. getWatchMaker asks StreamingPatternMaker for a pattern and returns a
 * lambda that builds a Trigger on it, optionally filtering for grouping.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * StreamingAdjunct for an AxisExpression.
 */
public class AxisExpressionAdjunct extends StreamingAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        AxisExpression ae = (AxisExpression) getExpression();
        int axis = ae.getAxis();
        try {
            // Only axes flagged in AxisInfo.isSubtreeAxis get a pattern; for any other axis null
            // is returned, meaning no streaming pattern exists.
            if (!AxisInfo.isSubtreeAxis[axis]) {
                return null;
            }
            // The step is copied so that placing it as an operand of the new SlashExpression
            // leaves the original expression tree undisturbed.
            SlashExpression s = new SlashExpression(
                    new ContextItemExpression(),
                    ae.copy(new RebindingMap()));
            return s.toPattern(config);
        } catch (XPathException e) {
            // A failure while converting the path to a pattern is treated like an unsuitable axis
            // and also yields null.
            return null;
        }
    }

    /**
     * Get a WatchMaker capable of causing the supplied expression to be evaluated when a
     * node matching this pattern is notified to a watch manager
     *
     * @param forGrouping true if the result will be consumed by a grouping operation
     * @return a WatchMaker capable of making the desired watch, or null if no streaming
     *         pattern can be made for the expression
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Configuration config = getConfiguration();
        List<String> failures = new ArrayList<>();
        Pattern pattern = StreamingPatternMaker.makeStreamingPattern(getExpression(), config, failures);
        if (pattern != null) {
            return (watchManager, out, context) -> {
                if (forGrouping) {
                    // When the result feeds a grouping operation, the downstream feed is wrapped
                    // so that the decision function tells only the first item apart from the rest:
                    // positions 1, 2, 3 give codes 1, 2, 2.
                    out = new FilteringFeed(out, context, (item, position) -> position == 1 ? 1 : 2);
                }
                // Each call of the lambda builds a fresh Trigger on the same pattern, so one
                // WatchMaker can produce several independent watches.
                return new Trigger(pattern, out, context);
            };
        } else {
            return null;
        }
    }

    /**
     * <p>Compute streamability detail for an Axis expression.</p>
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo,
                                                List<String> reasons) {
        AxisExpression exp = (AxisExpression) getExpression();
        Posture contextPosture = contextInfo.getContextItemPosture();
        int axis = exp.getAxis();
        NodeTest test = exp.getNodeTest();
        // A grounded context stays grounded and motionless whatever the axis, and a roaming
        // context always gives roaming and free-ranging.
        switch (contextPosture) {
            case GROUNDED:
                return PostureAndSweep.GROUNDED_AND_MOTIONLESS;

            case ROAMING:
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;

            case CLIMBING:
                // From a climbing node only upward axes and self keep climbing, and attribute or
                // namespace yield striding leaves; any other axis, including child and descendant,
                // is free-ranging.
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }

            case STRIDING:
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    // From a striding node the children are visited in document order without
                    // overlap, so the result is still striding but consumes the input.
                    case AxisInfo.CHILD:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        // When the node test selects only node kinds that cannot have children, as
                        // isChildlessNodeKind decides, the selected descendants cannot nest, so
                        // they remain striding; otherwise they may nest and the posture becomes
                        // crawling.
                        if (Streamability.isChildlessNodeKind(test)) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        } else {
                            return new PostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING);

                        }
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }

            case CRAWLING:
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    // Self on a crawling node returns the same possibly nested nodes, so the
                    // posture stays crawling and nothing is consumed.
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.CRAWLING, Sweep.MOTIONLESS);
                    // From a crawling context, downward axes are accepted only for childless node
                    // kinds.
                    case AxisInfo.CHILD:
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        if (Streamability.isChildlessNodeKind(test)) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        }
                        // otherwise falls through to the free-ranging case
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
        }
        // Any posture that none of the cases above handles is treated as roaming and free-ranging.
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }

    private static void addFreeRangingMessage(Expression exp, int axis, Posture contextPosture, List<String> reasons) {
        if (reasons != null) {
            reasons.add("Cannot use the " + AxisInfo.axisName[axis] +
                                " axis when context posture is " + contextPosture +
                                " (line " + exp.getLocation().getLineNumber() + ")");
        }
    }

}
