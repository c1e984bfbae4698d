package com.welromex.ee.stream.feed;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FilterIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * This implementation of {@code Feed} represents a {@code FilterExpression} whose input is
 * buffered. We accumulate the input sequence, and then apply the filter in the normal way,
 * passing the output to the result feed.
 */

public class BufferingFilterExpressionFeed extends ItemFeed {

    Expression filter;
    private List<Item> inputValue;
    XPathContext localContext;

    public BufferingFilterExpressionFeed(Expression expr, Feed result, XPathContext context) {
        super(expr, result, context);
        // Only the predicate is kept; the base of the filter is replaced by the buffered input.
        this.filter = ((FilterExpression)expr).getActionExpression();
        this.localContext = context;
        inputValue = new ArrayList<>(4);
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
        inputValue.add(item);
    }

    @Override
    public void close() throws XPathException {
        Sequence<?> extent = SequenceExtent.makeSequenceExtent(inputValue);
        XPathContext c2 = localContext.newMinorContext();
        // Tracking focus gives the predicate a context item and position for each buffered item,
        // so numeric predicates work as usual.
        FocusIterator<?> iter = c2.trackFocus(extent.iterate());
        SequenceIterator<?> filterIter = new FilterIterator<>(iter, filter, c2);
        Feed result = getResult();
        processItems(filterIter, result);
        result.close();
    }
}
