/*
 * Decides the posture and sweep of an attribute-set invocation from the context posture, the
 * streamable declaration and the analysed body of the resolved set. A grounded context passes at
 * once. Otherwise the declaration is checked first, then the body is analysed with the same
 * context information. Any failure yields roaming and free-ranging, with a reason added when a
 * list is supplied.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.UseAttributeSet;

/**
 * Streaming adjunct for the invocation of an attribute set (use-attribute-sets). With a streamed
 * context node, the attribute set must be declared streamable, and its body must be grounded and
 * motionless (XSLT 3.0 section 10.2.3).
 */

public class UseAttributeSetAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A grounded context node means no streamed input is read, so neither the declaration nor
        // the body needs checking.
        if (contextInfo.getContextItemPosture() == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        UseAttributeSet exp = (UseAttributeSet) getExpression();
        AttributeSet target = exp.getTargetAttributeSet();
        // When the target is not bound, the declaration recorded on the invocation itself decides.
        boolean streamable = target != null ? target.isDeclaredStreamable() : exp.isDeclaredStreamable();
        if (!streamable) {
            if (reasons != null) {
                reasons.add("The attribute set " + exp.getTargetAttributeSetName().getDisplayName() +
                                    " is used with a streamed context node, but is not declared streamable");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // Without a resolved target or body, the declaration alone decides, and the result is
        // grounded and motionless.
        if (target != null && target.getBody() != null) {
            PostureAndSweep ps = Streamability.getStreamability(target.getBody(), contextInfo, reasons);
            // For example, a body that is grounded but consuming is rejected here, because its
            // sweep is not motionless.
            if (ps.getPosture() != Posture.GROUNDED || ps.getSweep() != Sweep.MOTIONLESS) {
                if (reasons != null) {
                    reasons.add("The body of the attribute set " + exp.getTargetAttributeSetName().getDisplayName() +
                                        " is " + ps + ", but it must be grounded and motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }
}
