package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:anyAttribute element in a schema document
 */

public class XSDAnyAttribute extends AnnotationParent {

    private AttributeWildcard wildcard;

    /**
     * Read the attributes and build the attribute wildcard
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        wildcard = new AttributeWildcard(getConfiguration());
        wildcard.setLocator(this);
        wildcard.getWildcard().setLocator(this);
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "namespace", "notNamespace", "notQName", "processContents"};
        allowAttributes(atts, allowed);
        processNamespaceConstraint(atts, wildcard.getWildcard());
        String attValue = atts.getValue("", "processContents");
        if (attValue != null) {
            if (XSDAny.isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, "Must be 'strict', 'lax' or 'skip'");
            }
        }
        processId();
    }

    /**
     * Check the content, and the attributes that require XSD 1.1
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        if (compiler.getLanguageVersion() != 11) {
            if (getAttributeValue("", "notNamespace") != null) {
                error("The notNamespace attribute requires XSD 1.1 to be enabled");
            }
            if (getAttributeValue("", "notQName") != null) {
                error("The notQName attribute requires XSD 1.1 to be enabled");
            }
        }
    }

    /**
     * Get the attribute wildcard defined by this element
     *
     * @return the attribute wildcard
     */

    public AttributeWildcard getAttributeWildcard() {
        return wildcard;
    }
}
