package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.PreparedSchema;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:import element in a schema document. The imported schema document, if one is found at
 * the schemaLocation (or by the SchemaURIResolver from the namespace alone), is read while this
 * element is prepared; its components are taken over by the importing document.
 */

public class XSDImport extends AnnotationParent {

    private String namespace;
    private XSDSchema importedDocument;

    /**
     * Read the attributes and read the imported schema document
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "namespace", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();
        namespace = atts.getValue("", "namespace");
        if (namespace != null && namespace.isEmpty()) {
            invalidAttributeValue("namespace", namespace, "The zero-length string is not a valid namespace URI");
        }
        if (namespace == null) {
            namespace = "";
        }
        if (namespace.equals(getXSDSchema().getTargetNamespace())) {
            error(namespace.isEmpty()
                    ? "A schema document with no target namespace cannot import the no-namespace schema"
                    : "A schema document cannot import its own target namespace " + namespace);
            return;
        }
        String location = atts.getValue("", "schemaLocation");
        importedDocument = readReferencedDocument(location, namespace, namespace);
        if (importedDocument != null && !importedDocument.getTargetNamespace().equals(namespace)) {
            error("The imported schema document at " + location + " has target namespace '" +
                    importedDocument.getTargetNamespace() + "', but the xs:import names '" + namespace + "'");
            importedDocument = null;
        }
    }

    /**
     * Get the namespace imported
     *
     * @return the value of the namespace attribute, or "" if absent
     */

    public String getTargetNamespace() {
        return namespace == null ? "" : namespace;
    }

    /**
     * Get the schema holding the components of the imported document
     *
     * @return the imported schema, or null if no document was read
     */

    public PreparedSchema getImportedSchema() {
        return importedDocument == null ? null : importedDocument.getSchema();
    }
}
