package com.welromex.ee.schema;

import net.sf.saxon.om.Function;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * The whiteSpace facet: says whether whitespace in the lexical form is preserved, replaced
 * (each tab, newline and carriage return becomes a space) or collapsed (replaced, then runs of
 * spaces reduced to one and leading and trailing spaces removed) before the value is validated.
 */
public class WhitespaceFacet extends Facet {

    private int action = Whitespace.PRESERVE;

    @Override
    public String getName() {
        return "whiteSpace";
    }

    @Override
    public String getValue() {
        switch (action) {
            case Whitespace.REPLACE:
                return "replace";
            case Whitespace.COLLAPSE:
                return "collapse";
            default:
                return "preserve";
        }
    }

    /**
     * Set the value of the facet
     *
     * @param value one of "preserve", "replace", "collapse"
     * @throws SchemaException if the value is none of these
     */

    @Override
    public void setValue(String value) throws SchemaException {
        switch (Whitespace.trim(value).toString()) {
            case "preserve":
                action = Whitespace.PRESERVE;
                break;
            case "replace":
                action = Whitespace.REPLACE;
                break;
            case "collapse":
                action = Whitespace.COLLAPSE;
                break;
            default:
                throw new SchemaException("Value of whiteSpace facet " + Err.wrap(value, Err.VALUE) +
                                                  " must be preserve, replace, or collapse");
        }
    }

    /**
     * Get the whitespace action
     *
     * @return one of {@link Whitespace#PRESERVE}, {@link Whitespace#REPLACE}, {@link Whitespace#COLLAPSE}
     */

    public int getWhitespaceAction() {
        return action;
    }

    /**
     * Test that the value is in the form that whitespace processing gives, which is always so
     * for a value obtained from the normalized lexical form
     *
     * @param value the value to be tested
     * @return true if the string value contains no whitespace that the facet would have removed
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        CharSequence s = value.getStringValueCS();
        switch (action) {
            case Whitespace.REPLACE:
                return s.toString().equals(Whitespace.normalizeWhitespace(s).toString());
            case Whitespace.COLLAPSE:
                return s.toString().equals(Whitespace.collapseWhitespace(s).toString());
            default:
                return true;
        }
    }

    /**
     * Check that the facet is a valid restriction: whitespace collapsed in the base type must
     * stay collapsed, and whitespace replaced in the base type may not be preserved
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException, MissingComponentException {
        super.checkFacetRestriction(type, base, compiler);
        int baseAction = base.getWhitespaceAction();
        if (baseAction == Whitespace.COLLAPSE && action != Whitespace.COLLAPSE) {
            throw new SchemaException("The whiteSpace facet of the base type is collapse, so it cannot be changed to " + getValue());
        }
        if (baseAction == Whitespace.REPLACE && action == Whitespace.PRESERVE) {
            throw new SchemaException("The whiteSpace facet of the base type is replace, so it cannot be changed to preserve");
        }
    }

    @Override
    public Function getFacetAsFunctionItem() {
        return makeFacetFunctionItem(new StringValue(getValue()));
    }
}
