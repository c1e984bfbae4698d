package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.ErrorType;

/**
 * An Adjunct to handle a Literal in streaming mode.
 */
public class LiteralAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Compute the streamability of the literal, which is always grounded and motionless.
     *
     * @param contextInfo information about the context item
     * @param reasons     list to which reasons for non-streamability may be added
     * @return the computed streamability
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A literal reads no streamed input, so this holds for every context.
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    /**
     * Convert the literal to a streaming pattern. An empty sequence gives a pattern that matches nothing;
     * otherwise the default conversion is used.
     */

    public Pattern toStreamingPattern(Configuration config) {
        Literal exp = (Literal) getExpression();
        if (Literal.isEmptySequence(exp)) {
            // ErrorType matches no item, so the empty sequence becomes a pattern that never fires.
            return new NodeTestPattern(ErrorType.getInstance());
        } else {
            return super.toStreamingPattern(config);
        }
    }


    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new LiteralItemFeed(getExpression(), out, context);
    }

    public class LiteralItemFeed extends ItemFeed {

        public LiteralItemFeed(Expression exp, Feed out, XPathContext context) {
            super(exp, out, context);
        }

        /**
         * The whole value is emitted on open, ahead of any streamed event, because it needs no
         * input; an empty literal emits nothing.
         */
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            Feed out = getResult();
            if (!Literal.isEmptySequence(getExpression())) {
                GroundedValue value = ((Literal) getExpression()).getValue();
                // A single item is pushed directly; a longer sequence is pushed one item at a time
                // from its iterator.
                if (value instanceof Item) {
                    out.processItem((Item) value);
                } else {
                    UnfailingIterator iter = value.iterate();
                    processItems(iter, out);
                }
            }
        }

        public void processItem(Item<?> item) throws XPathException {
            // a literal has no streamed input, so nothing arrives here
        }

    }
}
