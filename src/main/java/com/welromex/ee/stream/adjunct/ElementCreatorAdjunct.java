package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ElementCreatorFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.trans.XPathException;

/**
 * Extensions to ElementCreator (the instruction xsl:element)
 */
public class ElementCreatorAdjunct extends ParentConstructorAdjunct implements FeedMaker {

    /**
     * Get a FeedMaker object that can be used to construct the Feed
     *
     * @throws XPathException if feed creation fails for any reason
     */
    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        ElementCreator exp = (ElementCreator)getExpression();
        // the content expression must be the main consuming operand for transmission
        if (Streamability.getConsumingOperand(exp).getChildExpression() == exp.getContentExpression()) {
            return this;
        } else {
            return getDefaultFeedMaker(arg);
        }
    }

    /**
     * Get a feed that delivers streamed events to an ElementCreatorFeed for this instruction
     *
     * @param context the context whose current item we want to watch
     * @throws XPathException if any failure occurs
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The created element is built by ElementCreatorFeed from the events it receives.
        return new ElementCreatorFeed(getExpression(), out, context);
    }

}
