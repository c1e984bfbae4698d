package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;

/**
 * ixsl:set-style as an instruction that sets a style property of an HTML element (by default the context
 * item). It compiles to a call of the ixsl:set-style function, which is a Stub here: the instruction takes
 * effect only in the browser, once the stylesheet is exported for it.
 */
public class IXSLSetStyle extends IXSLSetProperty {

    @Override
    protected Expression makeDefaultObject() {
        return new ContextItemExpression();
    }
}
