package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.MotionlessFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.functions.CurrentGroupCall;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;

/**
 * This class represents the way in which an expression is to be evaluated in streaming mode.
 * The route is represented as a list of PushAction objects: consuming expressions are evaluated
 * by means of an item feed, and the last expression in the route by means of a Watch created by
 * a WatchMaker. The route is in top-down order, starting with the outermost expression and ending
 * with the expression that is implemented as a watch on the streamed input.
 */

public class Inversion {

    /**
     * Ordered top-down: item-feed actions for enclosing consuming expressions first, and a single
     * watch action (push method 8) at the end.
     */
    private List<PushAction> route = new ArrayList<>();

    /**
     * Form the inversion for a given expression
     * @param exp the expression to be inverted
     * @param forGrouping true if this is for use with streaming grouping
     * @return the inversion
     * @throws XPathException if invert fails, for example because the expression does not satisfy the
     * streaming rules
     */

    public static Inversion invertExpression(Expression exp, boolean forGrouping) throws XPathException {
        // The inversion is cached as an extra property on the expression, so every caller gets the
        // same object; use copy() before changing its route.
        Inversion route = (Inversion) exp.getExtraProperty("inversion");
        if (route != null) {
            return route;
        }
        route = new Inversion();
        // Only consuming and motionless expressions are handled; any other sweep is an internal
        // error.
        if (Streamability.getSweep(exp) == Sweep.CONSUMING) {
            // Establish the route for this node
            PushAction action = makePushAction(exp, forGrouping);
            if (action != null) {
                route.append(action);
                // A watch action ends the route, so child expressions are explored only when this
                // expression is fed item by item.
                if (action.watchMaker==null) {
                    processChildExpressions(exp, action, route, forGrouping);
                }
            }
            List<PushAction> r = route.getRoute();
            // Every consuming route must end in a watch (push method 8); otherwise no node of the
            // stream could start the evaluation.
            if (r.get(r.size() - 1).pushMethod != 8) {
                XPathException err = new XPathException("No streamable path found in expression "
                                                                + exp.toShortString(), "SXST0060");
                err.setLocator(exp.getLocation());
                throw err;
            }
        } else if (Streamability.getSweep(exp) == Sweep.MOTIONLESS) {
            // unlike watches, which are created on a downward trip, a motionless expression can be evaluated
            // at the point where the streamed node is consumed. We do this by creating an inversion
            // consisting of a trigger followed by a push action for this expression.
            if (route.getRoute().isEmpty()) {
                // accumulator-after needs post-descent values, and a motionless body never
                // descends into the input, so such a call is rejected here.
                if (dependsOnPostDescentAccumulator(exp)) {
                    XPathException err = new XPathException("Call to post-descent accumulator function occurs " +
                                            "within a template that does not consume the input",
                                                            "XTDE3420");
                    err.setLocator(exp.getLocation());
                    throw err;
                }
                PushAction action = new PushAction();
                action.watchMaker =
                        (WatchManager watchManager, Feed out, XPathContext context) -> {
                    MotionlessFeed feed = new MotionlessFeed(exp, out, context);
                    // The anchor trigger fires on the node at which streaming starts, and the
                    // motionless expression is evaluated at that moment.
                    return new Trigger(AnchorPattern.getInstance(), feed, context);
                };
                action.pushMethod = 8;
                // The watch maker carries the real work; this empty literal only fills the
                // expression slot of the action.
                action.expression = Literal.makeEmptySequence();
                route.append(action);
            }

        } else {
            throw new IllegalStateException();
        }
        exp.setExtraProperty("inversion", route);
        return route;

    }

