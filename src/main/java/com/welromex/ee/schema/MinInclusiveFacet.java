package com.welromex.ee.schema;

/**
 * The minInclusive facet: the value must be greater than or equal to the facet value
 */
public class MinInclusiveFacet extends ValueRangeFacet {

    @Override
    public String getName() {
        return "minInclusive";
    }

    @Override
    protected boolean testComparisonOK(int comparisonResult) {
        return comparisonResult >= 0;
    }
}
