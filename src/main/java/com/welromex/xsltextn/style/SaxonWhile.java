package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.While;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:while extension instruction in a stylesheet:
 * {@code <saxon:while test="expression"> sequence-constructor </saxon:while>}.
 * The contained sequence constructor is evaluated repeatedly for as long as the test is true.
 */

public class SaxonWhile extends ExpressionAttributeInstruction {

    private Expression test;

    /**
     * Determine whether this element may contain a sequence constructor
     *
     * @return true: the body of the loop is a sequence constructor
     */

    @Override
    public boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        test = prepareExpressionAttributes("test")[0];
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        test = typeCheck("test", test);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression action = compileSequenceConstructor(exec, decl, true);
        if (action == null) {
            action = Literal.makeEmptySequence();
        }
        return new While(test, action);
    }

}