    private static void processChildExpressions(Expression parent, PushAction parentAction, Inversion route,
                                                boolean forGrouping) throws XPathException {
        // At most one child expression with the same focus may be consuming
        int i = 0;
        Expression firstStreamingChild = null;
        for (Operand info : parent.operands()) {
            Expression child = info.getChildExpression();
            if (info.hasSameFocus()) {
                Sweep sweep = Streamability.getSweep(child);
                if (sweep == Sweep.CONSUMING) {
                    if (firstStreamingChild == null) {
                        PushAction childAction = makePushAction(child, forGrouping);
                        route.append(childAction);
                        // The parent is fed item by item from its operand at position i;
                        // streamingChildSequence records that same position.
                        parentAction.feedMaker = parentAction.adjunct.getFeedMaker(i);

                        parentAction.streamingChildSequence = i;
                        if (childAction.watchMaker==null) {
                            processChildExpressions(child, childAction, route, forGrouping);
                        }
                        firstStreamingChild = child;

                    } else {
                        XPathException err = new XPathException("Expression " + parent.getExpressionName() +
                                                                        " has more than one subexpression that reads descendants. The first is " + firstStreamingChild +
                                                                        "; the second is " + child, "SXST0060");
                        err.setLocator(parent.getLocation());
                        throw err;
                    }
                } else if (child instanceof ContextItemExpression) {
                    PushAction childAction = new PushAction();
                    childAction.expression = child;
                    childAction.pushMethod = 8;
                    childAction.watchMaker =
                            (WatchManager watchManager, Feed out, XPathContext context) -> {
                        CopyOfFeed copy = new CopyOfFeed(watchManager, out, context);
                        return new Trigger(AnchorPattern.getInstance(), copy, context);
                    };
                    route.append(childAction);
                    parentAction.feedMaker = parentAction.adjunct.getFeedMaker(i);
                    parentAction.streamingChildSequence = i;
                } else if (sweep == Sweep.MOTIONLESS) {
                    // Only checked before any consuming operand has been seen, because operands
                    // after a consuming one are evaluated after descent.
                    if (firstStreamingChild == null && dependsOnPostDescentAccumulator(child)) {
                        XPathException err = new XPathException("Call to post-descent accumulator function occurs " +
                                                                        "within an instruction that is not a post-descent instruction", "XTDE3420");
                        err.setLocator(child.getLocation());
                        throw err;
                    }
                } else {
                    throw new IllegalStateException();
                }
            }
            i++;
        }
    }

    private static boolean dependsOnPostDescentAccumulator(Expression exp) {
        // Searches the whole subtree, so an accumulator-after call nested at any depth counts.
        if (exp.isCallOn(AccumulatorFn.AccumulatorAfter.class)) {
            return true;
        }
        for (Operand o : exp.operands()) {
            if (dependsOnPostDescentAccumulator(o.getChildExpression())) {
                return true;
            }
        }
        return false;
    }


    private static PushAction makePushAction(Expression exp, boolean forGrouping) throws XPathException {
        Configuration config = exp.getConfiguration();
        Operand consumingChild = Streamability.getConsumingOperand(exp);
        PushAction action = new PushAction();
        action.expression = exp;
        action.adjunct = StreamingAdjunct.makeStreamingAdjunct(config, exp);
        // Preference order: a watch supplied by the adjunct, then an item feed over a consuming
        // operand, then an implicit copy of the selected nodes.
        action.watchMaker = action.adjunct.getWatchMaker(forGrouping);

        // push methods: 8 = watch, 16 = item feed
        if (action.watchMaker != null) {
            exp.setEvaluationMethod(8);
            action.pushMethod = 8;
            return action;

        } else if (consumingChild != null) {
            action.pushMethod = 16;
            exp.setEvaluationMethod(16);
            return action;

        } else {
            // no streaming code is possible for this expression -- but we can surround with a copy operator

            List<String> failures = new ArrayList<>();
            // Failure reasons are collected in this list but not reported; a null pattern leads to
            // the generic error below.
            Pattern selection = StreamingPatternMaker.makeStreamingPattern(exp, config, failures);

            if (selection != null) {
                // The warning is suppressed for grouping.
                if (!forGrouping) {
                    config.getLogger().warning("** Warning: implicit copy generated for " + exp.toShortString()
                                                   + " at line " + exp.getLocation().getLineNumber() + " **");
                }
                // Only a current-group() call inside streamed grouping copies the whole group
                // rather than single matching nodes.
                final boolean matchWholeGroup = exp instanceof CurrentGroupCall && forGrouping;
                action.watchMaker =
                        (WatchManager watchManager, Feed out, XPathContext context) -> {
                    Trigger trigger = CopyOfFeed.getWatch(out, selection, watchManager, context);
                    trigger.setMatchCurrentGroup(matchWholeGroup);
                    return trigger;
                };
                action.pushMethod = 8;
                return action;


            } else {
                throw new XPathException("No watch found for " + exp.toShortString());
            }
        }
    }

    /**
     * Construct a copy of this route
     * @return a copy of the route, which can be used without side-effects
     */

    public Inversion copy() {
        // The list is new, so append or prepend on the copy leaves this route unchanged; the
        // PushAction objects themselves are shared.
        Inversion r2 = new Inversion();
        r2.route.addAll(route);
        return r2;
    }

    /**
     * Append another push action to the end of the route
     * @param action the action to be added
     */

    public void append(PushAction action) {
        route.add(action);
    }

