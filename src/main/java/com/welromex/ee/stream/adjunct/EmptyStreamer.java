package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * An extension to the f:empty expression to create a streaming implementation for motionless arguments.
 */

public class EmptyStreamer extends InspectionAdjunct implements FeedMaker {

    /**
     * Get a feed that delivers false as soon as an item is found and terminates,
     * or true at close if no item was found
     *
     * @param context the context whose current item we want to watch
     * @throws XPathException if any failure occurs
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {

            boolean found = false;

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                // Resetting on open lets the same feed be reused for more than one evaluation.
                found = false;
            }

            @Override
            public void processItem(Item<?> item) throws XPathException {
                if (!found) {
                    // The result is written and closed before termination, because no more input
                    // arrives after terminate.
                    getResult().processItem(BooleanValue.FALSE);
                    found = true;
                    getResult().close();
                    getTerminator().terminate();
                }
            }

            @Override
            public void close() throws XPathException {
                if (!found) {
                    getResult().processItem(BooleanValue.TRUE);
                    getResult().close();
                }
                // Because found stays set here, a close call after termination does not send a
                // second result.
                found = true;
            }
        };
    }


}
