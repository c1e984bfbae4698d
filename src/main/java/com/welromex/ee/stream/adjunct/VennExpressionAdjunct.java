/*
 * Provides streaming support for union, intersect and except expressions. toStreamingPattern
 * builds one combined pattern, but only when both operands yield streaming patterns.
 * computeStreamability works out the expression's posture and sweep from those of its two
 * operands. makeItemFeed chooses a feed from the operator and from whether the left operand
 * consumes the stream. For union, the nested UnionFeed merges the streamed items with the other
 * operand's nodes, emitting those nodes as one block either before or after the streamed items,
 * decided by document order at the first streamed event.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.ExceptPattern;
import net.sf.saxon.pattern.IntersectPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.UnionPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.PrependSequenceIterator;

/**
 * Adjuncts added to the union, intersect, and except operators
 */
public class VennExpressionAdjunct extends TransmissionAdjunct {

    public VennExpressionAdjunct() {
    }

    /**
     * Convert this expression to a streaming pattern, if feasible
     *
     * @param config the Saxon configuration
     * @return the streamable pattern equivalent of this expression if it exists; null if not
     */

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // Both operands must convert. If either one yields null, the whole expression gets no
        // streaming pattern and null is returned.
        VennExpression exp = (VennExpression)getExpression();
        Expression lhs = exp.getLhsExpression();
        Expression rhs = exp.getRhsExpression();
        int operator = exp.getOperator();
        Pattern lhsPattern = makeStreamingPattern(lhs, config);
        if (lhsPattern == null) {
            return null;
        }
        Pattern rhsPattern = makeStreamingPattern(rhs, config);
        if (rhsPattern == null) {
            return null;
        }

