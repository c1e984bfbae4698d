package com.welromex.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.UType;

/**
 * Expression that applies function coercion to each item of a sequence of function items, to
 * make it match a required function type (the function conversion rules for a required type
 * <code>function(...) as ...</code>). Items that are not functions raise a type error.
 */
public class FunctionSequenceCoercer extends UnaryExpression {

    private final SpecificFunctionType requiredItemType;
    private final RoleDiagnostic role;

    /**
     * Create the coercer
     *
     * @param sequence the expression whose items are coerced
     * @param requiredItemType the required function type
     * @param role information for diagnostics
     */
    public FunctionSequenceCoercer(Expression sequence, SpecificFunctionType requiredItemType, RoleDiagnostic role) {
        super(sequence);
        this.requiredItemType = requiredItemType;
        this.role = role;
        ExpressionTool.copyLocationInfo(sequence, this);
    }

    /**
     * Get the information used for diagnostics
     *
     * @return the role diagnostic
     */
    public RoleDiagnostic getRole() {
        return role;
    }

    @Override
    protected OperandRole getOperandRole() {
        return OperandRole.SAME_FOCUS_ACTION;
    }

    @Override
    public SpecificFunctionType getItemType() {
        return requiredItemType;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD | EVALUATE_METHOD;
    }

    @Override
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        return new ItemMappingIterator<>(getBaseExpression().iterate(context), this::coerce, true);
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = getBaseExpression().evaluateItem(context);
        return item == null ? null : coerce(item);
    }

    private Function coerce(Item item) throws XPathException {
        if (!(item instanceof Function)) {
            XPathException err = new XPathException(
                    role.composeErrorMessage(requiredItemType, UType.getUType(item)), role.getErrorCode(), getLocation());
            err.setIsTypeError(true);
            throw err;
        }
        return CoercedFunction.coerce((Function) item, requiredItemType, role);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        FunctionSequenceCoercer c = new FunctionSequenceCoercer(getBaseExpression().copy(rebindings), requiredItemType, role);
        ExpressionTool.copyLocationInfo(this, c);
        return c;
    }

    @Override
    public String getExpressionName() {
        return "fnCoercer";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("fnCoercer", this);
        out.emitAttribute("to", requiredItemType.toExportString());
        out.emitAttribute("diag", role.save());
        getBaseExpression().export(out);
        out.endElement();
    }
}
