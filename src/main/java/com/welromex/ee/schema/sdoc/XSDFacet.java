package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.EnumerationFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.PreprocessFacet;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * A facet element in a schema document (xs:length, xs:pattern, xs:enumeration, xs:minInclusive
 * and the others, or saxon:preprocess) within an xs:restriction.
 */

public class XSDFacet extends AnnotationParent {

    private Facet facet;

    /**
     * Read the attributes and create the facet
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String name = getLocalPart();
        facet = Facet.makeFacet(name);
        if (facet == null) {
            error("Unknown facet " + getDisplayName());
            return;
        }
        if (facet instanceof PreprocessFacet) {
            allowAttributes(atts, new String[]{"id", "action", "reverse"});
            String action = atts.getValue("", "action");
            if (action == null) {
                error("The action attribute of saxon:preprocess is required");
                facet = null;
                return;
            }
            facet.setValue(action);
            ((PreprocessFacet) facet).setReverse(atts.getValue("", "reverse"));
            try {
                ((PreprocessFacet) facet).compile(getConfiguration(), makeXPathStaticContext());
            } catch (SchemaException e) {
                error(e.getMessage());
            }
        } else {
            boolean fixable = !(name.equals("pattern") || name.equals("enumeration"));
            allowAttributes(atts, fixable ? new String[]{"id", "value", "fixed"} : new String[]{"id", "value"});
            String value = atts.getValue("", "value");
            if (value == null) {
                error("The value attribute of " + getDisplayName() + " is required");
                facet = null;
                return;
            }
            try {
                facet.setValue(value);
            } catch (SchemaException e) {
                invalidAttributeValue("value", value, e.getMessage());
                facet = null;
                return;
            }
            if (facet instanceof EnumerationFacet) {
                ((EnumerationFacet) facet).setNamespaceContext(makeNamespaceContext());
            }
            String fixed = atts.getValue("", "fixed");
            if (fixed != null) {
                facet.setFixed(processBoolean("fixed", fixed));
            }
        }
        String message = atts.getValue("http://saxon.sf.net/", "message");
        if (message != null) {
            facet.setMessage(message);
        }
        processId();
    }

    /**
     * Check the content, and that the facet exists in the XSD version in use
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        if (getURI().equals("http://www.w3.org/2001/XMLSchema") &&
                !Facet.isFacetName(getLocalPart(), compiler.getLanguageVersion())) {
            error("The facet " + getDisplayName() + " requires XSD 1.1 to be enabled");
        }
        if (!(getParent() instanceof XSDRestriction)) {
            error("A facet must appear within xs:restriction");
        }
    }

    /**
     * Get the facet defined by this element
     *
     * @return the facet, or null if it is in error
     */

    public Facet getFacet() {
        return facet;
    }
}
