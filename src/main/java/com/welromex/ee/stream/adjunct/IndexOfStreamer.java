/*
 * Streams index-of(): each item of the first argument arrives through a feed, gets a 1-based
 * position and is compared with the search value, and the position of every equal item is pushed
 * downstream as an integer. The comparer and the search value are worked out once when the feed
 * opens, so open must run before any item arrives.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;

/**
 * Streaming evaluator for index-of()
 */
public class IndexOfStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Get the FeedMaker that acts on the output of (that is, downstream stages of)
     * the current expression
     * @return this for the first argument, otherwise the default feed maker for the argument
     */
    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only argument 0, the sequence being searched, is wrapped in an IndexOfFeed; the search
        // value and any collation are evaluated in open rather than streamed, so the other
        // arguments get the default feed maker.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new IndexOfFeed(getExpression(), out, context);
    }


    private static class IndexOfFeed extends ItemFeed {

        AtomicValue search;
        AtomicComparer comparer;
        /**
         * The 1-based position of the latest item seen; it is reset to zero in open, so a reopened
         * feed starts counting afresh.
         */
        int count;

        public IndexOfFeed(Expression expr, Feed result, XPathContext context) {
            super(expr, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // find the relevant comparer
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            SystemFunction fn = call.getTargetFunction();
            // When the call's target is the built-in IndexOf function, its own comparer is used;
            // any other target is taken to carry the collation name as its final argument, and
            // that name is looked up in the configuration.
            if (fn instanceof IndexOf) {
                comparer = ((IndexOf) fn).getAtomicComparer(getContext());
            } else {
                // the collation is supplied as the last argument
                Expression collationArg = call.getArg(call.getArity() - 1);
                String collationName = collationArg.evaluateAsString(getContext()).toString();
                StringCollator collator = getContext().getConfiguration().getCollation(collationName);
                if (collator == null) {
                    // An unknown collation name is reported as FOCH0002 through the feed's dynamic
                    // error handling.
                    dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                }
                comparer = new GenericAtomicComparer(collator, getContext());
            }
            Expression searchArg = call.getArg(1);
            // The search value, argument 1, is evaluated once per open and cast to a single atomic
            // value.
            search = (AtomicValue) searchArg.evaluateItem(getContext());
            count = 0;
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            if (!hasFailed()) {
                count++;
                // Example: items ("a","b","a") with search "a" take counts 1, 2 and 3 and emit 1
                // and 3; nothing is counted or emitted once the feed has failed.
                if (comparer.comparesEqual((AtomicValue) item, search)) {
                    getResult().processItem(new Int64Value(count));
                }
            }
        }


    }

}
