/*
 * Builds and runs the XQuery Update operation that replaces the value of one node. Two operands
 * hold the target and replacement expressions. typeCheck turns the replacement into a
 * string-producing ValueOf and restricts the target to exactly one node. evaluatePendingUpdates
 * evaluates both, checks the new string against the node kind, and adds a ReplaceValueAction to
 * the pending update list. It casts the target result to a node, so it depends on the checks made
 * in typeCheck.
 */
package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * Implements the XQuery Update "replace value" expression, which changes the value of a node, leaving its
 * name intact.
 */

public class ReplaceValueExpression extends BasicUpdatingExpression {

    /**
     * Create a "replace value" expression
     *
     * @param target the node whose value is to be replaced
     * @param replacement the string to replace it by
     */

    public ReplaceValueExpression(Expression target, Expression replacement) {
        // Each operand is created with this expression as its parent, so children swapped in
        // through setTargetExp and setReplacementExp stay attached to it.
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        replacementOp = new Operand(this, replacement, OperandRole.SINGLE_ATOMIC);
    }

    private Operand targetOp;
    private Operand replacementOp;

    public Expression getTargetExp() {
        return targetOp.getChildExpression();
    }
    public void setTargetExp(Expression targetExpression) {
        targetOp.setChildExpression(targetExpression);
    }

    public Expression getReplacementExp() {
        return replacementOp.getChildExpression();
    }
    public void setReplacementExp(Expression replacement) {
        replacementOp.setChildExpression(replacement);
    }

    @Override
    public Iterable<Operand> operands() {
        // Both children are exposed in a fixed order, target then replacement, for generic tree
        // walks such as the child type checking below.
        return operandList(targetOp, replacementOp);
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // Children are checked first so both carry static types before the replacement is wrapped
        // and the target is checked.
        typeCheckChildren(visitor, contextInfo);
        Expression replacement = getReplacementExp();
        // The replacement is turned into a string by the parser's stringify helper and then
        // wrapped in a ValueOf, so evaluation gets at most one item whose string value is the new
        // content.
        setReplacementExp(XQueryParser.
                stringify(replacement, true, visitor.getStaticContext()));
        // The child is read again because setReplacementExp replaced it; reusing the old local
        // would wrap the expression that was not stringified.
        replacement = getReplacementExp();
        setReplacementExp(new ValueOf(replacement, false, true));
        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);
        // role kind 10: updating expression
        RoleDiagnostic role = new RoleDiagnostic(10, "replace", 0);
        role.setErrorCode("XUDY0027");
        // The two checks together demand exactly one node. An empty target fails here with
        // XUDY0027, and the next check rejects a non-node or more than one item with XUTY0008; for
        // example, a target yielding two elements passes this check and fails the second.
        setTargetExp(tc.staticTypeCheck(getTargetExp(), SequenceType.NON_EMPTY_SEQUENCE, role, visitor));
        role = new RoleDiagnostic(10, "replace", 0);
        role.setErrorCode("XUTY0008");
        setTargetExp(tc.staticTypeCheck(getTargetExp(), SequenceType.OPTIONAL_NODE, role, visitor));
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Expression replacement = getReplacementExp();
        // The constructor wraps the copied children in new operands, so the copy shares no Operand
        // objects with this expression; the location is copied because the constructor does not
        // set it.
        ReplaceValueExpression exp = new ReplaceValueExpression(
                getTargetExp().copy(rebindings),
                replacement.copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        // The target is written before the replacement, the same order as operands.
        out.startElement("replaceValue", this);
        getTargetExp().export(out);
        Expression replacement = getReplacementExp();
        replacement.export(out);
        out.endElement();
    }

    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        Expression replacement = getReplacementExp();
        Item newText = replacement.evaluateItem(context);
        // An empty replacement result becomes the empty string, so the value is replaced with ""
        // rather than raising an error.
        String newString = newText == null ? "" : newText.getStringValue();
        NodeInfo targetNode = (NodeInfo)getTargetExp().evaluateItem(context);
        XPathException err = null;
        // Only comment, processing-instruction, document and namespace nodes are checked here;
        // other kinds such as elements, attributes and text pass through. For example, a comment
        // value "a--b" fails the first test and "ab-" the second, both with XQDY0072, and a
        // processing-instruction value "x?>y" fails with XQDY0026.
        switch (targetNode.getNodeKind()) {
            case Type.COMMENT:
                if (newString.contains("--")) {
                    err = new XPathException("Replacement comment value cannot contain two adjacent hyphens", "XQDY0072");
                } else if (newString.endsWith("-")) {
                    err = new XPathException("Replacement comment value cannot end with a hyphen", "XQDY0072");
                }
                break;
            case Type.PROCESSING_INSTRUCTION:
                if (newString.contains("?>")) {
                    err = new XPathException("Replacement processing instruction value cannot contain '?>'", "XQDY0026");
                }
                break;
            case Type.DOCUMENT:
                err = new XPathException("Cannot replace the value of a document node", "XUTY0008");
                break;
            case Type.NAMESPACE:
                err = new XPathException("Cannot replace the value of a namespace node", "XUTY0008");
        }
        // Errors are raised after the switch so location and dynamic context are attached in one
        // place.
        if (err != null) {
            err.setLocation(getLocation());
            err.setXPathContext(context);
            throw err;
        }
        // A target that passes the kind checks is still rejected with SXUP0081 unless its tree
        // implementation is a MutableNodeInfo, which the action requires.
        if (!(targetNode instanceof MutableNodeInfo)) {
            XPathException notUpdateable = new XPathException(
                    "Target node of replace expression is not updateable", "SXUP0081");
            notUpdateable.setLocation(getLocation());
            throw notUpdateable;
        }
        try {
            // The update is only queued, on the list cast to PendingUpdateListImpl. Errors from
            // building the action get this expression's location and context only if they have
            // none yet.
            ReplaceValueAction action = new ReplaceValueAction(newString, (MutableNodeInfo)targetNode);
            action.setOriginator(this);
            ((PendingUpdateListImpl)pul).add(action);
        } catch (XPathException e) {
            e.maybeSetLocation(getLocation());
            e.maybeSetContext(context);
            throw e;
        }
    }

    /**
     * Return the string "replaceValue"
     */

    @Override
    public String getExpressionName() {
        return "replaceValue";
    }
}
