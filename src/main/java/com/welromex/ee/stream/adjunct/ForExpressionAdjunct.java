package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A wrapper for the ForExpression instruction to manage its streaming
 */

public class ForExpressionAdjunct extends StreamingAdjunct implements FeedMaker {

    public ForExpressionAdjunct() {}


    /**
     * Determine whether this expression is streamable and if not, explain why.
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        ForExpression exp = (ForExpression) getExpression();
        // The bound sequence must be grounded; a for expression that iterates over streamed nodes
        // is reported as not streamable.
        Posture p = Streamability.getStreamability(exp.getSequence(), contextInfo, reasons).getPosture();
        if (p == Posture.GROUNDED) {
            return super.computeStreamability(contextInfo, reasons);
        } else {
            if (reasons != null) {
                // Variables in the generated-variable namespace do not come from the source text,
                // so the message describes the sequence expression rather than the variable name.
                String desc = exp.getVariableQName().getURI().equals("http://saxon.sf.net/generated-variable") ?
                        exp.getSequence().toShortString() :
                        "bound to the variable $" + exp.getVariableName();
                reasons.add("The expression " + desc +
                        " is capable of delivering streamed nodes (line " +
                        getExpression().getLocation().getLineNumber() + ')');
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

    }


    /**
     * Get a Feed object that can be used for processing an event stream to execute this expression
     *
     * @param watchManager The watch manager - responsible for sub-streaming of streamed nodes
     * @param out          a feed to which the output should be sent
     * @param context      The dynamic context
     * @return a Feed which can be used to execute this expression.
     */
    public Feed makeItemFeed(final WatchManager watchManager, final Feed out, XPathContext context)
            throws XPathException {
        return new ForExpressionFeed(getExpression(), out, context);
    }

    /**
     * Each incoming item is bound to the range variable and the return expression is evaluated,
     * its results being passed downstream.
     */
    public static class ForExpressionFeed extends ItemFeed {

        /**
         * Create an ItemFeed
         *
         * @param expr    the instruction or expression (other than a map or fork) to be executed
         * @param out     the downstream ItemFeed to which the results are written
         * @param context the dynamic context
         */

        public ForExpressionFeed(Expression expr, Feed out, XPathContext context) {
            super(expr, out, context);
        }

        public void processItem(Item<?> item) throws XPathException {
            // The slot is overwritten for each item, so the action always sees the current item
            // only.
            getContext().setLocalVariable(((ForExpression) getExpression()).getLocalSlotNumber(), item);
            SequenceIterator iter = ((ForExpression) getExpression()).getAction().iterate(getContext());
            processItems(iter, getResult());

        }
    }

}
