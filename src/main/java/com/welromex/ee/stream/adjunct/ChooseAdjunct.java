package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.BooleanValue;

/**
 * StreamingAdjunct for a Choose expression. If one of the conditions is consuming, the WatchMaker
 * is null, and getFeedMaker() supplies a feed that evaluates that condition as a streamed boolean.
 */
public class ChooseAdjunct extends TransmissionAdjunct {

    /**
     * Only the first consuming condition is recorded; later conditions are assumed not to be
     * consuming.
     */
    int consumingCondition = -2; // -2 until computed, -1 if no condition is consuming, else the index of the consuming condition
    Inversion invertedCondition;
    Inversion[] actionInversions;

    @Override
    public void setExpression(Expression expression) {
        super.setExpression(expression);
        // One cache slot per branch for consuming actions, sized whenever the expression is set.
        actionInversions = new Inversion[((Choose)getExpression()).size()];
    }

    private int getConsumingCondition() throws XPathException {
        // Computed lazily once; the inverted condition is made at the same time and reused.
        if (consumingCondition == -2) {
            consumingCondition = -1;
            int cond = 0;
            for (Operand o : ((Choose)getExpression()).conditions()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    consumingCondition = cond;
                    invertedCondition = Inversion.invertExpression(o.getChildExpression(), false);
                    break;
                }
                cond++;
            }
        }
        return consumingCondition;
    }

    /**
     * Get a WatchMaker capable of causing the supplied expression to be evaluated when a
     * node matching this pattern is notified to a watch manager
     *
     * @param forGrouping true if the result will be consumed by a grouping operation
     * @return a WatchMaker capable of making the desired watch, or null if one of the
     *         conditions is consuming
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Choose exp = (Choose)getExpression();
        if (getConsumingCondition() < 0) {
            return (watchManager, out, context) -> {
                // The output is opened here, and NoOpenFeed wraps it so the action's feed does not
                // open it again.
                out.open(new Terminator());
                out = new NoOpenFeed(out, context);
                for (int i=0; i<exp.size(); i++) {
                    // Conditions are tested in order and only the first true branch runs, as in
                    // xsl:choose.
                    if (!exp.getCondition(i).effectiveBooleanValue(context)) {
                        continue;
                    }
                    Expression action = exp.getAction(i);
                    if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                        Inversion actionInversion = actionInversions[i];
                        // the inversion of each consuming action is computed once and cached
                        if (actionInversion == null) {
                            actionInversion = Inversion.invertExpression(action, forGrouping);
                            actionInversions[i] = actionInversion;
                        }
                        // A consuming action returns its own watch, so streamed nodes go to that
                        // action.
                        return actionInversion.getWatch(watchManager, out, context);
                    } else {
                        action.iterate(context).forEachOrFail(out::processItem);
                    }
                    break;
                }
                // When no consuming action was chosen, a trigger is still returned; its pattern
                // uses ErrorType so no node can match, and any items it gets are discarded.
                return new Trigger(new NodeTestPattern(ErrorType.getInstance()), new ItemFeed(out, context) {
                    @Override
                    public void processItem(Item<?> item) {
                        // no-op
                    }
                }, context);
            };
        } else {
            return null;
        }
    }

    /**
     * Make the watch that evaluates this choose expression in streaming mode
     *
     * @param watchManager the object that keeps track of any virtualized nodes
     * @param expr         the expression being evaluated
     * @param out          the Feed to which the results must be written
     * @param context      the XPath run-time context
     * @return the watch made by the WatchMaker of this expression
     * @throws XPathException if a condition is consuming, or if a dynamic error occurs
     */
    @Override
    public Trigger makeTransmissionFlow(WatchManager watchManager,
                                        Expression expr,
                                        Feed out,
                                        XPathContext context) throws XPathException {
        WatchMaker wm = getWatchMaker(false);
        if (wm != null) {
            return wm.makeWatch(watchManager, out, context);
        }

        // Reached only when a condition is consuming, since the watch maker is then null.
        throw new XPathException("Choose expression too complex for streaming", "XTSE3430");
    }

    /**
     * Make a Feed to evaluate the expression in streaming mode
     *
     * @param watchManager the object that keeps track of any virtualized nodes
     * @param out          the output Feed for the results of the action of the expression
     * @param context      the XPath dynamic context
     * @return a feed which acts as the entry point to the subgraph that evaluates the expression in
     *         streaming mode
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The argument is ignored by getFeedMaker; this throws when no condition is consuming.
        return getFeedMaker(-1).makeItemFeed(watchManager, out, context);
    }

    /**
     * Get a FeedMaker that evaluates the expression when one of its conditions is consuming
     *
     * @param arg the 0-based operand number (not used)
     * @return a FeedMaker for the consuming condition
     * @throws XPathException if no condition is consuming
     */
    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        if (getConsumingCondition() < 0) {
            throw new XPathException("Streaming xsl:choose: expecting a watch");
        }
        return new FeedMakerForConsumingCondition();
    }


    private class FeedMakerForConsumingCondition implements FeedMaker {
        final Choose exp = (Choose) getExpression();

        /**
         * Make a feed that receives the value of the consuming condition and evaluates the selected action
         *
         * @param watchManager the object that keeps track of any virtualized nodes
         * @param out          the output Feed
         * @param context      the dynamic context for evaluation
         * @return the feed to which the streamed condition is supplied
         * @throws XPathException if a dynamic error occurs
         */
        @Override
        public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
            Feed action = new ItemFeed(getExpression(), out, context) {
                private boolean matched = false;

                @Override
                public void open(Terminator terminator) throws XPathException {
                    super.open(terminator);
                    // Non-consuming conditions before the consuming one are tested at open; if one
                    // is true its action runs and the streamed condition is ignored.
                    for (int i=0; i<consumingCondition; i++) {
                        boolean truth = exp.getCondition(i).effectiveBooleanValue(getContext());
                        if (truth) {
                            SequenceIterator<?> iter = exp.getAction(i).iterate(getContext());
                            processItems(iter, getResult());
                            matched = true;
                            break;
                        }
                    }
                }

                @Override
                public void processItem(Item<?> item) throws XPathException {
                    // The item is the single boolean made by BooleanFnFeed from the streamed
                    // condition.
                    boolean truth = ((BooleanValue)item).getBooleanValue();
                    Expression selectedAction = null;
                    if (!matched) {
                        if (!truth) {
                            // A false streamed condition passes control to the following
                            // conditions, tested in order.
                            for (int i=consumingCondition + 1; i<exp.size(); i++) {
                                if (exp.getCondition(i).effectiveBooleanValue(getContext())) {
                                    selectedAction = exp.getAction(i);
                                    break;
                                }
                            }
                        } else {
                            selectedAction = exp.getAction(consumingCondition);
                        }

                    }
                    if (selectedAction != null) {
                        SequenceIterator<?> iter = selectedAction.iterate(getContext());
                        processItems(iter, getResult());
                    }
                }
            };
            // The streamed condition is first reduced to its effective boolean value, which then
            // drives the action feed.
            return new BooleanFnStreamer.BooleanFnFeed(getExpression(), action, context);
        }

    }


}
