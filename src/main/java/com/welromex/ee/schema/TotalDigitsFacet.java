package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * The totalDigits facet: the decimal value may have at most the given number of significant
 * digits, counting the digits both before and after the decimal point
 */
public class TotalDigitsFacet extends DigitsFacet {

    @Override
    public String getName() {
        return "totalDigits";
    }

    /**
     * Set the value of the facet
     *
     * @param target the lexical form of the value, a positive integer
     * @throws SchemaException if the value is not a positive integer
     */

    @Override
    public void setValue(String target) throws SchemaException {
        setIntegerValue(target, 1, "must be a positive integer");
    }

    /**
     * Check that the facet is a valid restriction: besides the checks for the type it is used on,
     * the value may not exceed the totalDigits of the base type, and any fixed totalDigits of the
     * base type must be kept
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        checkAgainstBaseFacet(base);
    }
}
