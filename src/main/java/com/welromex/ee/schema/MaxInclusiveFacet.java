package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

public class MaxInclusiveFacet extends ValueRangeFacet {
    public String getName() {
        return "maxInclusive";
    }

    protected boolean testComparisonOK(int comparisonResult) {
        // Unlike maxExclusive, a value equal to the facet passes.
        return comparisonResult <= 0;
    }

    /**
     * Check for errors in the facet.
     *
     * @param owner the user-defined type whose definition contains this facet
     * @param base  the base type from which this type is derived
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *          if the facet is invalid for this kind of type
     * @throws net.sf.saxon.type.ValidationException
     *          in the case of an error detected a validation context error
     */

    public void checkFacetRestriction(UserSimpleType owner, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {

        super.checkFacetRestriction(owner, base, compiler);
        Facet f;
        ValueRangeFacet r;

        f = owner.getFacet(MinExclusiveFacet.class);
        if (f != null) {
            r = (ValueRangeFacet) f;
            r.convertToTargetType(base, owner.getConfiguration());
            // if maxInclusive <= minExclusive then we have a contradiction
            if (requiredValue.getSchemaComparable().compareTo(r.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException("maxInclusive facet is less than or equal to minExclusive");
            }
        }

        f = owner.getFacet(MinInclusiveFacet.class);
        if (f != null) {
            r = (ValueRangeFacet) f;
            // The min facet is converted to the base type first, so both values are compared in
            // the same value space.
            r.convertToTargetType(base, owner.getConfiguration());
            // if maxInclusive < minInclusive then we have a contradiction
            if (requiredValue.getSchemaComparable().compareTo(r.requiredValue.getSchemaComparable()) < 0) {
                throw new SchemaException("maxInclusive facet is less than or equal to minInclusive");
            }
        }
    }
}
