package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Supertype for LengthFacet, MinLengthFacet, and MaxLengthFacet
 */
public abstract class LengthRangeFacet extends Facet {

    int requiredLength;

    /**
     * Get the string representation of the value of this facet
     *
     * @return the lexical form of the value
     */
    public String getValue() {
        // A required length of 5 gives the lexical form "5".
        return "" + requiredLength;
    }

    public long toLong() {
        return requiredLength;
    }

    public void setNumericValue(int value) {
        if (value < 0) {
            // Rejects negative lengths; zero is allowed and means an empty value.
            throw new IllegalArgumentException("length facet < 0");
        }
        requiredLength = value;
    }

    /**
     * Set the string representation of the value of this facet
     *
     * @param value the lexical form of the value
     */

    public void setValue(String value) throws SchemaException {
        try {
            // The value must fit in an int; a larger number is reported as not being an integer.
            requiredLength = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() +
                            " facet " + Err.wrap(value, Err.VALUE) + " is not an integer");
        }
        // Zero passes this check even though the message says positive; only negative numbers are
        // rejected.
        if (requiredLength < 0) {
            throw new SchemaException("Value of " + getName() +
                        " facet " + Err.wrap(value, Err.VALUE) + " must be a positive integer");
        }
    }

    /**
     * Test whether an atomic value satisfies this facet
     *
     * @param value A value in the value space of the base type, that is, a value that has been
     *              validated to conform to the base type. This should be an instance of the Java class used to
     *              represent values of the base type.
     * @return true if the facet is satisfied, false if not.
     */

    public boolean testAtomicValue(AtomicValue value) {
        if (value instanceof StringValue) {
            // Strings are measured in characters, while binary values are measured in octets after
            // decoding.
            return testLength(((StringValue)value).getStringLength());
        } else if (value instanceof HexBinaryValue) {
            return testLength(((HexBinaryValue)value).getLengthInOctets());
        } else if (value instanceof Base64BinaryValue) {
            return testLength(((Base64BinaryValue)value).getLengthInOctets());
        } else if (value instanceof QualifiedNameValue) {
            // QName and NOTATION values always satisfy length facets; they are accepted without
            // being measured.
            return true;
        } else {
            // length facet should never be found in combination with any other type
            throw new AssertionError("Length facet found on unexpected type");
        }
    }

    /**
     * Test whether an integer satisfies the required bounds of this facet
     *
     * @param length The actual number of characters or octets in the value being tested
     * @return true if the value satisfies the facet
     */

    public abstract boolean testLength(int length);


    /**
     * Get the facet as a function item that maps property names to the values of the
     * properties of this facet
     *
     * @return the function item representing the facet.
     */
    @Override
    public Function getFacetAsFunctionItem() {
        Callable callable = new Callable() {
            @Override
            public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue(getName());
                    case "implementation":
                        return new ObjectValue<>(LengthRangeFacet.this);
                    case "value":
                        // The stored int is given the type nonNegativeInteger, which matches the
                        // range that setValue enforces.
                        return new Int64Value(requiredLength, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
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
