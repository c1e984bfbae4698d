package com.welromex.xsltextn.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * Implements a while instruction: the action is evaluated repeatedly as long as the test is true.
 */

public class While extends Instruction {

    private Operand conditionOp;
    private Operand actionOp;

    /**
     * Create a while expression
     *
     * @param test The boolean expression to be evaluated
     * @param action the expression to be evaluated zero or more times,
     *                  every time the test succeeds
     */

    public While(Expression test, Expression action) {
        // The test is evaluated before every pass, including the first, so the action may run zero
        // times.
        conditionOp = new Operand(this, test, OperandRole.INSPECT);
        actionOp = new Operand(this, action, OperandRole.SAME_FOCUS_ACTION);
    }

    public Expression getTest() {
        return conditionOp.getChildExpression();
    }

    public void setTest(Expression test) {
        conditionOp.setChildExpression(test);
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    public void setAction(Expression action) {
        actionOp.setChildExpression(action);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(conditionOp, actionOp);
    }

    /**
     * Get the name of this instruction for diagnostic and tracing purposes
     */

    @Override
    public int getInstructionNameCode() {
        return 271;
    }

    public Expression getActionExpression() {
        return getAction();
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        While exp = new While(getTest().copy(rebindings), getAction().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public ItemType getItemType() {
        // The result type is the action's item type, as the output is only what the action
        // produces.
        return getAction().getItemType();
    }

    /**
     * Determine whether this instruction creates new nodes.
     * This implementation returns true if the action part of the while can create new nodes
     * (e.g. as a result of direct element constructors in the action part)
     */

    @Override
    public final boolean mayCreateNewNodes() {
        // Returns true unless the action has the special property checked here.
        return !getAction().hasSpecialProperty(8388608);
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // Test and action share the same context on every pass. The loop ends only when the test
        // becomes false, so the action must change something the test depends on.
        while (true) {
            boolean ebv = getTest().effectiveBooleanValue(context);
            if (!ebv) return null;
            // Each pass writes the action's output directly to the current receiver, so results
            // from all passes are concatenated in order.
            getAction().process(context);
        }
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("while", this);
        getTest().export(out);
        getAction().export(out);
        out.endElement();
    }

}
