package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class TryCatchAdjunct extends TransmissionAdjunct implements FeedMaker  {

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context)
            throws XPathException {
        return new TryCatchFeed(getExpression(), out, context);
    }

    /**
     * Feed for a streamed try/catch: the output of the try expression is buffered and only passed on
     * when the feed is closed. If a dynamic error occurs, the first matching catch clause is evaluated
     * and its result is sent to the output instead.
     */

    public static class TryCatchFeed extends ItemFeed {

        private SequenceOutputter collector;
        private boolean done = false;
        private boolean open = false;

        public TryCatchFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            collector = new SequenceOutputter(getPipelineConfiguration());
            open = true;
        }

        /**
         * Get the Receiver that buffers the output of the try expression.
         *
         * @return the active Receiver
         */
        public SequenceReceiver getReceiver() {
            return collector;
        }

        public void processItem(Item<?> item) throws XPathException {
            collector.append(item);
        }

        /**
         * Buffered items are released only on a normal close, so no partial try output reaches the
         * result when an error arrives before close.
         */
        public void close() throws XPathException {
            collector.close();
            for (Item i : collector.getList()) {
                getResult().processItem(i);
            }
            super.close();
        }

        /**
         * Method to be called when a dynamic error occurs
         *
         * @param err the error
         */

        public void dynamicError(XPathException err) throws XPathException {
            // A global error is downgraded and re-thrown without running any catch clause.
            if (err.isGlobalError()) {
                err.setIsGlobalError(false);
            } else if (done) {
                return;
            } else {
                // An error can arrive before open, so the feed is opened here to have a valid
                // context and collector.
                if (!open) {
                    open(new Terminator());
                }
                done = true;

                StructuredQName code = err.getErrorCodeQName();
                for (TryCatch.CatchClause clause : ((TryCatch) getExpression()).getCatchClauses()) {
                    // A missing error code is replaced by a fixed Saxon code so that wildcard
                    // catch clauses can still match.
                    if (code == null) {
                        code = new StructuredQName("saxon", "http://saxon.sf.net/", "XXXX9999");
                    }
                    if (clause.nameTest.matches(code)) {
                        Expression caught = clause.catchOp.getChildExpression();
                        XPathContextMajor catchContext = getContext().newContext();
                        catchContext.setCurrentException(err);
                        SequenceIterator iter = caught.iterate(catchContext);
                        // The buffered try output is discarded; only the catch result is sent on,
                        // and the result is closed here because close() will not run this feed's
                        // flush.
                        processItems(iter, getResult());
                        getResult().close();
                        return;
                    }
                }
            }
            // nothing caught it: re-throw
            err.setHasBeenReported(false);
            throw err;
        }
    }

}
