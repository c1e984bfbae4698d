/*
 * Streams fn:remove by filtering its first argument position by position and dropping the item at
 * the requested position.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;

/**
 * Extension of StreamingAdjunct for the Saxon-EE implementation of fn:remove()
 */
public class RemoveStreamer extends FilteringAdjunct implements FeedMaker {

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        SystemFunctionCall fnc = (SystemFunctionCall)getExpression();
        // The position argument is evaluated once, when the filter is made, and its long value is
        // narrowed to int by a plain cast.
        IntegerValue startD = (IntegerValue) fnc.getArg(1).evaluateItem(context);
        int removeIndex = (int)startD.longValue();
        return new RemoveFilter(removeIndex);
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only argument 0, the sequence, is filtered here; the other arguments get the default
        // feed maker.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    private static class RemoveFilter implements FilteringFeed.Filter {

        private int removeIndex;

        public RemoveFilter(int removeIndex) {
            this.removeIndex = removeIndex;
        }

        @Override
        public int matches(Item item, int position) {
            // For example, removeIndex 3 gives 0 for position 3 and 1 for every other position; a
            // removeIndex that matches no position keeps every item.
            return position != removeIndex ? 1 : 0;
        }
    }
}
