package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Extended capabilities of the f:filter function for streamability analysis
 */
public class FilterFnStreamer extends FilteringAdjunct {

    /**
     * Create a filter that applies the supplied function to each item
     *
     * @param context the dynamic evaluation context
     * @param out     the Feed to which selected items are to be delivered
     * @throws XPathException if the function argument cannot be evaluated
     */
    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        // The function argument is evaluated once, when the filter is made, and not once for each
        // item.
        final Function function = (Function) exp.getArg(1).evaluateItem(context);
        // One argument array is reused for every call, so matches is not safe to call for more
        // than one item at the same time.
        final Sequence[] args = SequenceTool.makeSequenceArray(1);
        return new FilteringFeed.Filter() {
            @Override
            public int matches(Item item, int position) throws XPathException {
                args[0] = item;
                // The cast assumes the function returns a boolean first item. Only the head of the
                // result is read.
                return ((BooleanValue) function.call(context, args).head()).getBooleanValue() ? 1 : 0;
            }
        };
    }

}
