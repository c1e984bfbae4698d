package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.TabulateMaps;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:tabulate-maps extension instruction in a stylesheet:
 * {@code <saxon:tabulate-maps root="expression" select="expression"/>}.
 * The root expression gives the trees of maps and arrays; the select expression, evaluated with
 * each root as context item, selects maps within the tree, and each is returned extended with the
 * entries of its ancestor maps and the path of keys leading to it. The element has no content
 * other than xsl:fallback.
 */

public class SaxonTabulateMaps extends ExpressionAttributeInstruction {

    private Expression root;
    private Expression select;

    @Override
    protected void prepareAttributes() throws XPathException {
        Expression[] expressions = prepareExpressionAttributes("root", "select");
        root = expressions[0];
        select = expressions[1];
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        root = typeCheck("root", root);
        select = typeCheck("select", select);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        return new TabulateMaps(root, select);
    }

}
