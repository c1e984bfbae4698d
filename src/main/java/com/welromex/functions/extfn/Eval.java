package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ExternalObject;

/**
 * Implements saxon:eval($expr, $p1 ... $p9 as item()*) as item()*: evaluates an expression
 * compiled earlier by saxon:expression(), with the caller's context item, binding $p1 to $p9 to
 * the second and later arguments (those not supplied are empty).
 */
public class Eval extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the prepared expression followed by up to nine parameter values
     * @return the result of the expression
     * @throws XPathException if evaluation fails
     */
    @Override
    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        Evaluate.PreparedExpression pexpr =
                (Evaluate.PreparedExpression) ((ExternalObject<?>) arguments[0].head()).getObject();
        Sequence<?>[] params = new Sequence<?>[arguments.length - 1];
        System.arraycopy(arguments, 1, params, 0, params.length);
        return pexpr.evaluate(context, context.getContextItem(), params);
    }

}
