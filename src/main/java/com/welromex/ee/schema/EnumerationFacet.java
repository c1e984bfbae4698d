package com.welromex.ee.schema;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * A Facet representing an enumeration in a user defined type
 *
 */

public class EnumerationFacet extends Facet {

    private String value;
    private AtomicSequence typedValue;
    NamespaceResolver namespaceContext = null;


    @Override
    public String getName() {
        return "enumeration";
    }

    /**
     * Get the value of the facet (as a string).
     */

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Get the namespace context of this enumeration facet, in the case where it is namespace sensitive
     * (e.g. in the case of QName or NOTATION)
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the value of the facet (as a string)
     *
     * @param value the facet value as a string
     */

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get the value of the facet in converted form (if applicable) the base type against which the facet is to be validated
     *
     * @param type the type against which the facet is being validated
     * @param rules the conversion rules to be used to build the value
     * @return the value in the form of an atomic sequence
     */

    public AtomicSequence getTypedValue(SimpleType type, ConversionRules rules) throws SchemaException, MissingComponentException {
        // The converted value is cached on the first call, and later calls return it even if a
        // different type or different rules are passed.
        if (typedValue != null) {
            return typedValue;
        }
        try {
            typedValue = type.getTypedValue(getValue(), namespaceContext, rules);
            return typedValue;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }


    /**
     * Check restriction of a facet on a final atomic type
     *
     * @param type the derived atomic type
     * @param base the base atomic type
     * @param compiler the schema compiler
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        ConversionRules rules = type.getConfiguration().getConversionRules();
        // The rules are copied before the notation set is attached, so the configuration's shared
        // conversion rules are left unchanged.
        rules = rules.copy();
        rules.setNotationSet(compiler.getPreparedSchema());

        if (base instanceof UserAtomicType) {
            // For a user-defined atomic base, converting the value through the base type performs
            // the check, and a failure comes back as a SchemaException.
            this.getTypedValue(base, rules);
        } else {
            // for other base types, we validate the enumerated value against the base type.
            if (namespaceContext == null && base.isNamespaceSensitive()) {
                // QName and NOTATION values cannot be checked without prefix bindings, so a
                // missing namespace context is an error rather than a silent pass.
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }

            ValidationFailure err = base.validateContent(getValue(), namespaceContext, rules);
            if (err != null) {
                throw new SchemaException("Enumeration value " + Err.wrap(value) +
                                                  " is not permitted by the base type " +
                                                  base.getDescription() + ": " + err.getMessage());
            }
        }
    }

    public void setNamespaceContext(NamespaceResolver map) {
        namespaceContext = map;
    }

    /**
     * Test whether a typed value is a member of the value space of this ConstrainingFacet.
     *
     * @param value      the value to be checked
     * @return true if the value matches the constraints of this constraining facet
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // These are checked by comparing the string value against the enumeration strings
        return true;
    }

    @Override
    public Function getFacetAsFunctionItem() {
        throw new UnsupportedOperationException();
    }
}
