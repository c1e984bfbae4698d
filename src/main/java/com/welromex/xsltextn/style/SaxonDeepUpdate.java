package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.DeepUpdate;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:deep-update extension instruction in a stylesheet:
 * {@code <saxon:deep-update root="expression" select="expression" action="expression"/>}.
 * The root expression gives the trees of maps and arrays to be updated; the select expression,
 * evaluated with each root as context item, selects the maps and arrays within it to be replaced;
 * the action, evaluated with each selected item as context item, gives its replacement. The element
 * has no content other than xsl:fallback.
 */

public class SaxonDeepUpdate extends ExpressionAttributeInstruction {

    private Expression root;
    private Expression select;
    private Expression action;

    @Override
    protected void prepareAttributes() throws XPathException {
        Expression[] expressions = prepareExpressionAttributes("root", "select", "action");
        root = expressions[0];
        select = expressions[1];
        action = expressions[2];
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        root = typeCheck("root", root);
        select = typeCheck("select", select);
        action = typeCheck("action", action);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        return new DeepUpdate(root, select, action);
    }

}
