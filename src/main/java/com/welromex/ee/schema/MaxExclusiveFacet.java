package com.welromex.ee.schema;

import java.math.BigInteger;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

/**
 * Facet for the MaxExclusive facet in XML Schema
 */
public class MaxExclusiveFacet extends ValueRangeFacet {
    public String getName() {
        return "maxExclusive";
    }

    protected boolean testComparisonOK(int comparisonResult) {
        // A negative comparison result means the value is below the facet, so a value equal to
        // maxExclusive fails.
        return comparisonResult < 0;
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

        // The conflict with maxInclusive only matters when both facets are declared on this type;
        // facets inherited from the base type do not clash.
        if (isNewlyIntroduced(base)) {
            f = owner.getFacet(MaxInclusiveFacet.class);
            if (f != null && f.isNewlyIntroduced(base)) {
                throw new SchemaException("Cannot specify both maxExclusive and maxInclusive facets on the same type");
            }
        }

        f = owner.getFacet(MinExclusiveFacet.class);
        if (f != null) {
            r = (ValueRangeFacet) f;
            // The min facet is converted to the base type first, so both values are compared in
            // the same value space.
            r.convertToTargetType(base, owner.getConfiguration());
            // if maxExclusive <= minExclusive then we have a contradiction
            if (requiredValue.getSchemaComparable().compareTo(r.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException("maxExclusive facet is less than or equal to minExclusive");
            }
        }

        f = owner.getFacet(MinInclusiveFacet.class);
        if (f != null) {
            r = (ValueRangeFacet) f;
            r.convertToTargetType(base, owner.getConfiguration());
            // if maxExclusive <= minInclusive then we have a contradiction
            if (requiredValue.getSchemaComparable().compareTo(r.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException("maxExclusive facet is less than or equal to minInclusive");
            }
        }

        // A user-defined base type is checked against its minInclusive, while a built-in base type
        // is checked against its own value range.
        if (base instanceof UserSimpleType) {
            f = ((UserSimpleType) base).getFacet(MinInclusiveFacet.class);
            if (f != null) {
                r = (ValueRangeFacet) f;
                // if maxExclusive <= minInclusive in the base type, we have a contradiction.
                if (requiredValue.getSchemaComparable().compareTo(r.requiredValue.getSchemaComparable()) <= 0) {
                    throw new SchemaException("The value of the maxExclusive facet is less than or equal to the minInclusive facet of the base type");
                }
            }

        } else {
            BuiltInAtomicType bbase = (BuiltInAtomicType) base;
            boolean ok = true;
            if (requiredValue instanceof Int64Value) {
                // The largest allowed value is one less than the exclusive bound; maxExclusive 0
                // on unsignedInt gives -1, which is out of range and rejected.
                long v = ((Int64Value) requiredValue).longValue() - 1;
                ok = IntegerValue.checkRange(v, bbase);
            } else if (requiredValue instanceof BigIntegerValue) {
                BigInteger v = ((BigIntegerValue) requiredValue).asBigInteger().subtract(BigInteger.ONE);
                ok = IntegerValue.checkBigRange(v, bbase);
            }
            if (!ok) {
                throw new SchemaException("The value of the maxExclusive facet is less than or equal to the minInclusive of the built-in base type");
            }
        }
    }
}
