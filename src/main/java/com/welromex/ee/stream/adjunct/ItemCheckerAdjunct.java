/*
 * Gives streaming support to an item-type check wrapped around a base expression. At run time the
 * items pass through an ItemCheckingFeed. Statically the check takes on the base expression's
 * streamability, except when the required type needs look-ahead.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemCheckingFeed;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.trans.XPathException;

public class ItemCheckerAdjunct extends TransmissionAdjunct implements FeedMaker {

    /** Compute streamability, treating a check against a document node test as roaming and free-ranging */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        ItemChecker expr = (ItemChecker) getExpression();
        PostureAndSweep base = Streamability.getStreamability(expr.getBaseExpression(), contextInfo, reasons);
        // A base that is already roaming or free-ranging cannot get any worse, so it is returned
        // unchanged and no further reason is added.
        if (base.getPosture() == Posture.ROAMING || base.getSweep() == Sweep.FREE_RANGING) {
            return base;
        }
        if (expr.getRequiredType() instanceof DocumentNodeTest) {
            // Checking against a document node test requires look-ahead
            if (reasons != null) {
                reasons.add("The node-test " + expr.getRequiredType() + " requires look-ahead");
            }
            // Any other base is downgraded to roaming and free-ranging when the required type is a
            // document node test; the reason is recorded only when a reason list is supplied.
            return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
        }
        return base;
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new ItemCheckingFeed(getExpression(), out, context);
    }
}
