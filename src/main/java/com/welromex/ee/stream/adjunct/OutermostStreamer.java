package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;

/**
 * Extension of StreamingAdjunct for the Saxon-EE implementation of outermost()
 */
public class OutermostStreamer extends FilteringAdjunct implements FeedMaker {

    /**
     * Categorize this expression with respect to its streamability
     *
     * @param contextInfo information about the streaming context - primarily the posture of the context item
     * @param reasons a list which if non-null will be updated to give the reason for returning UNCLASSIFIED
     * @return a PostureAndSweep containing the posture and sweep of the expression
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // A crawling input becomes striding, because after filtering no retained node is an
        // ancestor of another retained node.
        if (ps.getPosture() == Posture.CRAWLING) {
            return new PostureAndSweep(Posture.STRIDING, ps.getSweep());
        } else {
            return ps;
        }
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        return new OutermostFilter();
    }

    private static class OutermostFilter implements FilteringFeed.Filter {

        private NodeInfo previous = null;

        public OutermostFilter() {
        }

        @Override
        public int matches(Item item, int position) {
            // Nodes arrive in document order. A node that has the last kept node as
            // ancestor-or-self is nested inside it and is dropped; any other node becomes the new
            // reference.
            if (previous != null && Navigator.isAncestorOrSelf(previous, (NodeInfo)item)) {
                return 0;
            } else {
                previous = (NodeInfo)item;
                return 1;
            }
        }

    }
}
