package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * Evaluator for Let Expression
 */
public class LetExpressionAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // If the variable is consuming, we need some buffering and a further watch so that
        // further processing starts only when variable capture is complete.

        Expression select = ((LetExpression) getExpression()).getSequence();
        final Expression action = ((LetExpression) getExpression()).getAction();


        // A consuming initializer has to be captured in full before the action can run. Its items
        // are buffered, and the action is started only once capture ends.
        if (Streamability.getSweep(select) == Sweep.CONSUMING) {
            // The 'route' is the inversion of the initializing expression, preceded by
            // an action that captures the value of the variable and then evaluates
            // the action of the let expression.

            Inversion ie = Inversion.invertExpression(select, forGrouping);
            // The let action is prepended to a copy, which leaves ie unchanged.
            Inversion route = ie.copy();
            Inversion.PushAction letAction = new Inversion.PushAction();
            letAction.feedMaker = new FeedMaker() {
                @Override
                public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    return new ItemFeed(getExpression(), out, context) {

                        private SequenceOutputter writer;

                        @Override
                        public void open(Terminator terminator) throws XPathException {
                            super.open(terminator);
                            // A new buffer on each open, so every evaluation captures a fresh
                            // value of the variable.
                            writer = new SequenceOutputter(watchManager.getPipelineConfiguration());
                        }

                        @Override
                        public void processItem(Item<?> item) throws XPathException {
                            // Items are only buffered here. Nothing reaches the downstream feed
                            // until close.
                            writer.append(item);
                        }

                        @Override
                        public void close() throws XPathException {
                            // At close the captured sequence is complete. The receiver and the
                            // variable slot must both be set before the action runs, or the action
                            // would write elsewhere or read an unbound variable.
                            Sequence<?> value = writer.getSequence();
                            XPathContext context = getContext();
                            context.setReceiver(out.getReceiver());
                            context.setLocalVariable(((LetExpression) getExpression()).getLocalSlotNumber(), value);
                            action.process(context);
                            // The downstream close follows the action, so all of the action's
                            // output comes before it.
                            super.close();
                        }

                        @Override
                        public SequenceReceiver getReceiver() {
                            // Upstream stages push into the buffer rather than into the downstream
                            // feed.
                            return writer;
                        }
                    };
                }
            };
            letAction.pushMethod = 16; // push method code for this action
            letAction.streamingChildSequence = 0;
            route.prepend(letAction);

            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    return route.getWatch(watchManager, out, context);
                }
            };
        } else {
            // A non-consuming initializer needs no capture, so the general adjunct for the
            // expression supplies the watch.
            StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(
                    getConfiguration(), getExpression());
            return sa.getWatchMaker(forGrouping);
        }
    }

    /**
     * Compute streamability method - a modified version of the general compute streamability method
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        LetExpression expr = (LetExpression) getExpression();
        // The downgrade needs a non-grounded context item and no reference in the action that uses
        // the variable other than for inspection.
        if (expr.getSequence() instanceof ContextItemExpression
                && contextInfo.getContextItemPosture() != Posture.GROUNDED
                && !hasNonInspectionUsage(expr, expr.getAction())) {
            // We can downgrade the context item influence on the evaluation of the variable to inspection,
            // because it is only used subsequently with inspection.
            expr.getSequenceOp().setUsage(OperandUsage.INSPECTION);
        }
        // The general computation then runs with the possibly downgraded operand usage.
        return super.computeStreamability(contextInfo, reasons);
    }

    /**
     * Search the subtree below the given expression for a reference to the variable binding
     * whose operand usage is other than inspection. Return true if one is found.
     */

    private boolean hasNonInspectionUsage(LetExpression binding, Expression child) {
        // Depth-first search of every operand beneath child.
        for (Operand o : child.operands()) {
            if (o.getChildExpression() instanceof VariableReference) {
                // The binding is compared by identity, so references to other variables are not
                // counted.
                if (((VariableReference)o.getChildExpression()).getBinding() == binding && o.getUsage() != OperandUsage.INSPECTION) {
                    return true;
                } else if (hasNonInspectionUsage(binding, o.getChildExpression())) {
                    return true;
                }
            } else if (hasNonInspectionUsage(binding, o.getChildExpression())) {
                return true;
            }
        }
        return false;
    }

}