        // Any operator other than UNION or EXCEPT is treated as intersect here.
        if (operator == Token.UNION) {
            return new UnionPattern(lhsPattern, rhsPattern);
        } else if (operator == Token.EXCEPT) {
            return new ExceptPattern(lhsPattern, rhsPattern);
        } else {
            return new IntersectPattern(lhsPattern, rhsPattern);
        }
    }

    /**
     * Builds a pattern for one operand unless its posture is already known to be GROUNDED, in
     * which case null is returned. When no posture and sweep have been recorded yet (pas is null),
     * the conversion is attempted anyway.
     */
    private static Pattern makeStreamingPattern(Expression e, Configuration config) {
        PostureAndSweep pas = Streamability.getPostureAndSweepIfKnown(e);
        if (pas == null || Streamability.getPosture(e) != Posture.GROUNDED) {
            return Streamability.toStreamingPattern(e, config);
        } else {
            return null;
        }
    }


    /**
     * Combines the operand results in a fixed order. A free-ranging sweep on either side decides
     * first. Next, a grounded motionless operand defers to the other operand. Two climbing
     * motionless operands keep their value, and two striding or crawling operands give crawling.
     * Anything else is roaming and free-ranging. Example: a grounded motionless left operand with
     * a striding consuming right operand returns the right operand's result unchanged.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        VennExpression exp = (VennExpression)getExpression();
        // Both operands are analysed before any test, so each can add its reasons to the list even
        // when the first is already free-ranging.
        PostureAndSweep lhsPs = Streamability.getStreamability(exp.getLhsExpression(), contextInfo, reasons);
        PostureAndSweep rhsPs = Streamability.getStreamability(exp.getRhsExpression(), contextInfo, reasons);
        if (lhsPs.getSweep() == Sweep.FREE_RANGING || rhsPs.getSweep() == Sweep.FREE_RANGING) {
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        if (lhsPs.equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
            return rhsPs;
        } else if (rhsPs.equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
            return lhsPs;
        } else if (lhsPs.equals(PostureAndSweep.CLIMBING_AND_MOTIONLESS) &&
                rhsPs.equals(PostureAndSweep.CLIMBING_AND_MOTIONLESS)) {
            return lhsPs;
        }

        Posture lhsPosture = lhsPs.getPosture();
        Posture rhsPosture = rhsPs.getPosture();
        // Example: a striding motionless operand with a crawling consuming operand gives crawling,
        // with whichever sweep Sweep.wider picks from the two.
        if ((lhsPosture == Posture.STRIDING || lhsPosture == Posture.CRAWLING) &&
                (rhsPosture == Posture.STRIDING || rhsPosture == Posture.CRAWLING)) {
            // not mostly motionless, but OK if both are striding or crawling
            return new PostureAndSweep(Posture.CRAWLING, Sweep.wider(lhsPs.getSweep(), rhsPs.getSweep()));
        } else {
            // With a null list no message is built. Otherwise the operator's token text and the
            // source line number are recorded.
            if(reasons != null) {
                reasons.add("Operands of " + Token.tokens[exp.getOperator()] + " expression on line " + exp.getLocation().getLineNumber()
                        + " have mixed posture");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        VennExpression exp = (VennExpression)getExpression();
        Sweep lhsSweep = Streamability.getSweep(exp.getLhsExpression());
        Streamability.getSweep(exp.getRhsExpression());
        // Only the left operand's sweep is tested. When it is not consuming, the left operand is
        // the one handed to UnionFeed to evaluate directly.
        boolean lhsConsuming = lhsSweep == Sweep.CONSUMING;
        int operator = exp.getOperator();
        if (operator == Token.UNION) {
            if (lhsConsuming) {
                // UnionFeed receives the operand it evaluates in full: the right one when the left
                // is consuming, otherwise the left.
                return new UnionFeed(exp, exp.getRhsExpression(), out, context);
            } else {
                return new UnionFeed(exp, exp.getLhsExpression(), out, context);
            }
        } else if (operator == Token.INTERSECT) {
            // Intersect uses an opaque filter whichever operand is consuming.
            return new FilteringFeed(out, context, new FilteringFeed.OpaqueFilter());
        } else if (operator == Token.EXCEPT) {
            if (lhsConsuming) {
                // When the left operand is consuming, except uses a transparent filter.
                return new FilteringFeed(out, context, new FilteringFeed.TransparentFilter());
            } else {
                // Otherwise an opaque filter is used. On opening, the left operand is evaluated in
                // the feed's context and its items are passed to the result before any streamed
                // event arrives.
                return new FilteringFeed(out, context, new FilteringFeed.OpaqueFilter()) {
                    @Override
                    public void open(Terminator terminator) throws XPathException {
                        super.open(terminator);
                        processItems(exp.getLhsExpression().iterate(getContext()), getResult());
                    }
                };
            }
        } else {
            // Only the three Venn operators are handled; any other operator code is rejected.
            throw new UnsupportedOperationException();
        }
    }

    // Code for executing a union expression. We assume that one of the operands is streamable
    // (consuming) and one is not (e.g. motionless). The non-consuming operand is emitted either
    // before or after the streamed items, depending on whether its first node precedes the
    // first streamed item in document order.

    private static class UnionFeed extends ItemFeed {

        /**
         * This is the operand that is evaluated in full rather than streamed; its nodes are read
         * through nonConsumingIterator.
         */
        Expression nonConsumingOperand;
        SequenceIterator<NodeInfo> nonConsumingIterator;
        /**
         * Stays true until the first streamed item or parent node arrives. Only that first event
         * compares document order.
         */
        boolean atStart = true;
        /**
         * Starts true, so if no streamed event ever arrives, close emits the whole non-consuming
         * operand.
         */
        boolean emitNonConsumingOperandAtEnd = true;

        public UnionFeed(Expression exp, Expression nonConsumingOperand, Feed result, XPathContext context) {
            super(exp, result, context);
            this.nonConsumingOperand = nonConsumingOperand;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // The cast assumes the operand yields nodes. The iterator must exist before
            // processItem or startSelectedParentNode runs, because both read it.
            nonConsumingIterator = (SequenceIterator<NodeInfo>) nonConsumingOperand.iterate(getContext());
        }

        @Override
        public void close() throws XPathException {
            // When the non-consuming nodes were deferred, or nothing was streamed, they are
            // emitted here after all streamed items, and then the result is closed.
            if (emitNonConsumingOperandAtEnd) {
                processItems(nonConsumingIterator, getResult());
            }
            getResult().close();
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            if (atStart) {
                // Example: if the first streamed item follows the first non-consuming node,
                // compare is non-negative and the whole operand is emitted now. If it precedes
                // that node, the node read here is pushed back with PrependSequenceIterator so
                // close still sees the full sequence.
                NodeInfo first = nonConsumingIterator.next();
                if (first != null) {
                    if (GlobalOrderComparer.getInstance().compare(item, first) < 0) {
                        nonConsumingIterator = new PrependSequenceIterator<NodeInfo>(first, nonConsumingIterator);
                        emitNonConsumingOperandAtEnd = true;
                    } else {
                        getResult().processItem(first);
                        processItems(nonConsumingIterator, getResult());
                        emitNonConsumingOperandAtEnd = false;
                    }
                } else {
                    // An empty non-consuming operand leaves nothing to emit at close.
                    emitNonConsumingOperandAtEnd = false;
                }
            }
            // Cleared after the first event on every branch, so later items pass straight through.
            atStart = false;
            getResult().processItem(item);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Makes the same ordering decision as processItem, for the case where the first
            // streamed event is a selected parent node rather than an item.
            if (atStart) {
                NodeInfo first = nonConsumingIterator.next();
                if (first != null) {
                    if (GlobalOrderComparer.getInstance().compare(node, first) < 0) {
                        nonConsumingIterator = new PrependSequenceIterator<NodeInfo>(first, nonConsumingIterator);
                        emitNonConsumingOperandAtEnd = true;
                    } else {
                        getResult().processItem(first);
                        processItems(nonConsumingIterator, getResult());
                        emitNonConsumingOperandAtEnd = false;
                    }
                } else {
                    emitNonConsumingOperandAtEnd = false;
                }
            }
            atStart = false;
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // End events pass straight through; nothing from the non-consuming operand is emitted
            // here.
            getResult().endSelectedParentNode(locationId);
        }
    }
}
