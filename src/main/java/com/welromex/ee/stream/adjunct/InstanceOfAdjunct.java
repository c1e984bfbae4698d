/*
 * Evaluates an instance-of test over a streamed sequence by checking each item against the
 * required item type and counting items against the required cardinality. The first failure emits
 * false, closes the result and terminates the stream; otherwise the answer is decided and written
 * at close.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * Streaming evaluator for instance of.
 */
public class InstanceOfAdjunct extends InspectionAdjunct implements FeedMaker {

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new InstanceOfFeed(getExpression(), out, context);
    }

    private static class InstanceOfFeed extends ItemFeed {

        ItemType itemType;
        int count;
        int cardinality;
        boolean matchesSoFar;

        public InstanceOfFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
            itemType = ((InstanceOfExpression)exp).getRequiredItemType();
            cardinality = ((InstanceOfExpression)exp).getRequiredCardinality();
            matchesSoFar = true;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // Resetting count and matchesSoFar here lets the same feed be opened again for a new
            // sequence.
            count = 0;
            matchesSoFar = true;
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            if (matchesSoFar) {
                if (!itemType.matches(item, getContext().getConfiguration().getTypeHierarchy())) {
                    matchesSoFar = false;
                }
                count++;
                // Only the second item needs this check: for xs:integer (exactly one), items 1
                // then 2 reach count 2 and fail here without waiting for the end of the sequence.
                if (count == 2 && !Cardinality.allowsMany(cardinality)) {
                    matchesSoFar = false;
                }
                // From here on matchesSoFar stays false, so later items and close emit nothing,
                // and only one result is written.
                if (!matchesSoFar) {
                    getResult().processItem(BooleanValue.FALSE);
                    getResult().close();
                    getTerminator().terminate();
                }
            }
        }

        @Override
        public void close() throws XPathException {
            if (matchesSoFar) {
                // An empty sequence fails only when the cardinality forbids empty: it is an
                // instance of xs:integer? but not of xs:integer.
                if (count == 0 && !Cardinality.allowsZero(cardinality)) {
                    matchesSoFar = false;
                }
                getResult().processItem(BooleanValue.get(matchesSoFar));
                getResult().close();
            }
        }



    }

}
