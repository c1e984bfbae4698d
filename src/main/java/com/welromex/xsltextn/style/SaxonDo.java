package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.DoInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:do extension instruction in a stylesheet: {@code <saxon:do action="expression"/>}.
 * The action is evaluated for its side effects and its result is discarded. The element has no
 * content other than xsl:fallback.
 */

public class SaxonDo extends ExpressionAttributeInstruction {

    private Expression action;

    @Override
    protected void prepareAttributes() throws XPathException {
        action = prepareExpressionAttributes("action")[0];
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        action = typeCheck("action", action);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        return new DoInstr(action);
    }

}
