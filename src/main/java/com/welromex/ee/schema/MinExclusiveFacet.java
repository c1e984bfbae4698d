package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * The minExclusive facet: the value must be greater than the facet value
 */
public class MinExclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "minExclusive";
    }

    @Override
    protected boolean testComparisonOK(int comparisonResult) {
        return comparisonResult > 0;
    }

    /**
     * Check for errors in the facet: besides the checks of every range facet, minExclusive and
     * minInclusive may not both be declared on the same type
     */

    @Override
    public void checkFacetRestriction(UserSimpleType owner, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException, MissingComponentException {
        super.checkFacetRestriction(owner, base, compiler);
        if (isNewlyIntroduced(base)) {
            Facet f = owner.getFacet(MinInclusiveFacet.class);
            if (f != null && f.isNewlyIntroduced(base)) {
                throw new SchemaException("Cannot specify both minExclusive and minInclusive facets on the same type");
            }
        }
    }
}
