package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SequenceInstr;

/**
 * Streaming adjunct for xsl:sequence: the instruction delivers the value of its select
 * expression unchanged, so it has the posture and sweep of that expression, and streamed items
 * pass straight through it.
 */

public class SequenceInstrAdjunct extends TransmissionAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        return Streamability.getStreamability(((SequenceInstr) getExpression()).getBaseExpression(), contextInfo, reasons);
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
        return new FilteringFeed(out, context, new FilteringFeed.TransparentFilter());
    }
}
