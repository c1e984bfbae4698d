package com.welromex.ee.update;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * A copy modify expression, as defined in XQuery Update
 */

public class CopyModifyExpression extends Expression {

    private int validationMode;
    private Operand updateOp;
    private Operand returnOp;
    private Operand copyBindingsOp;

    /**
     * Create a copy-modify expression
     *
     * @param updateExp Expression in the modify clause, saying how to update the copied nodes
     * @param returnExp Expression that is evaluated using the value returned by "copy"
     * @param validationMode validation mode for the result of the copy-modify
     */

    public CopyModifyExpression(Expression updateExp, Expression returnExp,
                                int validationMode) {
        updateOp = new Operand(this, updateExp, OperandRole.SINGLE_ATOMIC);
        returnOp = new Operand(this, returnExp, OperandRole.SAME_FOCUS_ACTION);
        // copyBindingsOp starts out pointing at the return expression; callers are expected to
        // replace it through setCopyBindings.
        copyBindingsOp = new Operand(this, returnExp, OperandRole.SINGLE_ATOMIC);
        this.validationMode = validationMode;
    }

    @Override
    public Iterable<Operand> operands() {
        // The order here, modify, return and then copy bindings, is the order in which generic
        // tree walks visit the children.
        return operandList(updateOp, returnOp, copyBindingsOp);
    }

    public Expression getUpdateExp() {
        return updateOp.getChildExpression();
    }

    public void setUpdateExp(Expression updateExp) {
        updateOp.setChildExpression(updateExp);
    }

    public Expression getReturnExp() {
        return returnOp.getChildExpression();
    }

    public void setReturnExp(Expression returnExp) {
        returnOp.setChildExpression(returnExp);
    }

    public Expression getCopyBindings() {
        return copyBindingsOp.getChildExpression();
    }

    public void setCopyBindings(Expression copyBindings) {
        copyBindingsOp.setChildExpression(copyBindings);
    }

    @Override
    public int computeCardinality() {
        return getReturnExp().getCardinality();
    }

    @Override
    public ItemType getItemType() {
        return getReturnExp().getItemType();
    }

    /**
     * Test whether this is an updating expression (as defined in the XQuery update specification)
     *
     * @return false: the result of this expression is not a pending update list
     */
    @Override
    public boolean isUpdatingExpression() {
        return false;
    }

    /**
     * Check that the modify clause is an updating expression and the return clause is not
     *
     * @throws net.sf.saxon.trans.XPathException if the modify clause is not allowed in an updating
     * context (XUST0002), or if the return clause is an updating expression (XUST0001)
     */

    @Override
    public void checkForUpdatingSubexpressions() throws XPathException {
        // The modify clause has to yield updates (or be () or error()), and the return clause must
        // not, because the return clause is evaluated as a normal expression.
        if (ExpressionTool.isNotAllowedInUpdatingContext(getUpdateExp())) {
            throw new XPathException(
                    "Expression in modify clause must be an updating expression (or () or error())", "XUST0002");
        }
        if (getReturnExp().isUpdatingExpression()) {
            throw new XPathException(
                    "Expression in return clause must not be an updating expression", "XUST0001");
        }
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @param rebindings variables that need to be re-bound in the copy
     * @return the copy of the original expression
     */

    @Override
    public Expression copy(RebindingMap rebindings) {
        CopyModifyExpression exp = new CopyModifyExpression(
                getUpdateExp().copy(rebindings), getReturnExp().copy(rebindings),
                validationMode);
        ExpressionTool.copyLocationInfo(this, exp);
        // The constructor only seeds the bindings from the return expression, so the bindings are
        // copied separately to keep the copy faithful.
        exp.setCopyBindings(getCopyBindings().copy(rebindings));
        return exp;
    }

    /**
     * Return the preferred evaluation mode for this expression
     */
    @Override
    public int getImplementationMethod() {
        return Expression.EVALUATE_METHOD | Expression.ITERATE_METHOD | Expression.PROCESS_METHOD;
    }

    /**
    * Get the name of this expression for diagnostics and EXPLAIN output
    */

    @Override
    public String getExpressionName() {
        return "copy-modify";
    }

    /**
     * Diagnostic print of expression structure. The expression is written to the supplied
     * expression presenter
     *
     * @param out the expression presenter used to display the structure
     */

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("copyModify", this);
        out.startElement("copyBindings", this);
        getCopyBindings().export(out);
        out.endElement();
        out.startElement("modify", this);
        getUpdateExp().export(out);
        out.endElement();
        out.startElement("return", this);
        getReturnExp().export(out);
        out.endElement();
        out.endElement();
    }

    /**
     * Return an enumeration over the result of the expression
     */

    @Override
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        // Updates are applied before the return clause is evaluated, so the return clause sees the
        // modified copies; the same applies in all three evaluation modes.
        doUpdates(context);
        return getReturnExp().iterate(context);
    }

    /**
     * Return the value of the expression
     */

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        doUpdates(context);
        return getReturnExp().evaluateItem(context);
    }

    /**
     * Handle push-mode evaluation
     */

    @Override
    public void process(XPathContext context) throws XPathException {
        doUpdates(context);
        getReturnExp().process(context);
    }

    private void doUpdates(XPathContext context) throws XPathException {
        // Each evaluation gets a fresh pending update list, so updates from one copy-modify never
        // leak into another.
        PendingUpdateList pul = context.getConfiguration().newPendingUpdateList();

        getUpdateExp().evaluatePendingUpdates(context, pul);

        // Check that only nodes that were copied during the copy phase are modified
        // during the modify phase.

        final Set<NodeInfo> copiedNodes = new HashSet<>();
        // The comparison uses the roots of the copied trees.
        getCopyBindings().iterate(context).forEachOrFail(node -> {
            copiedNodes.add((NodeInfo)node);
        });
        // An empty update list targets no trees and always passes; a target outside the copies
        // raises XUDY0014 before any change is made.
        if (!((PendingUpdateListImpl) pul).targetsOnly(copiedNodes)) {
            XPathException err = new XPathException(
                    "A node that was not created during the copy phase has been updated during the modify phase");
            err.setErrorCode("XUDY0014");
            err.setLocation(getLocation());
            err.setXPathContext(context);
            throw err;
        }
        pul.apply(context, validationMode);
    }

}
