package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * The maxLength facet: the value may have at most the given length, counted in characters for
 * strings, in octets for binary values and in items for lists
 */
public class MaxLengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "maxLength";
    }

    /**
     * Test whether a length is at most the required length
     *
     * @param length the actual length
     * @return true if the length is not greater than the facet value
     */

    @Override
    public boolean testLength(int length) {
        return length <= requiredLength;
    }

    /**
     * Check that the facet is a valid restriction: it may not be greater than the maxLength of
     * the base type, nor less than the minLength of the base type, nor less than the length of
     * the base type
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException, MissingComponentException {
        super.checkFacetRestriction(type, base, compiler);
        LengthRangeFacet baseMax = (LengthRangeFacet) getBaseFacet(base, MaxLengthFacet.class);
        if (baseMax != null && baseMax != this && requiredLength > baseMax.requiredLength) {
            throw new SchemaException("The maxLength facet (" + requiredLength +
                                              ") is greater than the maxLength facet of the base type (" + baseMax.requiredLength + ")");
        }
        LengthRangeFacet baseMin = (LengthRangeFacet) getBaseFacet(base, MinLengthFacet.class);
        if (baseMin != null && requiredLength < baseMin.requiredLength) {
            throw new SchemaException("The maxLength facet (" + requiredLength +
                                              ") is less than the minLength facet of the base type (" + baseMin.requiredLength + ")");
        }
        LengthRangeFacet baseLength = (LengthRangeFacet) getBaseFacet(base, LengthFacet.class);
        if (baseLength != null && requiredLength < baseLength.requiredLength) {
            throw new SchemaException("The maxLength facet (" + requiredLength +
                                              ") is less than the length facet of the base type (" + baseLength.requiredLength + ")");
        }
    }
}
