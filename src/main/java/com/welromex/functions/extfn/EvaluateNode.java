package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;

/**
 * Implements saxon:evaluate-node($node as node()?) as item()*: the string value of the node is
 * compiled as an XPath 3.1 expression, with the predeclared prefixes plus the in-scope namespaces
 * of the node (of its parent element if it is not an element) and the node's base URI, and evaluated with the node itself as the context
 * item. An empty argument gives an empty result.
 */
public class EvaluateNode extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the node holding the expression
     * @return the result of the expression
     * @throws XPathException if the expression has static or dynamic errors
     */
    @Override
    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo node = (NodeInfo) arguments[0].head();
        if (node == null) {
            return EmptySequence.getInstance();
        }
        Configuration config = context.getConfiguration();
        Evaluate.PreparedExpression pexpr =
                Evaluate.prepare(config, Evaluate.makeStaticContext(config, node), node.getStringValue());
        return pexpr.evaluate(context, node, new Sequence<?>[0]);
    }

}
