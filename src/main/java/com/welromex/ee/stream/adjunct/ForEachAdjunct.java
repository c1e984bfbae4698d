package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.ForEachAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.functions.CurrentGroupCall;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternMaker;
import net.sf.saxon.pattern.SimplePositionalPattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * Adjunct for the for-each expression
 */
public class ForEachAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Return the streaming pattern equivalent to this expression, if it is a path expression
     * that can be converted to one; otherwise return null.
     */

    @Override
    public Pattern toStreamingPattern(Configuration config)  {
        // Only a path expression can become a pattern; any other expression yields null.
        if (getExpression() instanceof SlashExpression) {
            SlashExpression exp = (SlashExpression)getExpression();
            Expression head = exp.getLeadingSteps();
            // A path rooted at the document root, at current-group(), or at a global variable is
            // not turned into a pattern.
            if (head instanceof RootExpression) {
                return null;
            }
            if (head instanceof CurrentGroupCall) {
                return null;
            }

            // A local variable head is allowed only when it is a parameter of a function declared
            // absorbing or shallow-descent; every other local variable fails.
            if (head instanceof LocalVariableReference) {
                boolean fail = true;
                Binding binding = ((LocalVariableReference)head).getBinding();
                if (binding instanceof UserFunctionParameter) {
                    FunctionStreamability fs = ((UserFunctionParameter)binding).getFunctionStreamability();
                    if (fs == FunctionStreamability.ABSORBING || fs == FunctionStreamability.SHALLOW_DESCENT) {
                        fail = false;
                    }
                }
                if (fail) {
                    return null;
                }
            } else if (head instanceof VariableReference) {
                return null;
            }
            Expression headPredicate = null;
            // A type check on the head is removed from the head expression and added back as a
            // predicate on the head pattern, so that the check still applies.
            if (head instanceof ItemChecker) {
                ItemType check = ((ItemChecker)head).getRequiredType();
                head = ((ItemChecker)head).getBaseExpression();
                if (check instanceof AnyNodeTest) {
                    // any node passes the check, so no predicate is needed
                } else if (check instanceof DocumentNodeTest) {
                    // we don't stream down to the document nodes
                    return null;
                } else {
                    // 57344: zero or more occurrences
                    headPredicate = new InstanceOfExpression(
                            new ContextItemExpression(),
                            SequenceType.makeSequenceType(check, 57344)
                    );
                    ExpressionTool.copyLocationInfo(exp, headPredicate);
                }
            }
            Expression tail = exp.getLastStep();
            Pattern tailPattern = Streamability.toStreamingPattern(tail, config);
            // A tail pattern already anchored to the context adds nothing, so only its base
            // pattern is kept (with the predicate of a filtered step) and it is requalified by the head.
            Pattern anchored = tailPattern instanceof BasePatternWithPredicate
                    ? ((BasePatternWithPredicate)tailPattern).getBasePattern() : tailPattern;
            if (anchored instanceof AncestorQualifiedPattern
                    && ((AncestorQualifiedPattern)anchored).getUpperPattern() instanceof AnchorPattern) {
                Pattern base = ((AncestorQualifiedPattern)anchored).getBasePattern();
                tailPattern = anchored == tailPattern ? base
                        : new BasePatternWithPredicate(base, ((BasePatternWithPredicate)tailPattern).getPredicate());
            }
            byte axis;
            try {
                // A positional tail pattern is linked to the head through the parent axis,
                // whatever the step's own axis is.
                if (tailPattern instanceof SimplePositionalPattern) {
                    // parent axis
                    axis = 9;
                } else {
                    axis = PatternMaker.getAxisForPathStep(tail);
                }
            } catch (XPathException e) {
                // A step whose axis cannot be expressed as a pattern makes the whole conversion
                // fail.
                return null;
            }
            Pattern headPattern = Streamability.toStreamingPattern(head, config);
            if (headPattern == null || tailPattern == null) {
                return null;
            } else {
                if (headPredicate != null) {
                    headPattern = new BasePatternWithPredicate(headPattern, headPredicate);
                }
                // The resulting pattern matches tail nodes whose ancestor or parent, as the axis
                // says, matches the head.
                return new AncestorQualifiedPattern(tailPattern, headPattern, axis);
            }
        } else {
            return null;
        }
    }

    /**
     * Cached inversion of the action expression, set only if the action is consuming
     */
    Inversion actionInversion = null;

    /**
     * Computed on first use and cached. The cache is keyed on nothing, so the forGrouping value of
     * the first call is kept for all later calls. When the action is not consuming the cache stays
     * null, and the check runs again on every call.
     */
    protected Inversion getActionInversion(boolean forGrouping) throws XPathException {
        if (actionInversion == null) {
            Expression action = ((ContextSwitchingExpression) getExpression()).getActionExpression();
            if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                actionInversion = Inversion.invertExpression(action, forGrouping);
            }

        }
        return actionInversion;
    }

    /**
     * Return a WatchMaker for this expression, or null if the select expression is grounded.
     *
     * @param forGrouping        true if the watch is required for grouping
     * @return the requested WatchMaker
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final Configuration config = getConfiguration();
        final List<String> failures = new ArrayList<>();
        // Outside grouping, the whole expression is tried as a pattern first; a match then simply
        // forwards each selected node to out.
        if (!forGrouping) {
            final Pattern pattern = StreamingPatternMaker.makeStreamingPattern(getExpression(), config, failures);
            if (pattern != null) {
                return new WatchMaker() {
                    @Override
                    public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                        return new Trigger(pattern, out, context);
                    }
                };
            }
        }
        final Expression select = ((ContextSwitchingExpression) getExpression()).getSelectExpression();

        // Defer to normal for-each processing if the select expression is grounded.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }
        // Streamed for-each is always built with an inversion computed for non-grouping use, even
        // when forGrouping is true.
        final Inversion actionInversion = getActionInversion(false);
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, null);
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);
        // When the select expression is a pattern, each node that matches fires the action.
        // Otherwise a transmission select feeds the action through its own flow, and in any other
        // case the select's own watch maker is used as it stands.
        if (selection != null) {
            return new WatchMaker() {
                /**
                 * Set up a watch for the selected items
                 *
                 * @param watchManager the watch manager that manages the watch
                 * @param context the context
                 * @return a Trigger that triggers the watch
                 */
                @Override
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    ForEachAction actor = new ForEachAction(watchManager, ForEachAdjunct.this.getExpression(), out, context);
                    if (actionInversion != null) {
                        actor.setInversion(actionInversion);
                    }
                    return new Trigger(selection, actor, context);
                }
            };
        } else if (sa instanceof TransmissionAdjunct) {
            return new WatchMaker() {
                /**
                 * Set up a watch for the selected items
                 *
                 * @param watchManager the watch manager that manages the watch
                 * @param context the context
                 * @return a Trigger that triggers the watch
                 */
                @Override
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    ForEachAction actor = new ForEachAction(watchManager, ForEachAdjunct.this.getExpression(), out, context);
                    if (actionInversion != null) {
                        actor.setInversion(actionInversion);
                    }
                    return ((TransmissionAdjunct) sa)
                            .makeTransmissionFlow(watchManager, select, actor, context);
                }
            };
        } else {
            return sa.getWatchMaker(forGrouping);
        }
    }

    /**
     * Make a feed that applies the for-each action to each incoming item.
     *
     * @param watchManager the object used for registering watch points. Null if there is no watch requirement
     * @param result the destination for the result
     * @param c the context
     * @return the feed to receive the items
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed result, XPathContext c) throws XPathException {
        final Inversion actionInversion = getActionInversion(false);
        ForEachAction actor = new ForEachAction(watchManager, getExpression(), result, c);
        // The cached inversion is attached only when the action is consuming, and the action then
        // processes each item as it streams.
        if (getActionInversion(false) != null) {
            actor.setInversion(actionInversion);
        }
        return actor;
    }


    /**
     * Calculate streamability
     *
     * @param contextInfo the type of the context item and its properties to the extent that they are known statically
     * @param reasons a list used to return diagnostics
     * @return the streamability of the expression
     */


    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        return getStreamability(
                (ContextSwitchingExpression)getExpression(), contextInfo, reasons);
    }

    public static PostureAndSweep getStreamability(
            ContextSwitchingExpression expression, ContextItemStaticInfoEE contextInfo, List<String> reasons) {

        Expression select = expression.getSelectExpression();
        Expression action = expression.getActionExpression();
        PostureAndSweep selectPS = Streamability.getStreamability(select, contextInfo, reasons);
        // A grounded select expression does not drive streaming, so the general rules over all
        // operands apply.
        if (selectPS.getPosture() == Posture.GROUNDED) {
            return Streamability.generalStreamabilityRules((Expression) expression, ((Expression) expression).operands(), contextInfo, reasons);
        } else if (select instanceof SortExpression) {
            if (reasons != null) {
                reasons.add("Sorting is not possible during streamed evaluation");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // The action is analysed with the select expression's type and posture as its context
        // item.
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(
                select.getItemType(), false, selectPS.getPosture());
        info.setContextSettingExpression(select);

        info.setStrictStreamabilityRules(contextInfo.isStrictStreamabilityRules());

        PostureAndSweep actionPS = Streamability.getStreamability(action, info, reasons);
        // A consuming body on a crawling select could need nested nodes that overlap one another;
        // a path expression is exempt from this rule.
        if (!(expression instanceof SlashExpression) &&
                selectPS.getPosture() == Posture.CRAWLING && actionPS.getSweep() == Sweep.CONSUMING) {
            if (reasons != null) {
                reasons.add("Expression " + ((Expression) expression).toShortString() +
                        " is not streamable because the select expression is crawling and the body is consuming");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // The sweep is the wider of the two. A free-ranging sweep forces a roaming posture;
        // otherwise the action's posture carries through.
        Sweep s = Sweep.wider(selectPS.getSweep(), actionPS.getSweep());
        PostureAndSweep provisional = new PostureAndSweep(
                s == Sweep.FREE_RANGING ? Posture.ROAMING : actionPS.getPosture(), s
        );
        // A roaming path that can still be expressed as a streaming pattern is treated as crawling
        // and consuming, since it can be matched as a pattern.
        if (provisional.getPosture() == Posture.ROAMING && expression instanceof SlashExpression) {
            SlashExpression exp = (SlashExpression)expression;
            Pattern p = Streamability.toStreamingPattern(exp, exp.getConfiguration());
            if (p != null) {
                return new PostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING);
            }
        }
        return provisional;
    }

}
