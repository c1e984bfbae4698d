package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Implements saxon:compile-query($query as xs:string): the string is compiled as an XQuery main
 * module, with the static base URI of the caller, and the compiled query is returned as an
 * external object that saxon:query() runs.
 */
public class CompileQuery extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the query text
     * @return the compiled query, wrapped as an external object
     * @throws XPathException if the query has static errors
     */
    @Override
    public ObjectValue<XQueryExpression> call(XPathContext context, Sequence[] arguments) throws XPathException {
        String query = arguments[0].head().getStringValue();
        StaticQueryContext sqc = context.getConfiguration().newStaticQueryContext();
        String base = getStaticBaseUriString();
        if (base != null) {
            sqc.setBaseURI(base);
        }
        return new ObjectValue<>(sqc.compileQuery(query));
    }

}
