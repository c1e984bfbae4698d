package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.SimpleStepExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Base for adjuncts whose expression passes nodes from one operand straight through to its output,
 * so streaming can be driven by a pattern-matching Trigger.
 */
public abstract class TransmissionAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Evaluate the arguments of a streamed function call after the first, for the stack frame of
     * the call: the first is left empty, to be set for each node or item taken from the streamed
     * focus
     *
     * @param call    the function call
     * @param context the dynamic context in which the call opens
     * @return the argument values, with slot 0 unset
     * @throws XPathException if an argument cannot be evaluated
     */
    protected static Sequence[] evaluateArgumentsAfterFirst(FunctionCall call, XPathContext context) throws XPathException {
        Sequence[] args = new Sequence[call.getArity()];
        for (int i = 1; i < args.length; i++) {
            args[i] = ExpressionTool.eagerEvaluate(call.getArg(i), context);
        }
        return args;
    }

    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        Posture p = Streamability.getPosture(getExpression());
        // A watch is only offered for incremental postures; null tells the caller that this
        // expression cannot be streamed this way.
        if (p.isIncremental()) {
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    return TransmissionAdjunct.this.makeTransmissionFlow(watchManager,
                            TransmissionAdjunct.this.getExpression(), out, context);
                }
            };
        } else {
            return null;
        }
    }

    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, Feed out, XPathContext context)
            throws XPathException {

        // Look to see if we can find a downward-consuming operand
        Expression select = null;
        // First preference: an operand that consumes the stream and is evaluated with the same
        // focus as the parent expression.
        for (Operand o : exp.operands()) {
            if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING && o.hasSameFocus()) {
                select = o.getChildExpression();
                break;
            }
        }

        // Look to see if we can find a transmission operand
        findFocusOperand:
        if (select == null) {
            for (Operand o : exp.operands()) {
                if (o.hasSameFocus() && o.getUsage() == OperandUsage.TRANSMISSION) {
                    select = o.getChildExpression();
                    break findFocusOperand;
                }
            }
        }

        // Special case where we have an AxisExpression with a user function parameter as the base.

        Pattern selection = null;

        // For $param/child::x or $param//x inside a streamable function, the step becomes a
        // pattern anchored at the function argument: child maps to a parent test and descendant to
        // an ancestor test. Other axes leave selection null.
        if (select == null && exp instanceof SimpleStepExpression) {
            SimpleStepExpression sse = (SimpleStepExpression)exp;
            final Expression lhs = sse.getLhsExpression();
            if (lhs instanceof LocalVariableReference && ((LocalVariableReference) lhs).getBinding() instanceof UserFunctionParameter) {
                final AxisExpression ae = (AxisExpression)sse.getRhsExpression();
                byte axis = ae.getAxis();
                if (axis == AxisInfo.CHILD) {
                    selection = new AncestorQualifiedPattern(new NodeTestPattern(ae.getNodeTest()), AnchorPattern.getInstance(), AxisInfo.PARENT);
                } else if (axis == AxisInfo.DESCENDANT) {
                    selection = new AncestorQualifiedPattern(new NodeTestPattern(ae.getNodeTest()), AnchorPattern.getInstance(), AxisInfo.ANCESTOR);
                }
            }

        }

        // Neither a driving operand nor a parameter step was found, so no transmission watch can
        // be built.
        if (select == null && selection == null) {
            throw new XPathException("No transmission watch for " + exp.toShortString(), "SXST0067", exp.getLocation());
        }

        if (select != null && selection == null) {
            selection = Streamability.toStreamingPattern(select, context.getConfiguration());
        }

        // The item feed wraps the downstream output, so items matched by the trigger pass through
        // this expression's feed before reaching out; a parameter step's pattern already selects
        // the step's own results, which go to out as they are.
        Feed itemFeed = select == null ? out : makeItemFeed(watchManager, out, context);

        if (selection != null) {
            return new Trigger(selection, itemFeed, context);
        }

        // Reached only if toStreamingPattern returned null; the watch is then pushed down
        // recursively into the selected operand, with this feed becoming its output.
        StreamingAdjunct adjunct = makeStreamingAdjunct(getConfiguration(), select);
        if (adjunct instanceof TransmissionAdjunct) {
            return ((TransmissionAdjunct) adjunct).makeTransmissionFlow(watchManager, select, itemFeed, context);
        } else {
            // the watch cannot be pushed down into the subexpression
            throw new XPathException("No transmission filter available for " + select.toShortString(),
                                     "SXST0067", exp.getLocation());
        }

    }

}
