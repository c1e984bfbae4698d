/*
 * Holds an XML Schema explicitTimezone facet as one of three int codes, parsed by setValue and
 * rendered back by getValue. During schema compilation checkFacetRestriction checks that a derived
 * type's setting is compatible with its base type. At validation, testAtomicValue checks whether a
 * value carries a timezone. getFacetAsFunctionItem exposes the facet's properties through a
 * one-argument function keyed by property name.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An explicitTimezone facet. This applies only to xs:date, xs:time, xs:dateTime,
 * xs:gYear, etc.
 *
 */

public class ExplicitTimezoneFacet extends Facet {

    /**
     * These codes are the only values setValue stores in facetValue; getValue renders any code
     * other than 0 or 1 as "prohibited".
     */
    public static final int OPTIONAL = 0;
    public static final int REQUIRED = 1;
    public static final int PROHIBITED = 2;

    /**
     * Defaults to 0, so a facet whose value was never set behaves as OPTIONAL.
     */
    int facetValue;

    @Override
    public String getName() {
        return "explicitTimezone";
    }

    @Override
    public String getValue() {
        switch (facetValue) {
            case OPTIONAL:
                return "optional";
            case REQUIRED:
                return "required";
            default:
                return "prohibited";
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Required" or " required" throws rather than being
     * accepted.
     */
    public void setValue(String value) throws SchemaException {
        switch(value) {
        case "required":
            facetValue = REQUIRED;
            break;
        case "optional":
            facetValue = OPTIONAL;
            break;
        case "prohibited":
            facetValue = PROHIBITED;
            break;
        default:
            throw new SchemaException("Value of explicitTimezone facet must be required, optional, or prohibited");
        }
    }

    /**
     * Check validity of a facet, given the value of the facet and the base type
     *
     * @param type the simple type on which this facet is declared
     * @param base the base type
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // A user-defined base may carry its own explicitTimezone facet, which limits what this
        // derived facet may say.
        if (base instanceof UserAtomicType) {
            UserAtomicType ubase = (UserAtomicType) base;
            ExplicitTimezoneFacet baseFacet = (ExplicitTimezoneFacet) ubase.getFacet(ExplicitTimezoneFacet.class);
            if (baseFacet != null) {
                // A fixed base facet forbids any change at all, so this check comes before the
                // value-specific rules below.
                if (baseFacet.isFixed() && this.facetValue != baseFacet.facetValue) {
                    throw new SchemaException("The explicitTimezone facet is fixed in the base type and cannot be varied");
                }
                // For example, a base set to prohibited with this facet set to optional throws;
                // only a base set to optional leaves the derived value free.
                if (baseFacet.facetValue == PROHIBITED && this.facetValue != PROHIBITED) {
                    throw new SchemaException("The explicitTimezone is prohibited in the base type so it must be prohibited in the derived type");
                }
                if (baseFacet.facetValue == REQUIRED && this.facetValue != REQUIRED) {
                    throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
                }
            }
        } else {
            // Among built-in bases only xs:dateTimeStamp is checked here; any value other than
            // required on a type derived from it is rejected.
            if (base.getFingerprint() == StandardNames.XS_DATE_TIME_STAMP && this.facetValue != REQUIRED) {
                throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
            }
            // no action in other cases for now.
        }
    }

    /**
    * Test a single atomic value for conformance to the facet
    *
    * @param value the value to be checked
    * @return true if the value conforms to the facet, false if not
    */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // OPTIONAL accepts every value, including non-calendar ones.
        if (facetValue != OPTIONAL) {
            if (value instanceof CalendarValue) {
                // Compares two booleans: REQUIRED passes only with a timezone, PROHIBITED only
                // without; e.g. PROHIBITED with 10:00:00+01:00 gives false == true, so the value
                // fails.
                return (facetValue == REQUIRED) == ((CalendarValue) value).hasTimezone();
            } else {
                // When the facet is not optional, any value that is not a CalendarValue fails.
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public Function getFacetAsFunctionItem() {
        // The first argument's string value selects the property; unrecognised keys yield an empty
        // sequence.
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
                case "value":
                    return new StringValue(getValue());
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
