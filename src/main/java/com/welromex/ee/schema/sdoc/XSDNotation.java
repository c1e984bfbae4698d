package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Notation;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:notation element in a schema document
 */

public class XSDNotation extends AnnotationParent {

    private Notation notation;

    /**
     * Read the attributes and create the notation declaration
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "name", "public", "system"};
        allowAttributes(atts, allowed);
        processId();
        notation = new Notation();
        notation.setConfiguration(getConfiguration());
        notation.setLocator(this);
        notation.setSchemaDocumentURI(getSystemId());
        String name = atts.getValue("", "name");
        if (name == null) {
            error("The name attribute of xs:notation is required");
            name = "_";
        } else {
            name = processName(name);
        }
        notation.setNotationName(new StructuredQName("", getXSDSchema().getTargetNamespace(), name));
        notation.setPublicIdentifier(atts.getValue("", "public"));
        notation.setSystemIdentifier(atts.getValue("", "system"));
        if (atts.getValue("", "public") == null && atts.getValue("", "system") == null) {
            error("An xs:notation element must have a public or a system attribute");
        }
    }

    /**
     * Get the notation declared by this element
     *
     * @return the notation
     */

    public Notation getNotation() {
        return notation;
    }
}
