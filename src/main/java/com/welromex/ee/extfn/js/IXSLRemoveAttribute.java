/*
 * Compiles the ixsl:remove-attribute instruction into a call of the two-argument
 * ixsl:remove-attribute function, which IXSLFunctionSet binds to Stub. prepareAttributes reads
 * name and namespace as attribute value templates, validate type-checks them, and compile passes
 * both as arguments.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

public class IXSLRemoveAttribute extends StyleElement {

    private Expression name;
    private Expression namespace;

    public boolean isInstruction() {
        return true;
    }

    public boolean mayContainSequenceConstructor() {
        return false;
    }

    public void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        for (int i=0; i<atts.getLength(); i++) {
            String attName = atts.getQName(i);
            if (attName.equals("name")) {
                String nameAtt = Whitespace.trim(atts.getValue(i));
                // Values are trimmed before parsing, so whitespace around the attribute value does
                // not reach the template.
                name = makeAttributeValueTemplate(nameAtt, i);
            } else if (attName.equals("namespace")) {
                String namespaceAtt = Whitespace.trim(atts.getValue(i));
                namespace = makeAttributeValueTemplate(namespaceAtt, i);
            } else {
                checkUnknownAttribute(atts.getNodeName(i));
            }
        }

        // A missing namespace becomes a zero-length string literal so compile always has two
        // arguments; a missing name is reported through reportAbsence.
        if (namespace == null) {
            namespace = new StringLiteral("");
        }

        if (name == null) {
            reportAbsence("name");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {

        name = typeCheck("name", name);
        namespace = typeCheck("namespace", namespace);

    }

    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression call = IXSLFunctionSet.getInstance().makeFunction("remove-attribute", 2)
                .makeFunctionCall(name, namespace);
        // The call carries this element's retained static context, such as its base URI and
        // namespace bindings.
        call.setRetainedStaticContext(makeRetainedStaticContext());
        return call;
    }

}
