package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * Streamability rules for a root expression. The expression is motionless; it is climbing
 * unless the context item is grounded or is known to be a document node.
 */

public class RootExpressionAdjunct extends StreamingAdjunct {


    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // Streamed matching for root() is simply a match on the document node.
        return new NodeTestPattern(NodeKindTest.DOCUMENT);
    }

    /**
     * Compute the posture and sweep of this expression. A grounded context item gives grounded and
     * motionless; a document context item keeps its posture and is motionless; otherwise the result is
     * climbing and motionless.
     *
     * @param contextInfo information about the context item
     * @param reasons a list which if non-null is updated with the reason for a climbing result
     * @return the posture and sweep of the expression
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Posture contextItemPosture = contextInfo.getContextItemPosture();
        if (contextItemPosture == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        // Only a context of exactly document type keeps its posture; any other node type could
        // need to climb to reach the root.
        if (contextInfo.getItemType().getUType().equals(UType.DOCUMENT)) {
            return new PostureAndSweep(contextItemPosture, Sweep.MOTIONLESS);
        } else {
            if (reasons != null) {
                reasons.add("Expression " + getExpression().toShortString() + " is free-ranging");
            }
            return PostureAndSweep.CLIMBING_AND_MOTIONLESS;
        }
    }


    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Streaming root() is rejected at run time with SXST0060, even when the static analysis
        // above classified it.
        XPathException err = new XPathException("Streaming is not supported for expression "+getExpression().toShortString());
        err.setErrorCode("SXST0060");
        err.setLocation(getExpression().getLocation());
        throw err;
    }
}
