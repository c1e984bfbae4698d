package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Element representation for an XML Schema any element
 */
public class XSDAny extends AnnotationParent {

    private ElementWildcard wildcard = null;

    public XSDAny() {
    }

    /**
     * Check the names and values of the attributes
     *
     * @throws net.sf.saxon.type.SchemaException
     *          if invalid
     */
    public void prepareAttributes() throws SchemaException {
        wildcard = new ElementWildcard(getSchema().getConfiguration());
        wildcard.setLocator(this);

        AttributeCollection atts = getAttributeList();

        // Inside open content the wildcard carries no occurrence attributes, so minOccurs and
        // maxOccurs are rejected there.
        if (getParent() instanceof XSDDefaultOpenContent || getParent() instanceof XSDOpenContent) {
            String[] allowed = new String[]{"id",
                    "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = new String[]{"id", "maxOccurs", "minOccurs",
                    "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        }

        processNamespaceConstraint(atts, wildcard.getWildcard());
        String attValue = atts.getValue("", "maxOccurs");
        if (attValue != null) {
            int max = processMaxOccurs(attValue);
            wildcard.setMaxOccurs(max);
        }
        attValue = atts.getValue("", "minOccurs");
        if (attValue != null) {
            int minOccurs = processMinOccurs(attValue);
            wildcard.setMinOccurs(minOccurs);
        }

        // A maxOccurs of -1 means unbounded and skips the comparison; the check also applies the
        // defaults, so minOccurs="2" alone fails if the default maximum is 1.
        int maxOccurs = wildcard.getMaxOccurs();
        if (maxOccurs != -1 && wildcard.getMinOccurs() > maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }

        attValue = atts.getValue("", "processContents");
        if (attValue != null) {
            if (isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
        }
        processId();
    }

    /**
     * Validate this element
     *
     * @throws net.sf.saxon.type.SchemaException if validation fails
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        // These attributes are parsed whatever the version, but using them is an error unless the
        // compiler is running XSD 1.1.
        if (getAttributeValue("", "notNamespace") != null && compiler.getLanguageVersion() != 11) {
            error("The notNamespace attribute requires XSD 1.1 to be enabled");
        }
        if (getAttributeValue("", "notQName") != null && compiler.getLanguageVersion() != 11) {
            error("The notQName attribute requires XSD 1.1 to be enabled");
        }
    }

    public ElementWildcard getElementWildcard() {
        return wildcard;
    }

    /**
     * Determine whether an attribute value is a valid ProcessName; this is conveniently
     * shared by the schema and schema document representations of xs:any and xs:anyAttribute
     * @param name the value of the attribute (if present)
     * @return true if it is one of "lax", "skip" or "strict"; false otherwise, including when the value is null
     */

    protected static boolean isProcessName(String name) {
        return "lax".equals(name) || "skip".equals(name) || "strict".equals(name);
    }

}
