package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for the context item expression ".": its posture is the posture of the
 * context item, and it is motionless.
 */

public class ContextItemExprAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Posture posture = contextInfo.getContextItemPosture();
        if (posture == Posture.ROAMING) {
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return new PostureAndSweep(posture, Sweep.MOTIONLESS);
    }

    /**
     * The streaming pattern for "." matches the anchor node, that is, the context node
     *
     * @param config the configuration
     * @return the anchor pattern
     */

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return AnchorPattern.getInstance();
    }

    /**
     * Get a watch maker that delivers the streamed context node to the destination feed
     *
     * @param forGrouping not used
     * @return a watch maker matching the anchor node, or null if the context item is not a
     * streamed node
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        if (Streamability.getPosture(getExpression()).isIncremental()) {
            return (watchManager, out, context) -> new Trigger(AnchorPattern.getInstance(), out, context);
        }
        return null;
    }
}
