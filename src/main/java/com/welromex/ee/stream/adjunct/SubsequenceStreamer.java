package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Subsequence_3;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

public class SubsequenceStreamer extends FilteringAdjunct implements FeedMaker {

    public SubsequenceStreamer() {}

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg==0 ? this :getDefaultFeedMaker(arg);
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        SystemFunctionCall fnc = (SystemFunctionCall)getExpression();
        Subsequence_3 fn = (Subsequence_3) fnc.getTargetFunction();
        NumericValue startD = (NumericValue) fnc.getArg(1).evaluateItem(context);
        // Arguments are rounded as fn:subsequence requires; for example start 1.6 and length 2.4
        // give first 2, len 2, last 3. The casts from double keep values beyond the int range at
        // its ends, and make NaN (for example -INF + INF) 0.
        int first = (int) startD.round(0).getDoubleValue();
        int last;
        if (fn.getArity() == 3) {
            NumericValue lenD = (NumericValue) fnc.getArg(2).evaluateItem(context);
            last = (int) (startD.round(0).getDoubleValue() + lenD.round(0).getDoubleValue() - 1);
        } else {
            // With only two arguments the range runs to the end of the sequence.
            last = Integer.MAX_VALUE;
        }
        return new SubsequenceFilter(first, last);
    }

    /**
     * Positions are 1-based and the range is inclusive at both ends; returning 2 lets the caller
     * stop reading once the range is passed.
     */
    public static class SubsequenceFilter implements FilteringFeed.Filter {
        private int first;
        private int last;

        public SubsequenceFilter(int first, int last) {
            this.first = first;
            this.last = last;
        }

        // 0: before the range, 1: within it, 2: after it
        @Override
        public int matches(Item item, int position) throws XPathException {
            if (position < first) {
                return 0;
            } else if (position <= last) {
                return 1;
            } else {
                return 2;
            }
        }
    }

}
