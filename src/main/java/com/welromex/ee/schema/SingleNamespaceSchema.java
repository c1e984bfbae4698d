package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.value.Whitespace;

/**
 * A PreparedSchema that contains only components in a single namespace - the target namespace,
 * unless this is a chameleon schema.
 */

public class SingleNamespaceSchema extends PreparedSchema {

    /**
     * May hold surrounding whitespace when set by the constructor, as only setTargetNamespace
     * trims.
     */
    private String targetNamespace;

    public SingleNamespaceSchema(EnterpriseConfiguration config, String targetNamespace) {
        super(config);
        this.targetNamespace = targetNamespace;
    }

    /**
     * Set the target namespace
     * @param targetNamespace the target namespace for the new schema document. Must not be null
     */

    public void setTargetNamespace(String targetNamespace) {
        // Trimmed so that stray whitespace in the schema document does not yield a different
        // namespace.
        this.targetNamespace = Whitespace.trim(targetNamespace);
    }

    /**
     * Get the target namespace for the schema (all components must be in this namespace, except
     * for any chameleon components that take the namespace of the referring document)
     * @return the target namespace URI of the schema, without surrounding whitespace
     */

    public String getTargetNamespace() {
        return targetNamespace;
    }

}
