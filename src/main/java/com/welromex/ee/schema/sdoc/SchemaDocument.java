package com.welromex.ee.schema.sdoc;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeKindTest;

/**
 * A schema document as read by {@link SchemaReader}: either a source schema document, whose
 * outermost element is an {@link XSDSchema}, or a compiled schema document (SCM file) holding
 * schema components exported earlier, whose outermost element is in the schema component model
 * namespace.
 */

public class SchemaDocument {

    /**
     * The namespace of the outermost element of a compiled schema (SCM) document
     */

    private static final String SCM_NAMESPACE = "http://ns.welromex.com/schema-component-model";

    private TreeInfo document;

    /**
     * Create a schema document
     *
     * @param document the tree holding the schema document
     */

    public SchemaDocument(TreeInfo document) {
        this.document = document;
    }

    /**
     * Get the tree holding the schema document
     *
     * @return the document
     */

    public TreeInfo getDocument() {
        return document;
    }

    /**
     * Get the outermost element of the document
     *
     * @return the document element, or null if there is none
     */

    private NodeInfo getDocumentElement() {
        return document.getRootNode().iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
    }

    /**
     * Get the xs:schema element of a source schema document
     *
     * @return the xs:schema element, or null if the document element is not an xs:schema element
     */

    public XSDSchema getXSDSchema() {
        NodeInfo root = getDocumentElement();
        return root instanceof XSDSchema ? (XSDSchema) root : null;
    }

    /**
     * Get the target namespace of a source schema document
     *
     * @return the target namespace, or "" if there is none
     */

    public String getTargetNamespace() {
        return getXSDSchema().getTargetNamespace();
    }

    /**
     * Ask whether this is a compiled schema document (SCM file) rather than a source schema document
     *
     * @return true if the outermost element is in the schema component model namespace
     */

    public boolean isCompiledSchemaDocument() {
        NodeInfo root = getDocumentElement();
        return root != null && root.getURI().equals(SCM_NAMESPACE);
    }
}
