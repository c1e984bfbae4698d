/*
 * Analyses the streamability of a call on a user-defined function by treating it like an
 * expression with operands. The first operand's usage follows the function's declared
 * streamability, and the other operands' usages follow their declared argument types; the general
 * rules are then applied. Streamed evaluation is not provided: getWatchMaker returns null, and
 * makeItemFeed throws for every declared streamability.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;

public class UserFunctionCallAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Compute the streamability of this function call from its operands and the declared
     * streamability of the target function.
     *
     * @param contextInfo the optimizer's static context item information
     * @param reasons     If streamability analysis shows that the expression is not streamable, this list will be populated
     *                    with messages indicating and explaining the streamability of this and all subexpressions
     * @return the computed streamability
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // We treat this as if it was a set of operands, then check according to its streamability.
        if (reasons == null) {
            // A local list lets reasons be added below without null checks; anything added to it
            // is not returned to the caller.
            reasons = new ArrayList<String>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        final UserFunction target = exp.getFunction();
        FunctionStreamability category = target.getDeclaredStreamability();
        // The usages below are set on the array returned by copy(), and that array is what the
        // general rules are given.
        Operand[] operandCopy = exp.getOperanda().copy();
        // Starts at 1 because operand 0 is the streamed argument, whose usage depends on the
        // category chosen below; each other operand takes the usage implied by the primary type of
        // the matching declared argument.
        for (int i = 1; i < operandCopy.length; i++) {
            operandCopy[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        switch (category) {
            case UNCLASSIFIED:
                throw new AssertionError();
            case INSPECTION: {
                operandCopy[0].setUsage(OperandUsage.INSPECTION);
                return Streamability.generalStreamabilityRules(exp, Arrays.asList(operandCopy), contextInfo, reasons);
            }
            case FILTER: {
                // Transmission usage lets nodes of the first argument pass through to the call's
                // result.
                operandCopy[0].setUsage(OperandUsage.TRANSMISSION);
                return Streamability.generalStreamabilityRules(exp, Arrays.asList(operandCopy), contextInfo, reasons);
            }
            case ASCENT: {
                operandCopy[0].setUsage(OperandUsage.INSPECTION);
                // The general result is then narrowed: a roaming posture or any sweep other than
                // motionless gives roaming and free-ranging, a grounded posture gives grounded and
                // motionless, and anything else gives climbing and motionless, e.g. striding with
                // motionless becomes climbing with motionless.
                PostureAndSweep generalPs = Streamability.generalStreamabilityRules(exp, Arrays.asList(operandCopy), contextInfo, reasons);
                if (generalPs.getPosture() == Posture.ROAMING || generalPs.getSweep() != Sweep.MOTIONLESS) {
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
                if (generalPs.getPosture() == Posture.GROUNDED) {
                    return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
                } else {
                    return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                }
            }
            case ABSORBING:
                throw new AssertionError();
            case SHALLOW_DESCENT:
                throw new AssertionError();
            // Categories not listed above, such as DEEP_DESCENT, are reported as a reason and
            // treated as not streamable by returning roaming and free-ranging.
            default:
                reasons.add("Saxon 9.8 does not implement streamability = " + category);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    /**
     * Returning null means no watch is ever created for this call.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return null;
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        UserFunctionCall call = (UserFunctionCall) getExpression();
        // The target function is resolved against the dynamic context, and only its declared
        // streamability decides which error is raised.
        UserFunction function = call.getTargetFunction(context);
        FunctionStreamability ability = function.getDeclaredStreamability();
        if (ability == FunctionStreamability.UNCLASSIFIED) {
            throw new AssertionError();
        } else {
            throw new XPathException("Streamed calls on functions with streamability = " + ability +
                    " are currently not supported", "SXST0062");
        }
    }

}
