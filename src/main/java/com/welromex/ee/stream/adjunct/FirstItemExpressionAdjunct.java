/*
 * Streamability and streamed filtering for an expression that keeps only its operand's first item.
 * The posture inherited from the filtering adjunct is adjusted, and a filter decides each item by
 * its position alone.
 */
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
import net.sf.saxon.trans.XPathException;

public class FirstItemExpressionAdjunct extends FilteringAdjunct implements FeedMaker {
	@Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
		PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
		// Only a crawling posture is changed; the sweep is kept, so a crawling/consuming operand
		// becomes striding/consuming.
		if (ps.getPosture() == Posture.CRAWLING) {
			// a crawling operand yields a striding result
			ps = new PostureAndSweep(Posture.STRIDING, ps.getSweep());
		}
		// Any other posture, such as striding or grounded, passes through unchanged.
		return ps;
	}

	@Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed feed) throws XPathException {
		// The filter holds no state and ignores the item itself, so position 2, 3 and later all
		// give 2.
		return new FilteringFeed.Filter() {
			@Override
            public int matches(Item item, int position) {
				// only the first item is selected
				return position == 1 ? 1 : 2;
			}
		};
	}
}
