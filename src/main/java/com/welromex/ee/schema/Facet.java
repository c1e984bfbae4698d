package com.welromex.ee.schema;

import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A constraining facet of a user-defined simple type (XML Schema Part 2, section 4.3), such as
 * length, pattern, enumeration or maxInclusive. A value of the type must satisfy every facet
 * of the type; a value that breaks a facet is invalid, and the failure names the facet.
 * This class is also the factory that makes a facet from its name.
 */
public abstract class Facet {

    /**
     * The facet names known in XSD 1.0
     */

    private static final String[] FACET_NAMES_10 = {
            "length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace",
            "maxInclusive", "maxExclusive", "minInclusive", "minExclusive", "totalDigits", "fractionDigits"};

    /**
     * The facet names added in XSD 1.1
     */

    private static final String[] FACET_NAMES_11 = {"assertion", "explicitTimezone"};

    private boolean fixed = false;
    private String message;

    /**
     * Make a facet of a given kind, with no value yet
     *
     * @param name the local name of the facet element, for example "maxLength"; "preprocess"
     *             gives the Saxon preprocess facet
     * @return the new facet, or null if the name is not the name of a facet
     */

    public static Facet makeFacet(String name) {
        switch (name) {
            case "length":
                return new LengthFacet();
            case "minLength":
                return new MinLengthFacet();
            case "maxLength":
                return new MaxLengthFacet();
            case "pattern":
                return new PatternFacet();
            case "enumeration":
                return new EnumerationFacet();
            case "whiteSpace":
                return new WhitespaceFacet();
            case "maxInclusive":
                return new MaxInclusiveFacet();
            case "maxExclusive":
                return new MaxExclusiveFacet();
            case "minInclusive":
                return new MinInclusiveFacet();
            case "minExclusive":
                return new MinExclusiveFacet();
            case "totalDigits":
                return new TotalDigitsFacet();
            case "fractionDigits":
                return new FractionDigitsFacet();
            case "assertion":
                return new AssertionFacet();
            case "explicitTimezone":
                return new ExplicitTimezoneFacet();
            case "preprocess":
                return new PreprocessFacet();
            default:
                return null;
        }
    }

    /**
     * Ask whether a name is the name of a facet in a given version of XML Schema
     *
     * @param name     the local name of the element in the XML Schema namespace
     * @param version  10 for XSD 1.0, 11 for XSD 1.1
     * @return true if the name is a facet name in that version
     */

