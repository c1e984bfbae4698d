package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Operand;

/**
 * Streaming adjunct for the test {@code position() = last()} (an IsLastExpression). Whether the
 * current item is the last one can only be known by looking ahead; that is possible, while
 * streaming, only in a predicate of a filter expression, whose items are then buffered (see
 * {@code FilterExpressionAdjunct}). Anywhere else the test makes a streamed focus free-ranging.
 */

public class IsLastExprAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        if (contextInfo.getContextItemPosture() == Posture.GROUNDED || isInPredicate(getExpression())) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        if (reasons != null) {
            reasons.add("The expression " + getExpression().toShortString() +
                                (getExpression().getLocation().getLineNumber() > 0 ?
                                         " on line " + getExpression().getLocation().getLineNumber() : "") +
                                " uses last() for streamed items, which requires look-ahead");
        }
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }

    /**
     * Ask whether the expression is within the predicate of a filter expression, with the focus
     * of that predicate
     */

    private static boolean isInPredicate(Expression exp) {
        Expression child = exp;
        Expression parent = child.getParentExpression();
        while (parent != null) {
            if (parent instanceof FilterExpression && ((FilterExpression) parent).getFilter() == child) {
                return true;
            }
            for (Operand o : parent.operands()) {
                if (o.getChildExpression() == child && !o.hasSameFocus()) {
                    return false;
                }
            }
            child = parent;
            parent = child.getParentExpression();
        }
        return false;
    }
}
