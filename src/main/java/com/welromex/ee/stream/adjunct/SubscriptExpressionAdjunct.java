/*
 * Streams a subscript expression by filtering the items of its streamed operand, using a
 * subsequence filter whose range holds one position, the evaluated subscript.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * Streaming implementation of a SubscriptExpression (a[2])
 */
public class SubscriptExpressionAdjunct extends FilteringAdjunct implements FeedMaker {

    public SubscriptExpressionAdjunct() {}

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Operand 0, the sequence being subscripted, is fed by this adjunct itself; any other
        // operand gets the default feed maker.
        return arg==0 ? this :getDefaultFeedMaker(arg);
    }


    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        SubscriptExpression fnc = (SubscriptExpression) getExpression();
        NumericValue startD = (NumericValue) fnc.getSubscriptExpression().evaluateItem(context);
        // A whole subscript such as 3.0 gives the range 3 to 3. A fractional one such as 2.5 gives
        // -1, and then matches returns 2 (after the range) for every position from 0 upward.
        int subscript = startD.isWholeNumber() ? (int) startD.round(0).longValue() : -1;
        return new SubsequenceStreamer.SubsequenceFilter(subscript, subscript);
    }

}
