package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;

/**
 * ixsl:set-property as an instruction that sets a property of a JavaScript object (by default the window).
 * It compiles to a call of the ixsl:set-property function, which is a Stub here: the instruction takes
 * effect only in the browser, once the stylesheet is exported for it.
 */
public class IXSLSetProperty extends IXSLSetAttribute {

    protected Expression object;

    @Override
    protected boolean prepareObjectAttribute(String attName, String value, int index) throws XPathException {
        if (attName.equals("object")) {
            object = makeExpression(value, index);
            return true;
        }
        return false;
    }

    @Override
    public void prepareAttributes() throws XPathException {
        super.prepareAttributes();
        if (object == null) {
            object = makeDefaultObject();
        }
    }

    /**
     * Make the object whose property is set when the object attribute is absent: the window
     *
     * @return the expression
     * @throws XPathException if the ixsl:window function cannot be made
     */
    protected Expression makeDefaultObject() throws XPathException {
        return IXSLFunctionSet.getInstance().makeFunction("window", 0).makeFunctionCall();
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        super.validate(decl);
        object = typeCheck("object", object);
    }

    @Override
    protected Expression[] getArguments() {
        return new Expression[]{name, select, object};
    }
}
