package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.CurrentGroupPattern;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.functions.CurrentGroupCall;
import net.sf.saxon.pattern.Pattern;

/**
 * Streamability logic for the current-group() function.
 */

public class CurrentGroupStreamer extends StreamingAdjunct {

    /**
     * Ask whether a call on the current-group() function is streamable, and if so, with what posture.
     * @param contextInfo information about the context in which the expression appears
     * @param reasons if an expression is found to be non-streamable, add a list of reasons for the error messages
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        CurrentGroupCall exp = (CurrentGroupCall) getExpression();
        ForEachGroup feg = exp.getControllingInstruction();
        // With no controlling xsl:for-each-group there is no group to stream, so the call is
        // classed as roaming and free-ranging.
        if (feg == null) {
            if (reasons != null) {
                reasons.add("The current-group() function has no containing xsl:for-each-group instruction");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        PostureAndSweep ps = Streamability.getStreamability(feg.getSelectExpression(), contextInfo, reasons);
        // A grounded select means the groups are already held in memory, so the call is grounded
        // and motionless whatever follows.
        if (ps.getPosture() == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        // Evaluating the call repeatedly would read the streamed group more than once, so this is
        // not streamable.
        if (exp.isInLoop()) {
            if (reasons != null) {
                reasons.add("The current-group() function is evaluated repeatedly");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // Otherwise the call takes the posture and sweep of the for-each-group select expression.
        return ps;
    }

    /**
     * Get an equivalent streaming pattern.
     * @param config the Saxon Configuration
     * @return the equivalent streaming pattern
     */

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return CurrentGroupPattern.getInstance();
    }


}
