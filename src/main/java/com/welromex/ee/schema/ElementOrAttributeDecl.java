package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.StringValue;

/**
 * What element and attribute declarations have in common: the declared name and its fingerprint,
 * the scope (global or local), a default or fixed value and the namespace context for it.
 */
public abstract class ElementOrAttributeDecl extends SchemaStructure
        implements SerializableSchemaComponent, ComponentWithValueConstraint {

    private StructuredQName declaredName;
    private int fingerprint = -1;
    private final boolean global;
    private ValueConstraint valueConstraint;
    private NamespaceResolver namespaceResolver;

    /**
     * Create a declaration
     *
     * @param config the configuration
     * @param global true for a top-level declaration, false for a local one
     */

    protected ElementOrAttributeDecl(EnterpriseConfiguration config, boolean global) {
        setConfiguration(config);
        this.global = global;
    }

    /**
     * Set the declared name, allocating its fingerprint in the name pool
     *
     * @param name the declared name
     */

    protected void setDeclaredName(StructuredQName name) {
        declaredName = name;
        fingerprint = getConfiguration().getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart());
    }

    /**
     * Get the declared name
     *
     * @return the name, or null if none has been set
     */

    public StructuredQName getComponentName() {
        return declaredName;
    }

    /**
     * Get the fingerprint of the declared name
     *
     * @return the fingerprint, or -1 if no name has been set
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the local part of the declared name
     *
     * @return the local name
     */

    public String getName() {
        return declaredName.getLocalPart();
    }

    /**
     * Get the target namespace of the declaration
     *
     * @return the namespace URI, "" for no namespace
     */

    public String getTargetNamespace() {
        return declaredName.getURI();
    }

    /**
     * Get the lexical form of the declared name, for diagnostics
     *
     * @return the display name
     */

    public String getDisplayName() {
        return declaredName.getDisplayName();
    }

    /**
     * Ask whether the declaration is global (top-level)
     *
     * @return true for a global declaration, false for a local one
     */

    public boolean isGlobal() {
        return global;
    }

    /**
     * Get the default or fixed value
     *
     * @return the value constraint, or null if there is none
     */

    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    /**
     * Set the default or fixed value
     *
     * @param vc the value constraint, or null if there is none
     */

    public void setValueConstraint(ValueConstraint vc) {
        valueConstraint = vc;
    }

    /**
     * Get the namespace context used for QName-valued default or fixed values
     *
     * @return the namespace resolver
     */

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Set the namespace context used for QName-valued default or fixed values
     *
     * @param resolver the namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Get the type of the declaration
     *
     * @return the type
     * @throws MissingComponentException if the type reference cannot be resolved
     */

    public abstract SchemaType getType() throws MissingComponentException;

    /**
     * Check the default or fixed value against the simple type that governs it: in XSD 1.0 a
     * value constraint is not allowed on a type derived from xs:ID; otherwise the value must be
     * valid against the type, and its typed value is kept
     *
     * @param compiler    the schema compiler
     * @param type        the simple type governing the value
     * @param description how the declaration is named in the error message
     * @param rule        the constraint named in the error message about xs:ID
     * @return true if the value is allowed and valid
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    protected boolean makeTypedValueConstraint(SchemaCompiler compiler, SimpleType type, String description, String rule)
            throws SchemaException {
        if (compiler.getLanguageVersion() == 10 && type.isIdType()) {
            compiler.error(description +
                    " is of type xs:ID, so it must not have a default or fixed value (" + rule + ")", this);
            return false;
        }
        return valueConstraint.makeTypedValue(compiler, type, namespaceResolver, this);
    }

    /**
     * Start writing the declaration to the exported component model: the element and the
     * properties every declaration has (id, name, target namespace, scope and type)
     *
     * @param serializer the destination
     * @param kind       the name of the element to write
     * @throws XPathException if writing fails
     */

    protected void startSerialization(SchemaModelSerializer serializer, String kind) throws XPathException {
        serializer.setIsSerialized(this);
        serializer.startElement(kind);
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("name", getName());
        serializer.emitAttribute("targetNamespace", getTargetNamespace());
        serializer.emitAttribute("global", global ? "true" : "false");
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
    }

    /**
     * Get one of the properties that element and attribute declarations share in the component
     * model: name, target namespace, type definition, scope and value constraint
     *
     * @param key the name of the property
     * @return the value of the property, or null if the key names none of these properties
     * @throws MissingComponentException if the type is missing
     */

    protected Sequence<?> getDeclarationProperty(String key) throws MissingComponentException {
        switch (key) {
            case "name":
                return new StringValue(getName(), BuiltInAtomicType.NCNAME);
            case "target namespace":
                return new AnyURIValue(getTargetNamespace());
            case "type definition":
                return SerializableSchemaComponent.componentAsFunction(getType());
            case "scope":
                return new StringValue(global ? "global" : "local");
            case "value constraint":
                return getValueConstraintAsFunction(this);
            default:
                return null;
        }
    }
}
