/*
 * Streams fn:distinct-values over the first argument by passing on each atomic item only the first
 * time its comparison key is seen. The keys are kept in a HashSet for as long as the feed is open.
 * Other arguments use the default feed maker. The collator comes from the bound DistinctValues
 * function when the call targets one; otherwise open evaluates the last argument as a collation
 * name.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming implementation of fn:distinct-values() for the first argument
 */
public class DistinctValuesStreamer extends StreamingAdjunct implements FeedMaker {

    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new DistinctValuesFeed(getExpression(), out, context);
    }

    private static class DistinctValuesFeed extends ItemFeed {

        /**
         * Set in the constructor only when the target function is a DistinctValues; otherwise it
         * stays null until open resolves it.
         */
        private StringCollator collator;
        private HashSet<AtomicMatchKey> lookup;
        int implicitTimezone;


        public DistinctValuesFeed(Expression expr, Feed result, XPathContext context) {
            super(expr, result, context);
            implicitTimezone = context.getImplicitTimezone();
            SystemFunctionCall call = (SystemFunctionCall)expr;
            SystemFunction fn = call.getTargetFunction();
            if (fn instanceof DistinctValues) {
                collator = ((DistinctValues)fn).getStringCollator();
            }
        }

        public void open(Terminator terminator) throws XPathException {
            // Created afresh on each open, so keys seen during an earlier opening do not suppress
            // items now.
            lookup = new HashSet<AtomicMatchKey>(40);
            if (collator == null) {
                SystemFunctionCall call = (SystemFunctionCall)getExpression();
                // The collation name is taken from the last argument. An unknown name is reported
                // as FOCH0002 through dynamicError, and the result is opened either way.
                Expression collationArg = call.getArg(call.getArity() - 1);
                String collationName = collationArg.evaluateAsString(getContext()).toString();
                collator = getContext().getConfiguration().getCollation(collationName);
                if (collator == null) {
                    dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                }
            }
            getResult().open(terminator);
        }

        public void processItem(Item<?> item) throws XPathException {
            if (!hasFailed()) {
                AtomicValue next = (AtomicValue)item;
                // The key is built from the value, the collator and the implicit timezone.
                // HashSet.add returns false when the key is already present, so only the first
                // item with a given key is passed on, unchanged and in arrival order.
                AtomicMatchKey key = next.getXPathComparable(false, collator, implicitTimezone);
                if (lookup.add(key)) {
                    getResult().processItem(item);
                }
            }
        }

    }

}
