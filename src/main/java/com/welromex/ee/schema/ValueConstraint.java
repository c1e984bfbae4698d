package com.welromex.ee.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

/**
 * The value constraint of an element or attribute declaration or of an attribute use: a
 * default value or a fixed value. It is given in lexical form in the schema document, and its
 * typed value is computed against the simple type of the declaration when the component is
 * validated. A fixed value is matched in the value space: "01" matches a fixed value of "1" when
 * the type is xs:integer.
 */
public class ValueConstraint {

    /**
     * The variety of a value constraint
     */

    public enum Variety {
        /**
         * A default value, used when the element is empty or the attribute absent
         */
        DEFAULT,
        /**
         * A fixed value, which the element or attribute must have if present
         */
        FIXED
    }

    private Variety variety;
    private String lexicalForm;
    private AtomicSequence value;

    /**
     * Create a value constraint
     *
     * @param variety     default or fixed
     * @param lexicalForm the value as written in the schema document
     */

    public ValueConstraint(Variety variety, String lexicalForm) {
        this.variety = variety;
        this.lexicalForm = lexicalForm;
    }

    /**
     * Get the variety of the constraint
     *
     * @return default or fixed
     */

    public Variety getVariety() {
        return variety;
    }

    /**
     * Get the value as written in the schema document
     *
     * @return the lexical form
     */

    public String getLexicalForm() {
        return lexicalForm;
    }

    /**
     * Get the typed value
     *
     * @return the typed value, or null if it has not yet been computed by
     * {@link #makeTypedValue}
     */

    public AtomicSequence getValue() {
        return value;
    }

    /**
     * Set the typed value, for a constraint whose value is already known
     *
     * @param value the typed value
     */

    public void setValue(AtomicSequence value) {
        this.value = value;
    }

    /**
     * Get the key used to compare the value with actual values in the value space
     *
     * @return the schema comparison key of the typed value, or null if it has not been computed
     */

    public Comparable getComparisonKey() {
        return value == null ? null : value.getSchemaComparable();
    }

    /**
     * Compute the typed value of the constraint against the simple type of the declaration,
     * reporting an error if the lexical form is not valid for that type
     *
     * @param compiler   the schema compiler, to which errors are reported
     * @param type       the simple type (of the declaration, or the content type of its complex type)
     * @param resolver   the namespace context of the declaration, for QName values
     * @param owner      the declaration or attribute use holding the constraint, for error locations
     * @return true if the value is valid for the type
     * @throws SchemaException if the error listener rejects the reported error
     */

    public boolean makeTypedValue(SchemaCompiler compiler, SimpleType type, NamespaceResolver resolver, Location owner)
            throws SchemaException {
        String kind = variety == Variety.FIXED ? "fixed" : "default";
        if (type.isNamespaceSensitive() && resolver == null) {
            compiler.error("No namespace context is available for the " + kind + " value " +
                                   Err.wrap(lexicalForm, Err.VALUE), owner);
            return false;
        }
        ConversionRules rules = compiler.getConfiguration().getConversionRules();
        ValidationFailure failure = type.validateContent(lexicalForm, resolver, rules);
        if (failure != null) {
            compiler.error("The " + kind + " value " + Err.wrap(lexicalForm, Err.VALUE) +
                                   " is not valid for the type " + type.getDescription() + ": " + failure.getMessage(), owner);
            return false;
        }
        try {
            value = type.getTypedValue(lexicalForm, resolver, rules);
        } catch (ValidationException e) {
            compiler.error("The " + kind + " value " + Err.wrap(lexicalForm, Err.VALUE) +
                                   " is not valid for the type " + type.getDescription() + ": " + e.getMessage(), owner);
            return false;
        }
        return true;
    }

    /**
     * Test whether an actual value matches this (fixed) value. The comparison is made in the
     * value space of the type.
     *
     * @param config   the configuration
     * @param actual   the actual value, in lexical form
     * @param type     the type against which the actual value has been validated
     * @param resolver the namespace context of the actual value, for QName values
     * @return true if the actual value is equal to this value
     */

    public boolean testFixedValue(Configuration config, CharSequence actual, SimpleType type, NamespaceResolver resolver) {
        try {
            AtomicSequence typedActual = type.getTypedValue(actual, resolver, config.getConversionRules());
            AtomicSequence required = value != null
                    ? value
                    : type.getTypedValue(lexicalForm, resolver, config.getConversionRules());
            return typedActual.getSchemaComparable().equals(required.getSchemaComparable());
        } catch (ValidationException e) {
            return false;
        }
    }

    /**
     * Write the constraint to a schema model serializer, as a "default" or "fixed" element
     * holding its lexical form and its typed value
     *
     * @param serializer the schema model serializer
     * @throws XPathException if writing fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(variety == Variety.FIXED ? "fixed" : "default");
        serializer.emitAttribute("lexicalForm", lexicalForm);
        if (value != null) {
            serializer.emitTypedValue(value);
        }
        serializer.endElement();
    }

    /**
     * Get the value constraint as a function item giving its properties: "variety"
     * ("default" or "fixed"), "value" and "lexical form"
     *
     * @return the function item
     */

    public Function asFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Value Constraint");
                case "variety":
                    return new StringValue(variety == Variety.FIXED ? "fixed" : "default");
                case "value":
                    return value == null ? EmptySequence.getInstance() : value;
                case "lexical form":
                    return new StringValue(lexicalForm);
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
