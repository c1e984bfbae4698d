package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An XSD 1.1 xs:assert element (an assertion on a complex type) or xs:assertion element (an
 * assertion facet on a simple type) in a schema document.
 */

public class XSDAssert extends AnnotationParent {

    private Assertion assertion;
    private AssertionFacet facet;

    /**
     * Read the attributes and compile the test
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "test", "xpathDefaultNamespace"});
        processId();
        String test = atts.getValue("", "test");
        if (test == null) {
            error("The test attribute of " + getDisplayName() + " is required");
            return;
        }
        String message = atts.getValue("http://saxon.sf.net/", "message");
        try {
            assertion = Assertion.compile(getConfiguration(), test, makeXPathStaticContext());
            assertion.setLocator(this);
            if (message != null) {
                assertion.setMessage(message);
            }
        } catch (SchemaException e) {
            error(e.getMessage());
            return;
        }
        if (getLocalPart().equals("assertion")) {
            facet = new AssertionFacet();
            if (message != null) {
                facet.setMessage(message);
            }
            facet.setAssertion(assertion);
        }
    }

    /**
     * Check the content, and that XSD 1.1 is enabled
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        if (compiler.getLanguageVersion() != 11) {
            error(getDisplayName() + " requires XSD 1.1 to be enabled");
        }
    }

    /**
     * Get the assertion of an xs:assert element
     *
     * @return the assertion, or null if the test is in error
     */

    public Assertion getAssertion() {
        return assertion;
    }

    /**
     * Get the facet of an xs:assertion element
     *
     * @return the assertion facet, or null for xs:assert or if the test is in error
     */

    public AssertionFacet getFacet() {
        return facet;
    }
}
