/*
 * Compiles the saxon:insert extension instruction into an InsertExpression. prepareAttributes
 * reads the select and position attributes and supplies defaults when either is absent. validate
 * type-checks select and checks that the instruction sits inside saxon:update. compile combines
 * the compiled body, select and a numeric position code. prepareAttributes must run before the
 * other two methods, because it fills both fields.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.InsertExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * Implementation of the saxon:insert extension instruction
 */

public class SaxonInsert extends StyleElement {

    /**
     * Once prepareAttributes has run this is never null: it defaults to a context item expression.
     */
    private Expression select;
    /**
     * Holds the trimmed position value, or last when the attribute is absent.
     */
    private String positionAtt;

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
        String contentAtt = null;


        AttributeCollection atts = getAttributeList();

        for (int i = 0; i < atts.getLength(); i++) {
            String attName = atts.getQName(i);
            switch (attName) {
                case "select":
                    selectAtt = atts.getValue(i);
                    select = makeExpression(selectAtt, i);
                    break;
                case "position":
                    String val = Whitespace.trim(atts.getValue(i));
                    // The comparison runs on the trimmed value, so a value such as " before " is
                    // accepted and stored as before.
                    if (!(val.equals("after") || val.equals("before") || val.equals("first") || val.equals("last"))) {
                        invalidAttribute("position", "after|before|first|last");
                    }
                    positionAtt = val;
                    break;
                default:
                    checkUnknownAttribute(atts.getNodeName(i));
            }
        }
        // Without a select attribute, the instruction targets the context item.
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
        if (positionAtt == null) {
            positionAtt = "last";
        }

    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
            getConfiguration().checkLicensedFeature(
                    2, "saxon:insert", getPackageData().getLocalLicenseId());

        // typeCheck returns the checked expression, so the field is reassigned with it.
        select = typeCheck("select", select);

        // Raises a compile error unless a saxon:update ancestor is reached through only xsl:if,
        // xsl:choose, xsl:when, xsl:otherwise or xsl:for-each.
        SaxonUpdate.checkContainment(this);
    }


    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {

        Expression content = compileSequenceConstructor(exec, decl, false);
        // For example, position last maps to 117, and an unrecognised value maps to -1.
        int pos = interpretPosition(positionAtt);
        return new InsertExpression(content, select, pos, 3, true, true);

    }

    /**
     * Map the value of the position attribute to the position code used by InsertExpression
     */

    private int interpretPosition(String position) {
        switch (position) {
            case "first":
                return 116;
            case "last":
                return 117;
            case "before":
                return 119;
            case "after":
                return 118;
            default:
                // Reached only when positionAtt holds a value other than the four accepted words.
                return -1;
        }
    }

}