    public static boolean isFacetName(String name, int version) {
        for (String s : FACET_NAMES_10) {
            if (s.equals(name)) {
                return true;
            }
        }
        if (version >= 11) {
            for (String s : FACET_NAMES_11) {
                if (s.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the name of this facet, as used in the schema document, for example "maxLength"
     *
     * @return the facet name
     */

    public abstract String getName();

    /**
     * Get the value of this facet as a string
     *
     * @return the lexical form of the facet value
     */

    public abstract String getValue();

    /**
     * Set the value of this facet from its lexical form in the schema document. Every facet
     * that a schema document declares takes its value this way; a facet built by the schema
     * processor itself (such as the set into which enumerations are merged) does not, and
     * rejects the call.
     *
     * @param value the lexical form of the facet value
     * @throws SchemaException if the value is not allowed for this facet
     */

    public void setValue(String value) throws SchemaException {
        throw new SchemaException("The " + getName() + " facet cannot be given a value directly");
    }

    /**
     * Ask whether the facet is fixed, that is, whether types derived from this one must keep
     * the same value
     *
     * @return true if the facet is fixed
     */

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Say whether the facet is fixed
     *
     * @param fixed true if the facet is fixed
     */

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Get the message to be used when a value breaks this facet (the saxon:message attribute)
     *
     * @return the user-supplied message, or null if there is none
     */

    public String getMessage() {
        return message;
    }

    /**
     * Set the message to be used when a value breaks this facet
     *
     * @param message the user-supplied message
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the name of the validation rule in XML Schema Part 2 that a value breaking this
     * facet contravenes
     *
     * @return the constraint name, for example "cvc-maxLength-valid"
     */

    public String getConstraintName() {
        return "cvc-" + getName() + "-valid";
    }

    /**
     * Check that this facet is a valid restriction of the facets of the base type. The check
     * made here, which applies to every facet, is that a facet fixed in the base type keeps its
     * value; subclasses add the rules of their own kind of facet.
     *
     * @param type     the simple type on which this facet is declared
     * @param base     the base type of that simple type
     * @param compiler the schema compiler
     * @throws SchemaException          if the facet is not a valid restriction
     * @throws ValidationException      if a facet value is not valid for the base type
     * @throws MissingComponentException if a component needed for the check is missing
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException, MissingComponentException {
        Facet baseFacet = getBaseFacet(base, getClass());
        if (baseFacet != null && baseFacet != this && baseFacet.isFixed() && !baseFacet.getValue().equals(getValue())) {
            throw new SchemaException("The " + getName() + " facet of the base type " + base.getDescription() +
                                              " is fixed at " + Err.wrap(baseFacet.getValue(), Err.VALUE) +
                                              ", so it cannot be given the value " + Err.wrap(getValue(), Err.VALUE));
        }
    }

    /**
     * Get a facet of a given class that applies to a base type, if the base type is user-defined
     *
     * @param base       the base type
     * @param facetClass the class of facet required
     * @return the facet of that class in the extended facet list of the base type, or null
     */

    static Facet getBaseFacet(SimpleType base, Class<? extends Facet> facetClass) {
        if (base instanceof SimpleTypeDefinition && ((SimpleTypeDefinition) base).getSimpleType() != null) {
            base = ((SimpleTypeDefinition) base).getSimpleType();
        }
        if (base instanceof UserSimpleType) {
            return ((UserSimpleType) base).getFacet(facetClass);
        }
        return null;
    }

    /**
     * Ask whether this facet is introduced by the type being tested rather than inherited from
     * the given base type
     *
     * @param base the base type
     * @return true if the base type does not hold this facet
     */

    public boolean isNewlyIntroduced(SimpleType base) {
        if (base instanceof SimpleTypeDefinition && ((SimpleTypeDefinition) base).getSimpleType() != null) {
            base = ((SimpleTypeDefinition) base).getSimpleType();
        }
        return !(base instanceof UserSimpleType) || !((UserSimpleType) base).getExtendedFacetList().contains(this);
    }

    /**
     * Test whether an atomic value satisfies this facet
     *
     * @param value the value, already known to be valid against the base type
     * @return true if the value satisfies the facet
     */

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test whether the value of a list type satisfies this facet. Facets on a list type
     * constrain the list as a whole; the default rule tests the number of items in the list,
     * which is what the length facets constrain and what other facets accept.
     *
     * @param value the typed value of the list
     * @return true if the value satisfies the facet
     */

    public boolean testListValue(AtomicSequence value) {
        return testLength(value.getLength());
    }

    /**
     * Test whether a length (of a string or binary value in characters or octets, or of a list
     * in items) satisfies this facet. Only the length facets constrain the length; other facets
     * accept any length.
     *
     * @param length the length to be tested
     * @return true if the length satisfies the facet
     */

    public boolean testLength(int length) {
        return true;
    }

    /**
     * Write this facet to a schema model serializer, as an element named after the facet with
     * attributes giving its value and whether it is fixed
     *
     * @param serializer the schema model serializer
     * @throws XPathException if writing fails
     */

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        serializer.emitAttribute("value", getValue());
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        serializer.endElement();
    }

    /**
     * Get the facet as a function item that maps property names to the values of the
     * properties of this facet
     *
     * @return the function item representing the facet
     */

    public abstract Function getFacetAsFunctionItem();

    /**
     * Make the function item of a facet whose properties are its class, implementation,
     * value and fixed flag
     *
     * @param value the value of the "value" property
     * @return the function item representing the facet
     */

    protected Function makeFacetFunctionItem(Sequence<?> value) {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
                case "value":
                    return value;
                case "fixed":
                    return BooleanValue.get(isFixed());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Display the facet, for diagnostics
     */

    @Override
    public String toString() {
        return getName() + "=" + getValue();
    }
}
