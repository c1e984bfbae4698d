package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Saxon Enterprise Edition only: implementation of the delete expression in XQuery Update
 * <br/><br/>
 * The result of this expression is a pending update list, a set of actions to be carried
 * out when this list is applied
 */

public class DeleteExpression extends BasicUpdatingExpression {

    private Operand operand;

    /**
     * Create a delete expression
     *
     * @param target Expression that says which component of the result tree is
     *               to be deleted
     */

    public DeleteExpression(Expression target) {
        operand = new Operand(this, target, OperandRole.INSPECT);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(operand);
    }


    public Expression getTargetExp() {
        return operand.getChildExpression();
    }

    public void setTargetExp(Expression targetExp) {
        operand.setChildExpression(targetExp);
    }

    /**
     * Type-check the expression. The target expression must deliver a sequence of nodes.
     */

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        typeCheckChildren(visitor, contextInfo);
        // The role diagnostic makes any type failure of the target report XUTY0007 and name the
        // delete expression.
        RoleDiagnostic role = new RoleDiagnostic(10, "delete", 0);
        role.setErrorCode("XUTY0007");
        setTargetExp(visitor.getConfiguration().getTypeChecker(false).staticTypeCheck(
                getTargetExp(), SequenceType.NODE_SEQUENCE, role, visitor));
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    @Override
    public Expression copy(RebindingMap rebindings) {
        DeleteExpression d2 = new DeleteExpression(getTargetExp().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, d2);
        return d2;
    }

    /**
     * Diagnostic print of expression structure. The expression is written to the supplied
     * expression presenter
     *
     * @param out the expression presenter to which the expression structure should be written
     */

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("delete", this);
        getTargetExp().export(out);
        out.endElement();
    }

    /**
     * Get the name of this expression for diagnostics and messages
     */

    @Override
    public String getExpressionName() {
        return "delete";
    }

    /**
     * Evaluate the expression to return a pending update list
     */

    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul)
            throws XPathException {
        SequenceIterator iter = getTargetExp().iterate(context);
        NodeInfo node;
        // Each target node is checked on its own; any node that cannot be updated aborts the whole
        // expression, even if earlier nodes were accepted.
        while ((node = (NodeInfo) iter.next()) != null) {
            if (!(node instanceof MutableNodeInfo)) {
                XPathException err = new XPathException(
                        "Node to be deleted is not an updateable node", "SXUP0081");
                err.setLocation(getLocation());
                throw err;
            }
            // Deleting a parentless node has no effect, so no action is queued for it.
            if (node.getParent() == null) {
                // a node with no parent is ignored
                continue;
            }
            // Location and context are filled in only when the exception does not already carry
            // them.
            try {
                DeleteAction action = new DeleteAction(node);
                action.setOriginator(this);
                ((PendingUpdateListImpl) pul).add(action);
            } catch (XPathException e) {
                e.maybeSetLocation(getLocation());
                e.maybeSetContext(context);
                throw e;
            }
        }
    }

}
