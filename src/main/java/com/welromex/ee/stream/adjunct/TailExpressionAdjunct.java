/*
 * Streams a tail expression by filtering its input and keeping only the items from the
 * expression's start position onward.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

public class TailExpressionAdjunct extends FilteringAdjunct {

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) {
        // The start is read each time a filter is made. With start 2, position 1 gives 0 and
        // positions 2 and later give 1, so only the first item is dropped.
        int start = ((TailExpression) getExpression()).getStart();
        // 1: item is selected, 0: item comes before the start position
        return (Item item, int position) -> position >= start ? 1 : 0;
    }
}
