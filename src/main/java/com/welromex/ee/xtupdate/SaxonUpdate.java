package com.welromex.ee.xtupdate;

import com.welromex.ee.update.CopyModifyExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLChoose;
import net.sf.saxon.style.XSLForEach;
import net.sf.saxon.style.XSLIf;
import net.sf.saxon.style.XSLOtherwise;
import net.sf.saxon.style.XSLWhen;
import net.sf.saxon.trans.XPathException;

/**
 * Implementation of the saxon:update extension instruction
 */

public class SaxonUpdate extends StyleElement {

    /**
     * Defaults to the context item when the select attribute is absent.
     */
    private Expression select;

    /**
     * Determine whether this node is an instruction
     *
     * @return true: it is an instruction
     */

    @Override
    public boolean isInstruction() {
        return true;
    }

    /**
     * Determine whether this type of element is allowed to contain a sequence constructor
     */

    @Override
    public boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    public void prepareAttributes() throws XPathException {
        String selectAtt = null;

        AttributeCollection atts = getAttributeList();

        for (int i = 0; i < atts.getLength(); i++) {
            String attName = atts.getQName(i);
            if (attName.equals("select")) {
                selectAtt = atts.getValue(i);
                select = makeExpression(selectAtt, i);
            } else {
                checkUnknownAttribute(atts.getNodeName(i));
            }
        }
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }

    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
            getConfiguration().checkLicensedFeature(
                    2, "saxon:modify", getPackageData().getLocalLicenseId());


        select = typeCheck("select", select);

    }

    /**
     * Compile this instruction
     */

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression action = compileSequenceConstructor(exec, decl, true);
        // An empty body becomes an empty sequence, so CopyModifyExpression always receives an
        // action.
        if (action == null) {
            action = Literal.makeEmptySequence();
        }

        // The action runs with each copied item as its context item.
        CopyModifyExpression exp = new CopyModifyExpression(action, new ContextItemExpression(), 4);
        // Each selected item is copied for update before the action runs, and the ForEach applies
        // the modification to every copy in turn.
        CopyOf copy = new CopyOf(select, true, 4, null, false);
        copy.setCopyForUpdate(true);
        ForEach forEach = new ForEach(copy, exp);

        return forEach;
    }


    /**
     * Static method to check containment in cases where this is required. The code must be contained within
     * a {@code saxon:update} instruction, possibly indirectly via {@code xsl:for-each}, {@code xsl:if} or
     * {@code xsl:choose}
     * @param child the instruction that needs to be within {@code saxon:update}
     * @throws XPathException if found to be in the wrong context
     */

    public static void checkContainment(StyleElement child) throws XPathException {
        // This walks up the ancestors. xsl:if, xsl:choose, xsl:when, xsl:otherwise and
        // xsl:for-each are passed over, and the first other ancestor ends the search with an
        // error.
        NodeInfo s = child;
        while (true) {
            // Reaching the root without finding saxon:update gives a null parent, which matches no
            // case and is reported as an error.
            s = s.getParent();
            if (s instanceof SaxonUpdate) {
                return;
            }
            if (s instanceof XSLIf || s instanceof XSLChoose || s instanceof XSLWhen || s instanceof XSLOtherwise || s instanceof XSLForEach) {
                continue;
            }
            child.compileError("The " + child.getDisplayName() +
                    " instruction must be contained within saxon:update; only xsl:if, xsl:choose, and xsl:for-each may intervene");
            // Only one error is reported, for the nearest ancestor that is not permitted.
            return;
        }
    }

}
