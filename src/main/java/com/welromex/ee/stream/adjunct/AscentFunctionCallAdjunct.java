package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.oper.OperandArray;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.TypeHierarchy;

/**
  * StreamingAdjunct for a UserFunctionCall where the function contains an ascent operation.
  */

public class AscentFunctionCallAdjunct extends StreamingAdjunct {

    /**
     * <p>Compute streamability detail for a function call.</p>
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo,
                                                List<String> reasons) {
        // A null list is replaced so the reasons added below need no null checks; callers passing
        // null never see them.
        if (reasons == null) {
            reasons = new ArrayList<String>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        OperandArray operands = exp.getOperanda();
        // The first argument carries the ascent node, so it is marked as transmission; the others
        // take their usage from the declared parameter type.
        operands.getOperand(0).setUsage(OperandUsage.TRANSMISSION);
        for (int i = 1; i < operands.getNumberOfOperands(); i++) {
            operands.getOperand(i).setUsage(
                    Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        // Any sweep other than motionless, or a roaming posture, makes the call free-ranging and
        // not streamable.
        PostureAndSweep ps = Streamability.generalStreamabilityRules(exp, operands, contextInfo, reasons);
        if (ps.getSweep() != Sweep.MOTIONLESS) {
            reasons.add("The sweep of the function is not motionless");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (ps.getPosture() == Posture.ROAMING) {
            reasons.add("The posture of the function is roaming");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (ps.getPosture() == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        // we have established that the call has an ascent posture; we now need to know whether
        // the function returns the ascent node or a new node constructed from the ascent node.
        // The declared result type, compared with node(), decides this.
        TypeHierarchy typeHierarchy = getConfiguration().getTypeHierarchy();
        // A relationship code other than 4 means the result type may overlap node(), so the call
        // is treated as returning the climbing node itself; code 4 means it cannot be a node.
        if (typeHierarchy.relationship(target.getResultType().getPrimaryType(),
                AnyNodeTest.getInstance()) != 4) {
            return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
        } else {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
    }

}
