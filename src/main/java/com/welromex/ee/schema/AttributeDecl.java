package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.validate.SchemaAttributeTest;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An attribute declaration (XSD Part 1 section 3.2), global or local: the attribute name, its
 * simple type, a default or fixed value, and (XSD 1.1) whether it is inheritable.
 */
public class AttributeDecl extends ElementOrAttributeDecl implements UserSchemaComponent, SchemaDeclaration {

    private TypeReference typeReference;
    private SimpleType simpleType;
    private boolean inheritable = false;
    private AttributeGroupDecl containingAttributeGroup;

    /**
     * Create an attribute declaration
     *
     * @param config the configuration
     * @param global true for a top-level declaration, false for a local one
     */

    public AttributeDecl(EnterpriseConfiguration config, boolean global) {
        super(config, global);
    }

    /**
     * Set the name of the attribute
     *
     * @param name the attribute name
     */

    public void setAttributeName(StructuredQName name) {
        setDeclaredName(name);
    }

    /**
     * Set the reference to the simple type of the attribute
     *
     * @param ref the type reference
     */

    public void setTypeReference(TypeReference ref) {
        typeReference = ref;
        simpleType = null;
    }

    /**
     * Set the simple type of the attribute directly
     *
     * @param type the simple type
     */

    public void setSimpleType(SimpleType type) {
        simpleType = type;
    }

    /**
     * Get the simple type of the attribute; xs:anySimpleType if none was given
     *
     * @return the simple type
     * @throws MissingComponentException if the type reference cannot be resolved
     */

    public SimpleType getType() throws MissingComponentException {
        if (simpleType != null) {
            return simpleType;
        }
        if (typeReference != null) {
            return (SimpleType) typeReference.getTarget();
        }
        return AnySimpleType.getInstance();
    }

    /**
     * Get the simple type of the attribute, which must have been resolved
     *
     * @return the simple type
     */

    public SimpleType getSimpleType() {
        try {
            return getType();
        } catch (MissingComponentException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Say whether the attribute is inheritable (XSD 1.1)
     *
     * @param inheritable true if the inheritable attribute is true
     */

    public void setInheritable(boolean inheritable) {
        this.inheritable = inheritable;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    /**
     * Set the attribute group in which a local declaration appears
     *
     * @param group the attribute group
     */

    public void setContainingAttributeGroup(AttributeGroupDecl group) {
        containingAttributeGroup = group;
    }

    /**
     * Get the attribute group in which a local declaration appears
     *
     * @return the attribute group, or null
     */

    public AttributeGroupDecl getContainingAttributeGroup() {
        return containingAttributeGroup;
    }

    public boolean isNillable() {
        return false;
    }

    public boolean isAbstract() {
        return false;
    }

    public boolean hasTypeAlternatives() {
        return false;
    }

    /**
     * Make a node test matching attributes validated against this declaration
     * (schema-attribute(N) in XPath)
     *
     * @return the node test
     * @throws MissingComponentException if the type is missing
     */

    public NodeTest makeSchemaNodeTest() throws MissingComponentException {
        return new SchemaAttributeTest(this);
    }

    /**
     * Resolve the type of the attribute
     *
     * @param compiler the schema compiler
     * @return true if the type was found
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() != ValidationStatus.UNVALIDATED) {
            return getFixupStatus() != ValidationStatus.INVALID;
        }
        boolean ok = true;
        if (simpleType == null && typeReference != null) {
            Object t = PreparedSchema.validateReference(typeReference, compiler, false);
            if (t == null) {
                ok = false;
            } else if (!(t instanceof SimpleType)) {
                compiler.error("The type of attribute " + Err.wrap(getDisplayName()) +
                        " must be a simple type (src-resolve)", this);
                ok = false;
            } else if (t instanceof UserSchemaComponent) {
                ok = ((UserSchemaComponent) t).fixup(compiler);
            }
        }
        setFixupStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    /**
     * Validate the declaration against the constraints of XSD Part 1 section 3.2.6
     * (a-props-correct, no-xmlns, no-xsi). The built-in declarations of the xsi namespace, which
     * come from no schema document, are exempt from no-xsi.
     *
     * @param compiler the schema compiler
     * @return true if the declaration is valid
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        Boolean done = beginValidation(compiler, true);
        if (done != null) {
            return done;
        }
        boolean ok = true;
        if (getName().equals("xmlns")) {
            compiler.error("An attribute must not be named xmlns (no-xmlns)", this);
            ok = false;
        }
        if (getTargetNamespace().equals(NamespaceConstant.SCHEMA_INSTANCE) && getSystemId() != null) {
            compiler.error("An attribute must not be declared in the namespace " +
                    NamespaceConstant.SCHEMA_INSTANCE + " (no-xsi)", this);
            ok = false;
        }
        SimpleType type = getType();
        if (type instanceof UserSchemaComponent) {
            ok &= ((UserSchemaComponent) type).validate(compiler);
        }
        if (ok && getValueConstraint() != null) {
            ok = makeTypedValueConstraint(compiler, type,
                    "Attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE), "a-props-correct.3");
        }
        setValidationStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    /**
     * Write the declaration to the exported component model
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        startSerialization(serializer, "attribute");
        serializer.emitAttribute("inheritable", inheritable ? "true" : "false");
        if (getValueConstraint() != null) {
            getValueConstraint().serialize(serializer);
        }
        serializer.endElement();
    }

    /**
     * Get the declaration as a function item giving access to its properties
     *
     * @return a function from property names to property values
     */

    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Attribute Declaration");
                case "implementation":
                    return new ObjectValue<>(this);
                case "inheritable":
                    return BooleanValue.get(inheritable);
                default: {
                    Sequence<?> property = getDeclarationProperty(key);
                    return property == null ? EmptySequence.getInstance() : property;
                }
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

    public String toString() {
        return "attribute " + (getComponentName() == null ? "(unnamed)" : getDisplayName());
    }
}
