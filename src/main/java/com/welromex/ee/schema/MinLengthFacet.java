package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * The minLength facet: the value must have at least the given length, counted in characters for
 * strings, in octets for binary values and in items for lists
 */
public class MinLengthFacet extends LengthRangeFacet {

    @Override
    public String getName() {
        return "minLength";
    }

    /**
     * Test whether a length is at least the required length
     *
     * @param length the actual length
     * @return true if the length is not less than the facet value
     */

    @Override
    public boolean testLength(int length) {
        return length >= requiredLength;
    }

    /**
     * Check that the facet is a valid restriction: it may not be less than the minLength of the
     * base type, nor greater than the maxLength of this type or the base type, nor greater than
     * the length of the base type
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException, MissingComponentException {
        super.checkFacetRestriction(type, base, compiler);
        LengthRangeFacet baseMin = (LengthRangeFacet) getBaseFacet(base, MinLengthFacet.class);
        if (baseMin != null && baseMin != this && requiredLength < baseMin.requiredLength) {
            throw new SchemaException("The minLength facet (" + requiredLength +
                                              ") is less than the minLength facet of the base type (" + baseMin.requiredLength + ")");
        }
        LengthRangeFacet baseLength = (LengthRangeFacet) getBaseFacet(base, LengthFacet.class);
        if (baseLength != null && requiredLength > baseLength.requiredLength) {
            throw new SchemaException("The minLength facet (" + requiredLength +
                                              ") is greater than the length facet of the base type (" + baseLength.requiredLength + ")");
        }
        LengthRangeFacet max = (LengthRangeFacet) type.getFacet(MaxLengthFacet.class);
        if (max == null) {
            max = (LengthRangeFacet) getBaseFacet(base, MaxLengthFacet.class);
        }
        if (max != null && requiredLength > max.requiredLength) {
            throw new SchemaException("The minLength facet (" + requiredLength +
                                              ") is greater than the maxLength facet (" + max.requiredLength + ")");
        }
    }
}
