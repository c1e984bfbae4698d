package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * ixsl:set-attribute as an instruction that sets an attribute of the context node in the HTML page. It
 * compiles to a call of the ixsl:set-attribute function, which is a Stub here: the instruction takes effect
 * only in the browser, once the stylesheet is exported for it. The other setters (ixsl:set-property,
 * ixsl:set-style) extend it with an object attribute.
 */
public class IXSLSetAttribute extends StyleElement {

    protected Expression name;
    protected Expression select;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public boolean mayContainSequenceConstructor() {
        return false;
    }

    @Override
    public void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        for (int i = 0; i < atts.getLength(); i++) {
            String attName = atts.getQName(i);
            if (attName.equals("name")) {
                name = makeAttributeValueTemplate(Whitespace.trim(atts.getValue(i)), i);
            } else if (attName.equals("select")) {
                select = makeExpression(atts.getValue(i), i);
            } else if (!prepareObjectAttribute(attName, atts.getValue(i), i)) {
                checkUnknownAttribute(atts.getNodeName(i));
            }
        }
        if (name == null) {
            reportAbsence("name");
        }
        if (select == null) {
            reportAbsence("select");
        }
    }

    /**
     * Handle an attribute other than name and select
     *
     * @return true if the attribute is recognized
     */
    protected boolean prepareObjectAttribute(String attName, String value, int index) throws XPathException {
        return false;
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        name = typeCheck("name", name);
        select = typeCheck("select", select);
    }

    /**
     * Get the arguments of the ixsl function call
     *
     * @return the arguments
     */
    protected Expression[] getArguments() {
        return new Expression[]{name, select};
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression[] args = getArguments();
        Expression call = IXSLFunctionSet.getInstance().makeFunction(getLocalPart(), args.length)
                .makeFunctionCall(args);
        call.setRetainedStaticContext(makeRetainedStaticContext());
        return call;
    }
}
