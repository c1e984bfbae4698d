/*
 * Decides the posture and sweep of a variable reference from the kind of its binding. A local
 * reference to a let bound to the context item takes that item's posture, or becomes climbing and
 * motionless when it sits inside a repeatedly evaluated operand. A local variable binding becomes
 * climbing when the reference is in a repeated operand under a pattern that sets the same binding
 * as current. A user function parameter is judged by the function's declared streamability and the
 * parameter's cardinality; all other cases give grounded and motionless. For patterns, every
 * reference maps to the same streaming function-argument pattern.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternThatSetsCurrent;
import net.sf.saxon.pattern.StreamingFunctionArgumentPattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.value.Cardinality;

public class VariableReferenceAdjunct extends StreamingAdjunct {
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // The pattern does not depend on which variable is referenced; every reference gets the
        // same instance.
        return StreamingFunctionArgumentPattern.getInstance();
    }



    /**
     * Compute the streamability of this variable reference.
     *
     * @param contextInfo the optimizer's static context item information
     * @param reasons     If streamability analysis shows that the expression is not streamable, this list will be populated
     *                    with messages indicating and explaining the streamability of this and all subexpressions
     * @return the computed streamability
     */

    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        VariableReference var = (VariableReference) getExpression();
        if (var instanceof LocalVariableReference) {
            LocalBinding binding = ((LocalVariableReference) var).getBinding();
            // Applies only when the let's bound sequence is the context item expression itself.
            if (binding instanceof LetExpression &&
                    ((LetExpression) binding).getSequence() instanceof ContextItemExpression) {
                ContextItemExpression cie = (ContextItemExpression) ((LetExpression) binding).getSequence();
                // A context item with no recorded posture, or a grounded one, falls to the else
                // branch and gives grounded and motionless.
                if (Streamability.getPostureAndSweepIfKnown(cie) != null && Streamability.getPosture(cie) != Posture.GROUNDED) {
                    // If the reference is inside a repeatedly evaluated operand below the binding
                    // expression then the posture becomes climbing.


                    Expression e = var;
                    Expression refParent;
                    // Climbs from the reference towards the let, checking at each level whether
                    // the child is held in an operand evaluated repeatedly; the first such operand
                    // gives climbing and motionless. The check runs before the test for the
                    // binding, so the let's own operand holding the path is examined too. Reaching
                    // the let without a hit returns the context item's own posture and sweep. The
                    // loop relies on the let being an ancestor of the reference.
                    while (true) {
                        refParent = e.getParentExpression();
                        boolean inRepeatedOperand = false;
                        for (Operand o : refParent.operands()) {
                            if (o.getChildExpression() == e) {
                                if (o.isEvaluatedRepeatedly()) {
                                    inRepeatedOperand = true;
                                    break;
                                }
                            }
                        }

                        if (inRepeatedOperand) {
                            return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                        }
                        if (refParent == binding) {
                            break;
                        }
                        e = refParent;
                    }
                    return Streamability.getPostureAndSweepIfKnown(cie);
                } else {
                    return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
                }
            } else if (binding instanceof LocalVariableBinding) {
                // Walks every ancestor up to the root. Once a repeated operand is seen, the flag
                // stays set, so only an ancestor at or above that point that is a
                // PatternThatSetsCurrent whose current binding is this one gives climbing;
                // otherwise control continues to the checks below.
                Expression e = var;
                Expression refParent = e.getParentExpression();
                boolean inRepeatedOperand = false;
                while (refParent != null) {
                    if (!inRepeatedOperand) {
                        for (Operand o : refParent.operands()) {
                            if (o.getChildExpression() == e) {
                                if (o.isEvaluatedRepeatedly()) {
                                    inRepeatedOperand = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (inRepeatedOperand &&
                            refParent instanceof PatternThatSetsCurrent &&
                            ((PatternThatSetsCurrent) refParent).getCurrentBinding() == binding) {

                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    }
                    e = refParent;
                    refParent = e.getParentExpression();
                }
            } 
            // The parameter's cardinality matters: a type allowing many items gives roaming and
            // free-ranging, except under ABSORBING, which gives striding and consuming. A single
            // item gives striding and motionless, except under ASCENT, which gives climbing; e.g.
            // element()* in an absorbing function gives striding and consuming, while element() in
            // an ascent function gives climbing and motionless.
            if (binding instanceof UserFunctionParameter) {
                FunctionStreamability ability = ((UserFunctionParameter) binding).getFunctionStreamability();
                switch (ability) {
                    case UNCLASSIFIED:
                        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
                    case INSPECTION:
                        return Cardinality.allowsMany(binding.getRequiredType().getCardinality()) ?
                                PostureAndSweep.ROAMING_AND_FREE_RANGING : new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case FILTER:
                        return Cardinality.allowsMany(binding.getRequiredType().getCardinality()) ?
                                PostureAndSweep.ROAMING_AND_FREE_RANGING : new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case ASCENT:
                        return Cardinality.allowsMany(binding.getRequiredType().getCardinality()) ?
                                PostureAndSweep.ROAMING_AND_FREE_RANGING : new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case DEEP_DESCENT:
                        return Cardinality.allowsMany(binding.getRequiredType().getCardinality()) ?
                                PostureAndSweep.ROAMING_AND_FREE_RANGING : new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case ABSORBING:
                        return Cardinality.allowsMany(binding.getRequiredType().getCardinality()) ?
                                new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING) :
                                new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case SHALLOW_DESCENT:
                        return Cardinality.allowsMany(binding.getRequiredType().getCardinality()) ?
                                PostureAndSweep.ROAMING_AND_FREE_RANGING : new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    default:
                        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
                }
            }
        }
        // Reached for non-local references and for local bindings matched by none of the cases
        // above.
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

}
