package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * The fractionDigits facet: the decimal value may have at most the given number of digits after
 * the decimal point
 */
public class FractionDigitsFacet extends DigitsFacet {

    @Override
    public String getName() {
        return "fractionDigits";
    }

    /**
     * Set the value of the facet
     *
     * @param target the lexical form of the value, a non-negative integer
     * @throws SchemaException if the value is not a non-negative integer
     */

    @Override
    public void setValue(String target) throws SchemaException {
        setIntegerValue(target, 0, "must not be negative");
    }

    /**
     * Check that the facet is a valid restriction: besides the checks for the type it is used on,
     * the value may not exceed the fractionDigits of the base type nor the totalDigits that
     * applies to the type, and any fixed fractionDigits of the base type must be kept
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        checkAgainstBaseFacet(base);
        DigitsFacet total = (DigitsFacet) type.getFacet(TotalDigitsFacet.class);
        if (total == null) {
            total = (DigitsFacet) getBaseFacet(base, TotalDigitsFacet.class);
        }
        if (total != null && getNumericValue() > total.getNumericValue()) {
            throw new SchemaException("The fractionDigits facet (" + getNumericValue() +
                                              ") exceeds the totalDigits facet (" + total.getNumericValue() + ")");
        }
    }
}
