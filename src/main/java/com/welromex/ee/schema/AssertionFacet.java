package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * The XSD 1.1 assertion facet of a simple type: an XPath expression, evaluated with no context
 * item and with $value bound to the typed value, that must be true for the value to be valid.
 * Assertion facets of successive derivation steps all apply.
 */
public class AssertionFacet extends Facet {

    private String test;
    private Assertion assertion;

    @Override
    public String getName() {
        return "assertion";
    }

    /**
     * Get the test of the assertion
     *
     * @return the XPath expression as written in the schema
     */

    @Override
    public String getValue() {
        return test;
    }

    /**
     * Set the text of the test. Unless it is the test of the assertion already supplied, it must
     * be compiled, with {@link #compile}, before the facet is used; alternatively,
     * {@link #setAssertion} supplies an assertion already compiled.
     *
     * @param value the XPath expression
     */

    @Override
    public void setValue(String value) {
        this.test = value;
        if (assertion != null && !value.equals(assertion.getConditionText())) {
            assertion = null;
        }
    }

    /**
     * Compile the test in a given static context
     *
     * @param config the configuration
     * @param env    the static context of the xs:assertion element
     * @throws SchemaException if the XPath expression has a static error
     */

    public void compile(EnterpriseConfiguration config, XPathStaticContext env) throws SchemaException {
        setAssertion(Assertion.compile(config, test, env));
    }

    /**
     * Supply the compiled assertion
     *
     * @param assertion the assertion, whose test becomes the value of the facet
     */

    public void setAssertion(Assertion assertion) {
        this.assertion = assertion;
        this.test = assertion.getConditionText();
        if (getMessage() == null) {
            setMessage(assertion.getMessage());
        }
    }

    /**
     * Get the compiled assertion
     *
     * @return the assertion, or null if not yet compiled
     */

    public Assertion getAssertion() {
        return assertion;
    }

    @Override
    public String getConstraintName() {
        return "cvc-assertions-valid";
    }

    /**
     * Test an atomic value against the assertion, with the conversion rules of the
     * configuration
     *
     * @param value the value to be tested
     * @return true if the assertion is satisfied
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        return testAtomicValue(value, assertion.getConfiguration().getConversionRules());
    }

    /**
     * Test an atomic value against the assertion
     *
     * @param value the value to be tested, bound to $value
     * @param rules the conversion rules (a validation context also supplies validation parameters)
     * @return true if the assertion is satisfied
     */

    public boolean testAtomicValue(AtomicValue value, ConversionRules rules) {
        return assertion.testValue(value, rules);
    }

    /**
     * Test the value of a list type against the assertion, with the conversion rules of the
     * configuration
     *
     * @param value the typed value of the list
     * @return true if the assertion is satisfied
     */

    @Override
    public boolean testListValue(AtomicSequence value) {
        return testListValue(value, assertion.getConfiguration().getConversionRules());
    }

    /**
     * Test the value of a list type against the assertion
     *
     * @param value the typed value of the list, bound to $value
     * @param rules the conversion rules
     * @return true if the assertion is satisfied
     */

    public boolean testListValue(AtomicSequence value, ConversionRules rules) {
        return assertion.testValue(value, rules);
    }

    /**
     * Write the facet to a schema model serializer
     *
     * @param serializer the schema model serializer
     * @throws XPathException if writing fails
     */

    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        assertion.serialize(serializer);
    }

    @Override
    public Function getFacetAsFunctionItem() {
        return makeFacetFunctionItem(new StringValue(test));
    }
}
