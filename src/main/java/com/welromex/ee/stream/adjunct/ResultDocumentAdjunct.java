/*
 * Streams xsl:result-document when its content consumes the stream, using a feed that opens the
 * destination at the start of the content and ends and closes it at the end. Otherwise the
 * parent-constructor behaviour applies.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming extension of xsl:result-document
 */

public class ResultDocumentAdjunct extends ParentConstructorAdjunct {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        ResultDocument inst = (ResultDocument) getExpression();
        if (Streamability.getSweep(inst.getContentExpression()) == Sweep.CONSUMING) {
            // The lambda ignores watchManager and makes a fresh ResultDocumentFeed on each call.
            return (watchManager, out, context) -> new ResultDocumentFeed(getExpression(), out, context);
        } else {
            return super.getFeedMaker(arg);
        }
    }

    public static class ResultDocumentFeed extends ComplexNodeEventFeed {

        public ResultDocumentFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        protected void processLeft(XPathContext context) throws XPathException {
            ResultDocument instr = (ResultDocument)getExpression();
            // The receiver returned by the instruction becomes this feed's receiver, so the
            // streamed content events are written to it until processRight.
            Receiver out = instr.processLeft(context);
            setReceiver(out);
        }

        @Override
        protected void processRight(XPathContext context) throws XPathException {
            Receiver out = getReceiver();
            // close runs in finally, so the destination is closed even when endDocument fails;
            // that failure is rethrown with this context attached.
            try {
                out.endDocument();
            } catch (XPathException err) {
                err.setXPathContext(context);
                throw err;
            } finally {
                out.close();
            }
        }
    }



}
