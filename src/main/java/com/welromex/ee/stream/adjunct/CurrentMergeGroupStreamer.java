package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streamability logic for the current-merge-group() function. This function is typically streamable: in fact, it
 * performs a grounded-motionless merge of the groups in the input.
 */

public class CurrentMergeGroupStreamer extends TransmissionAdjunct {

    /**
     * Ask whether a call on the current-merge-group() function is streamable, and if so, with what posture.
     * @param contextInfo information about the context in which the expression appears
     * @param reasons if an expression is found to be non-streamable, add a list of reasons for the error messages
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // This posture is returned in every context, without examining the operands.
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    /**
     * Get an equivalent streaming pattern.
     * @param config the Saxon Configuration
     * @return the equivalent streaming pattern
     */

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return AnchorPattern.getInstance();
    }

    @Override
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, Feed out, XPathContext context) throws XPathException {
        Pattern selection;

        // The anchor pattern fires on the node being watched itself, not on any descendant
        // selection.
        selection = AnchorPattern.getInstance();
        return new Trigger(selection, makeItemFeed(watchManager, out, context), context);
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // With a grounded posture, items are first collected in a GroupingFeed. Otherwise the
        // output feed is returned unchanged.
        if (Streamability.getPosture(getExpression()) == Posture.GROUNDED) {
            return new GroupingFeed(out, context);
        } else {
            // No need to create a buffer: the items are just being copied as they arrive
            return out;
        }
    }

    private class GroupingFeed extends ItemFeed {

        private List<Item> group;

        public GroupingFeed(Feed out, XPathContext context) {
            super(out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            // A new list is made on each open, so items from a previous group are not carried
            // over.
            group = new ArrayList<Item>();
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            group.add(item);
        }

        @Override
        public void close() throws XPathException {
            getResult().open(getTerminator());
            for (Item item : group) {
                getResult().processItem(item);
            }
            getResult().close();
        }
    }

}
