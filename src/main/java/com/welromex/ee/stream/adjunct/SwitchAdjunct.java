/*
 * Streams a switch expression. Each time the watch maker runs, it evaluates the subject, looks up
 * its comparison key in the case map and picks that case's branch, or the otherwise branch. A
 * consuming branch is inverted into a watch. Any other branch is evaluated directly and paired
 * with a trigger that discards its input. Inversions are cached per branch operand, so repeated
 * evaluations reuse them. Transmission flows are built from the same watch maker.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.AtomicValue;

public class SwitchAdjunct extends TransmissionAdjunct
{

    /**
     * Keyed by branch operand and filled lazily by the watch maker, so entries survive across
     * evaluations on this adjunct.
     */
    private Map<Operand, Inversion> actionInversions;

    @Override
    public void setExpression(Expression expression) {
        super.setExpression(expression);
        // The cache is recreated, sized by the number of cases, whenever the expression is set.
        // setExpression must therefore run before getWatchMaker, which casts the expression to
        // SwitchExpression.
        actionInversions = new HashMap<>(((SwitchExpression)getExpression()).getCaseMap().size());
    }

    /**
     * Get a WatchMaker for this instruction.
     *
     * @param forGrouping true if this function is invoked in the context of a streaming xsl:for-each-group, in
     *                    which case the function can refuse to make a "staircase" watch, because the grouping-key()
     *                    function cannot be used in the context of a "staircase" watch.
     * @return a WatchMaker
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final SwitchExpression exp = (SwitchExpression) getExpression();
        return (watchManager, out, context) -> {
            // The output is opened here, and the selected branch receives the NoOpenFeed wrapper
            // rather than the feed that was just opened.
            out.open(new Terminator());
            out = new NoOpenFeed(out, context);
            // Choose the branch on which this trigger applies
            AtomicValue subjectValue = (AtomicValue)exp.getSubjectExpression().evaluateItem(context);
            Operand selected;
            // An empty subject matches no case, so the otherwise branch is taken.
            if (subjectValue == null) {
                selected = exp.getOtherwiseOperand();
            } else {
                // The key is built with the switch's collation and the context's implicit
                // timezone. A key that is not in the case map falls back to the otherwise branch.
                AtomicMatchKey key = subjectValue.getXPathComparable(false, exp.getCollation(), context.getImplicitTimezone());
                Integer index = exp.getCaseMap().get(key);
                if (index == null) {
                    selected = exp.getOtherwiseOperand();
                } else {
                    selected = exp.getAction(index);
                }
            }
            Expression action = selected.getChildExpression();
            if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                // The first evaluation that selects this branch inverts it. Later selections of
                // the same branch reuse the stored inversion.
                Inversion actionInversion = actionInversions.get(selected);
                if (actionInversion == null) {
                    actionInversion = Inversion.invertExpression(action, forGrouping);
                    actionInversions.put(selected, actionInversion);
                }
                return actionInversion.getWatch(watchManager, out, context);
            } else {
                // The chosen branch is not consuming: evaluate it directly and
                // generate a watch that matches nothing
                action.iterate(context).forEachOrFail(out::processItem);
                // This feed drops every item, so nothing reaches out a second time after the
                // direct evaluation above.
                return new Trigger(new NodeTestPattern(ErrorType.getInstance()), new ItemFeed(out, context) {
                    @Override
                    public void processItem(Item<?> item) {
                    }
                }, context);
            }
        };
    }


    @Override
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, Feed out, XPathContext context) throws XPathException {
        // The watch is built with forGrouping set to false.
        WatchMaker wm = getWatchMaker(false);
        if (wm != null) {
            return wm.makeWatch(watchManager, out, context);
        } else {
            throw new XPathException("Choose expression too complex for streaming", "XTSE3430");
        }
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return getFeedMaker(-1).makeItemFeed(watchManager, out, context);
    }

}
