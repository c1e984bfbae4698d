package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Implements saxon:expression($xpath as xs:string) and saxon:expression($xpath as xs:string,
 * $namespaces as element()): compiles the string as an XPath 3.1 expression, in which $p1 to $p9
 * may be used, and returns it as an external object for saxon:eval(). With one argument the
 * namespaces and base URI come from the caller's static context; with two they are the
 * predeclared prefixes plus the in-scope namespaces of the given element, and its base URI.
 */
public class ExpressionFn extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the expression text, and optionally the element giving the namespaces
     * @return the compiled expression, wrapped as an external object
     * @throws XPathException if the expression has static errors
     */
    @Override
    public ObjectValue<Evaluate.PreparedExpression> call(XPathContext context, Sequence[] arguments) throws XPathException {
        Configuration config = context.getConfiguration();
        String xpath = arguments[0].head().getStringValue();
        IndependentContext env = arguments.length > 1
                ? Evaluate.makeStaticContext(config, (NodeInfo) arguments[1].head())
                : Evaluate.makeStaticContext(config, getRetainedStaticContext());
        return new ObjectValue<>(Evaluate.prepare(config, env, xpath));
    }

}