    /**
     * Prepend another push action at the start of the route
     * @param action the action to be added
     */

    public void prepend(PushAction action) {
        // Adds at index 0, so the new action becomes the outermost expression of the route.
        route.add(0, action);
    }

    /**
     * Get the route (as a list of PushAction objects)
     * The sequence is top-down: the outermost expression is represented
     * by the first PushAction, and the expression implemented as a watch on the streamed
     * input is represented by the last action
     *
     * @return the route
     */

    public List<PushAction> getRoute() {
        return route;
    }


    /**
     * Get the initial Watch to be used for processing the route, given a Feed to accept results
     *
     * @param watchManager the watch manager to which the route will be attached
     * @param parentFeed   the feed to receive the results (which will be pushed into this Feed)
     * @param context      the dynamic context at the point where the route is initiated
     * @return the head of the chain of Watch objects
     * @throws net.sf.saxon.trans.XPathException if the route contains an XSLT instruction for which
     *                                           no catering has been made
     */

    public Trigger getWatch(WatchManager watchManager, Feed parentFeed, XPathContext context) throws XPathException {
        List<PushAction> route = getRoute();
        for (PushAction action : route) {
            int pushMethod = action.pushMethod;
            FeedMaker feedMaker = action.feedMaker;
            Expression exp = action.getExpression();
            // Each item-feed action wraps the feed built so far, so results flow from inner to
            // outer expressions.
            if (pushMethod == 16) {
                if (feedMaker == null) {
                    XPathException err = new XPathException("Streaming is not possible for "
                                                                    + exp.getExpressionName() + " expression. (No feedMaker available for item feed)",
                                                            "SXST0060");
                    err.setLocator(exp.getLocation());
                    throw err;
                }
                parentFeed = feedMaker.makeItemFeed(watchManager, parentFeed, context);
            } else if (pushMethod == 8) {
                WatchMaker watchMaker = action.watchMaker;
                if (watchMaker == null) {
                    XPathException err = new XPathException("Streaming is not possible for "
                                                                    + exp.getExpressionName() + "expression. (Internal error: watch action with no watch maker)",
                                                            "SXST0060");
                    err.setLocator(exp.getLocation());
                    throw err;
                } else {
                    // The first watch action ends the walk. Any actions listed after it are never
                    // used.
                    return watchMaker.makeWatch(watchManager, parentFeed, context);
                }
            } else {
                throw new IllegalStateException("unknown push method " + pushMethod);
            }
        }
        // Reached only if the route holds no watch action; the returned trigger then wraps a
        // pattern built from ErrorType.
        return new Trigger(new NodeTestPattern(ErrorType.getInstance()), parentFeed, context);
    }


    /**
     * A PushAction object represents an expression in the push
     * route: either a consuming expression (which runs under control of
     * an ItemFeed) or the last expression in the route,
     * which will be implemented as a watch. An expression that is not itself
     * consuming can still be in the route if it is an ancestor of a consuming expression
     */


    public static class PushAction {
        /*@Nullable*/ public Expression expression;
        /**
         * Operand index of the streamed child within this expression; set only for actions that
         * feed from a child.
         */
        public int streamingChildSequence;
        public StreamingAdjunct adjunct;
        /**
         * 8 means watch and 16 means item feed; any other value makes getWatch throw.
         */
        public int pushMethod;
        public FeedMaker feedMaker;
        public WatchMaker watchMaker;

        public PushAction() {
        }

        /**
         * Get the expression being evaluated
         *
         * @return the expression. May be null in the case of actions added for explanation.
         */

        /*@Nullable*/
        public Expression getExpression() {
            return expression;
        }
    }

    /**
     * Output an explanation of the selected inversion route
     *
     * @param out the expression presenter used to display the route in XML form
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("streamingRoute");
        // Written bottom-up, so the watch comes first and the outermost expression comes last.
        for (int i = route.size() - 1; i >= 0; i--) {
            PushAction action = route.get(i);
            out.startSubsidiaryElement("expression");
            out.emitAttribute("name", action.getExpression() == null ?
                    "*unknown*" : action.getExpression().getExpressionName());
            out.emitAttribute("method", getMethodName(action.pushMethod));
            out.endSubsidiaryElement();
        }
        out.endElement();
    }

    private String getMethodName(int pushMethod) {
        switch (pushMethod) {
            case 8:
                return "watch";
            case 16:
                return "itemFeed";
            default:
                // Unknown codes are shown as their number.
                return pushMethod + "";
        }
    }


}
