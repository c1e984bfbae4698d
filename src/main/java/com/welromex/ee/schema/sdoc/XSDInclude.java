package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.PreparedSchema;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:include element in a schema document. The included document is read while this element is
 * prepared; a document with no target namespace takes that of the including document (a chameleon
 * include).
 */

public class XSDInclude extends AnnotationParent {

    private XSDSchema includedDocument;

    /**
     * Read the attributes and read the included schema document
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();
        String location = atts.getValue("", "schemaLocation");
        if (location == null) {
            error("The schemaLocation attribute of xs:include is required");
            return;
        }
        includedDocument = readReferencedDocument(location, null, getXSDSchema().getTargetNamespace());
    }

    /**
     * Get the schema holding the components of the included document
     *
     * @return the included schema, or null if no document was read
     */

    public PreparedSchema getIncludedSchema() {
        return includedDocument == null ? null : includedDocument.getSchema();
    }
}
