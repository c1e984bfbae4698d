package com.welromex.ee.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Supertype of the facets that bound the value space of an ordered type: minInclusive,
 * minExclusive, maxInclusive and maxExclusive. The facet value is held in lexical form until it
 * is converted to the value space of the base type; values are then compared using their schema
 * comparison keys.
 */
public abstract class ValueRangeFacet extends Facet {

    private String value;

    /**
     * The facet value in the value space of the base type; null until converted
     */

    AtomicValue requiredValue;

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Set the lexical form of the facet value. It is converted to a typed value once the base
     * type is known.
     *
     * @param value the lexical form of the value
     */

    @Override
    public void setValue(String value) {
        this.value = value;
        this.requiredValue = null;
    }

    /**
     * Convert the facet value to the value space of the built-in type from which a given type
     * is derived
     *
     * @param type   the type (normally the base type of the type on which the facet appears)
     * @param config the configuration, supplying the conversion rules
     * @throws SchemaException if the type is not atomic, or the value is not a valid lexical form
     *                         for that type
     */

    public void convertToTargetType(SimpleType type, Configuration config) throws SchemaException {
        SchemaType builtIn = type.getBuiltInBaseType();
        if (!(builtIn instanceof AtomicType)) {
            throw new SchemaException("The " + getName() + " facet cannot be used on the non-atomic type " +
                                              type.getDescription());
        }
        ConversionResult result = ((AtomicType) builtIn).getStringConverter(config.getConversionRules()).convertString(value);
        if (result instanceof ValidationFailure) {
            throw new SchemaException("The value " + Err.wrap(value, Err.VALUE) + " of the " + getName() +
                                              " facet is not valid for the base type " + type.getDescription() +
                                              ": " + ((ValidationFailure) result).getMessage());
        }
        requiredValue = (AtomicValue) result;
    }

    /**
     * Ask whether the result of comparing a value with the facet value is acceptable
     *
     * @param comparisonResult negative, zero or positive as the value is less than, equal to, or
     *                         greater than the facet value
     * @return true if the value satisfies the facet
     */

    protected abstract boolean testComparisonOK(int comparisonResult);

    /**
     * Compare two values using their schema comparison keys
     *
     * @param a the first value
     * @param b the second value
     * @return negative, zero or positive as a is less than, equal to or greater than b
     * @throws ClassCastException if the values are not comparable
     */

    @SuppressWarnings("unchecked")
    static int compare(AtomicValue a, AtomicValue b) {
        return a.getSchemaComparable().compareTo(b.getSchemaComparable());
    }

    /**
     * Test whether a value lies within the bound set by this facet. Values that cannot be
     * compared with the facet value (for example, durations that are not ordered with respect to
     * it) do not satisfy the facet.
     *
     * @param value the value to be tested
     * @return true if the value satisfies the facet
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        try {
            return testComparisonOK(compare(value, requiredValue));
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Check that the facet is a valid restriction: its value must be in the value space of the
     * base type and within the range that the range facets of the base type allow. A bound of the
     * same kind as a base bound may equal it.
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException, MissingComponentException {
        super.checkFacetRestriction(type, base, compiler);
        convertToTargetType(base, type.getConfiguration());
        if (base instanceof UserSimpleType) {
            for (Facet f : ((UserSimpleType) base).getExtendedFacetList()) {
                if (f instanceof ValueRangeFacet && f != this && ((ValueRangeFacet) f).requiredValue != null) {
                    ValueRangeFacet r = (ValueRangeFacet) f;
                    boolean ok;
                    try {
                        int c = compare(requiredValue, r.requiredValue);
                        ok = (r.getClass() == getClass() && c == 0) || r.testComparisonOK(c);
                    } catch (ClassCastException e) {
                        ok = false;
                    }
                    if (!ok) {
                        throw new SchemaException("The value " + Err.wrap(value, Err.VALUE) + " of the " + getName() +
                                                          " facet is outside the range allowed by the " + r.getName() +
                                                          " facet " + Err.wrap(r.getValue(), Err.VALUE) + " of the base type");
                    }
                }
            }
        }
    }

    @Override
    public Function getFacetAsFunctionItem() {
        return makeFacetFunctionItem(requiredValue == null ? new StringValue(value) : requiredValue);
    }
}
