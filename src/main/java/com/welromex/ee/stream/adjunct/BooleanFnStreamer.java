package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * StreamingAdjunct for a call to the function boolean() (or implicit call equivalent to that),
 * where the argument is to be evaluated in streaming mode.
 */
public class BooleanFnStreamer extends InspectionAdjunct implements FeedMaker {

    /**
     * Make a Feed to evaluate the expression in streaming mode
     *
     * @param watchManager supervises the use of virtual copies of the streamed nodes
     * @param out          the Feed to which all nodes matching the pattern in the input document
     *                     must be written
     * @param context      the XPath dynamic context
     * @return a feed which acts as the entry point to the subgraph that evaluates the expression in
     *         streaming mode
     * @throws net.sf.saxon.trans.XPathException
     *          if an error is discovered while constructing the
     *          streaming feed
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out,
                             XPathContext context) throws XPathException {
        return new BooleanFnFeed(getExpression(), out, context);
    }


    /**
     * ItemFeed to implement the BooleanFnStreamer
     */

    public static class BooleanFnFeed extends ItemFeed {

        // number of items seen so far
        int count;

        // true if the first item was an atomic value
        boolean foundAtomic;

        // boolean result
        boolean result;

        public BooleanFnFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        /**
         * Reset the item count and set the boolean result false
         */

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // Both fields are reset so the feed can be reopened; foundAtomic is set again by the
            // first item.
            count = 0;
            result = false;
        }

        /**
         * Process a node or atomic value by operating on the result
         *
         * @param item the item to be processed (with text nodes combined)
         * @throws net.sf.saxon.trans.XPathException
         *          if a dynamic error is detected
         */

        @Override
        public void processItem(Item<?> item) throws XPathException {
            if (hasFailed()) {
                return;
            }
            // Only the first item decides the result; later items matter only to raise an error
            // when the first was atomic.
            if (++count == 1) {
                // EBV of first item
                try {
                    result = ExpressionTool.effectiveBooleanValue(item);
                } catch (XPathException e) {
                    // Errors go to dynamicError, so later items and close skip their work once
                    // hasFailed is true.
                    dynamicError(e);
                    return;
                }
                foundAtomic = (item instanceof AtomicValue);
            } else {
                if (foundAtomic) {
                    // EBV of two or more items, the first of which is atomic
                    try {
                        ExpressionTool.ebvError("a sequence of two or more items starting with an atomic value",
                                                getExpression());
                    } catch (XPathException e) {
                        dynamicError(e);
                        return;
                    }
                }
            }
        }

        /**
         * Generate a single boolean as the final result
         */

        @Override
        public void close() throws XPathException {
            // After a failure no boolean is emitted and the result is not closed; an empty input
            // gives false.
            if (!hasFailed()) {
                getResult().processItem(BooleanValue.get(result));
                super.close();
            }
        }
    }
}
