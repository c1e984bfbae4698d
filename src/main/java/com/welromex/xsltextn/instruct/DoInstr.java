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

/**
 * A saxon:do instruction in the stylesheet. This is a void instruction: the action is
 * evaluated and its result discarded.
 */
public class DoInstr extends Instruction {

    private Operand actionOp;

    /**
     * Create a saxon:do expression
     *
     * @param select the action to be evaluated
     */

    public DoInstr(Expression select) {
        // The single operand is the action; its value is never used.
        actionOp = new Operand(this, select, OperandRole.NAVIGATE);
    }

    /**
      * Get the expression that is evaluated
      *
      * @return the select expression
      */

    public Expression getActionExpr() {
        return actionOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        // An Operand is itself an Iterable of operands, so it can be returned directly as the only
        // operand.
        return actionOp;
    }

    /**
     * Get the intrinsic dependencies of this instruction.
     */

    @Override
    public int getIntrinsicDependencies() {
        return 33554432;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        DoInstr exp = new DoInstr(getActionExpr().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    /**
     * Get the name of this instruction for diagnostic and tracing purposes
     */

    @Override
    public int getInstructionNameCode() {
        return 262;
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        Expression select = getActionExpr();
        // materialize forces full evaluation. Iterating lazily without consuming would leave any
        // side effects of the action unperformed. The value is then discarded, so the instruction
        // contributes nothing to the result.
        select.iterate(context).materialize();
        // Null means there is no tail call left to run.
        return null;
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("do", this);
        getActionExpr().export(out);
        out.endElement();
    }

}
