package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * The length facet: the value must have exactly the given length, counted in characters for
 * strings, in octets for binary values and in items for lists
 */
public class LengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "length";
    }

    /**
     * Test whether a length equals the required length
     *
     * @param length the actual length
     * @return true if the lengths are equal
     */

    @Override
    public boolean testLength(int length) {
        return length == requiredLength;
    }

    /**
     * Check that the facet is a valid restriction: the length must equal any length of the base
     * type and lie within the minLength and maxLength of this type and of the base type
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException, MissingComponentException {
        super.checkFacetRestriction(type, base, compiler);
        LengthRangeFacet baseLength = (LengthRangeFacet) getBaseFacet(base, LengthFacet.class);
        if (baseLength != null && baseLength.requiredLength != requiredLength) {
            throw new SchemaException("The length facet (" + requiredLength +
                                              ") differs from the length facet of the base type (" + baseLength.requiredLength + ")");
        }
        LengthRangeFacet min = (LengthRangeFacet) type.getFacet(MinLengthFacet.class);
        if (min != null && min.requiredLength > requiredLength) {
            throw new SchemaException("The minLength facet (" + min.requiredLength +
                                              ") is greater than the length facet (" + requiredLength + ")");
        }
        LengthRangeFacet max = (LengthRangeFacet) type.getFacet(MaxLengthFacet.class);
        if (max != null && max.requiredLength < requiredLength) {
            throw new SchemaException("The maxLength facet (" + max.requiredLength +
                                              ") is less than the length facet (" + requiredLength + ")");
        }
    }
}
