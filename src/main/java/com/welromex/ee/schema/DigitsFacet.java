package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Handles both the fractionDigits and totalDigits facets
 */

public abstract class DigitsFacet extends Facet {

    private int requiredValue;


    public abstract void setValue(String target) throws SchemaException;

    /**
     * Get the value of the facet
     * @return the value of the facet, formatted as a string in XML Schema format
     */
    @Override
    public String getValue() {
        // The facet value is held as an int and converted to its decimal string on each call.
        return requiredValue + "";
    }


    public int getNumericValue() {
        return requiredValue;
    }

    public void setNumericValue(int requiredValue) {
        this.requiredValue = requiredValue;
    }

    /**
     * Set the value of the facet from its lexical form, which must be an integer no less than a
     * given least value
     *
     * @param target   the lexical form of the value
     * @param least    the least value allowed
     * @param tooSmall what the error message says of a value below the least
     * @throws SchemaException if the value is not an integer or is below the least
     */

    protected void setIntegerValue(String target, int least, String tooSmall) throws SchemaException {
        int n;
        try {
            n = Integer.parseInt(target.trim());
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(target, Err.VALUE) + " is not an integer");
        }
        if (n < least) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(target, Err.VALUE) + " " + tooSmall);
        }
        setNumericValue(n);
    }

    /**
     * Check the facet against the facet of the same kind on the base type, if there is one: a
     * value fixed there must be kept, and the value may not exceed it
     *
     * @param base the base type
     * @throws SchemaException if the facet is not a valid restriction of the base facet
     */

    protected void checkAgainstBaseFacet(SimpleType base) throws SchemaException {
        DigitsFacet baseFacet = (DigitsFacet) getBaseFacet(base, getClass());
        if (baseFacet != null && baseFacet != this) {
            if (baseFacet.isFixed() && baseFacet.getNumericValue() != getNumericValue()) {
                throw new SchemaException("The " + getName() + " facet of the base type is fixed at " + baseFacet.getNumericValue());
            }
            if (getNumericValue() > baseFacet.getNumericValue()) {
                throw new SchemaException("The " + getName() + " facet (" + getNumericValue() +
                                                  ") exceeds the " + getName() + " facet of the base type (" + baseFacet.getNumericValue() + ")");
            }
        }
    }

    /**
     * Check that facet restrictions on a simple type are valid.
     *
     * @param type the simple type being validated
     * @param base the validated base type
     * @param compiler the compiler
     * 
     * @throws net.sf.saxon.type.SchemaException
     *          if any errors are found.
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " +
                    type.getDescription());
        }
        // Only the two primitive types listed below accept this facet. A type derived from any
        // other primitive is rejected with a SchemaException, as is any non-atomic base.
        int primitive = ((AtomicType)base).getPrimitiveType();
        switch (primitive) {
            case StandardNames.XS_DECIMAL:
            case StandardNames.XS_INTEGER:
                break;
            default:
                throw new SchemaException("The " + getName() + " facet is not allowed on a type derived from the type " +
                            base.getDescription());
        }
    }


    /**
     * Check whether a given value conforms to this facet.
     * @param value the value to be tested.
     * @return true if the value conforms to the facet, false if not
     */
    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // Only DecimalValue instances are measured; any other atomic value, including one whose
        // string form looks numeric, fails the facet.
        if (!(value instanceof DecimalValue)) {
            return false;
        }
        // Digits are counted from the canonical string form: the sign is dropped, digits before
        // the point count as integer digits and digits after it as the scale. A single leading '0'
        // is not counted, so "-0.25" gives 0 integer digits and scale 2, and "120" gives 3 and 0.
        String s =  value.getStringValue();
        if (s.charAt(0) == '-') {
            s = s.substring(1);
        }
        int integerDigits, scale;
        int dot = s.indexOf('.');

        if (dot < 0) {
            integerDigits = s.length();
            // A value with no decimal point has scale 0. A leading zero, as in "0", is subtracted
            // so that zero itself counts as no integer digits.
            if (s.charAt(0) == '0') {
                integerDigits--;
            }
            scale = 0;
        } else {
            integerDigits = dot;
            // For "12.345", dot is 2, so integerDigits is 2 and scale is 6 - 2 - 1 = 3.
            scale = s.length() - integerDigits - 1;
            if (s.charAt(0) == '0') {
                integerDigits--;
            }
        }
        // One test serves both facets: totalDigits limits integer plus fraction digits, and
        // fractionDigits limits the scale alone. With "12.345" and a value of 4, totalDigits fails
        // (5 > 4) and fractionDigits passes (3 <= 4).
        if (this instanceof TotalDigitsFacet) {
            return integerDigits + scale <= requiredValue;
        } else {
            return scale <= requiredValue;
        }
    }

    /**
     * Returns a one-argument function item keyed by property name. Unknown keys yield an empty
     * sequence rather than an error.
     */
    public Function getFacetAsFunctionItem() {

        Callable callable = new Callable() {
            @Override
            public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
                final String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue(getName());
                    case "implementation":
                        return new ObjectValue<>(DigitsFacet.this);
                    case "value": {
                        // The "value" entry is typed as xs:positiveInteger for totalDigits and as
                        // xs:nonNegativeInteger for fractionDigits.
                        BuiltInAtomicType type = (DigitsFacet.this instanceof TotalDigitsFacet
                                ? BuiltInAtomicType.POSITIVE_INTEGER
                                : BuiltInAtomicType.NON_NEGATIVE_INTEGER);
                        return new Int64Value(requiredValue, type, false);
                    }
                    case "fixed":
                        return BooleanValue.get(isFixed());
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, callable, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
