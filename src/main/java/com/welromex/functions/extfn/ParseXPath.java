/*
 * Evaluating saxon:parse-XPath() never yields a result: call always throws an XPathException.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * saxon:parse-XPath() function
 */

public class ParseXPath extends SystemFunction {

    /**
     * Evaluate the function: always fails, as the function is only supported in Saxon-JS
     */

    /*@NotNull*/
    @Override
    public Sequence call(/*@NotNull*/ XPathContext context, Sequence[] arguments) throws XPathException {
        final Controller controller = context.getController();
        final Configuration config = controller.getConfiguration();
        final AtomicValue content = (AtomicValue) (arguments[0].head());

        // The error carries the code SXJS0001 as well as a message, so callers can identify this
        // specific failure.
        throw new XPathException("saxon:parse-XPath() is only supported in Saxon-JS", "SXJS0001");
    }
}
