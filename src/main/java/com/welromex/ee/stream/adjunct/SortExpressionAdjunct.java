package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.sort.SortExpression;

/**
 * Streaming adjunct for a sort (xsl:perform-sort, or xsl:sort within xsl:for-each and
 * xsl:apply-templates). Sorting needs all the items at once, so the population must be grounded;
 * the sort keys are then analysed by the general rules.
 */

public class SortExpressionAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        SortExpression exp = (SortExpression) getExpression();
        PostureAndSweep selectPS = Streamability.getStreamability(exp.getSelect(), contextInfo, reasons);
        if (selectPS.getPosture() != Posture.GROUNDED) {
            if (reasons != null) {
                reasons.add("Sorting is not possible during streamed evaluation (the sequence to be sorted, " +
                                    exp.getSelect().toShortString() + ", is " + selectPS.getPosture() + ")");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);
    }
}
