package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An attribute Use. Can be optional, required, prohibited. Can also be inheritable/not inheritable.
 */

public final class AttributeUse extends SimpleComponentReference implements ComponentWithValueConstraint, UserSchemaComponent, SerializableSchemaComponent {

    private short useFlag = OPTIONAL;
    private ValueConstraint valueConstraint;
    private NamespaceResolver namespaceResolver;
    private AttributeGroupDecl containingAttributeGroupDecl;

    // -1: no explicit annotation; 0: explicit annotation not inheritable; 1: explicit annotation is inheritable
    private int inheritable = -1;

    public final static short OPTIONAL = 3;
    public final static short PROHIBITED = 4;
    public final static short REQUIRED = 5;

    public AttributeUse(EnterpriseConfiguration config) {
        setConfiguration(config);
        // The symbol space tells reference resolution which kind of component the target name is
        // looked up as. Here it marks the target as an attribute declaration, which the casts to
        // AttributeDecl below rely on.
        symbolSpace = 802;
    }

    @Override
    public void tryToResolve(SchemaCompiler compiler) {
        // A local (non-global) declaration reached through this use is told its containing
        // attribute group. This happens only once resolution succeeds, so an unresolved use leaves
        // the declaration untouched.
        super.tryToResolve(compiler);
        if (isResolved()) {
            AttributeDecl decl = (AttributeDecl)target;
            if (! decl.isGlobal()) {
                // local declarations need to know the attribute group with which they are
                // associated
                decl.setContainingAttributeGroup(getContainingAttributeGroupDecl());
            }
        }
    }

    /**
     * Get the attribute declaration associated with this attribute use.
     * @return the attribute declaration to which this attribute use refers
     * @exception net.sf.saxon.type.MissingComponentException if the Attribute Declaration has not been resolved
     */

    public AttributeDecl getAttributeDeclaration() throws MissingComponentException {
        return (AttributeDecl)getTarget();
    }

    /**
     * Get the attribute group declaration containing this attribute use
     *
     * @return the attribute group declaration containing this attribute use
     */
    public AttributeGroupDecl getContainingAttributeGroupDecl() {
        return containingAttributeGroupDecl;
    }

    /**
     * Set the attribute group declaration that contains this attribute use
     *
     * @param containingAttributeGroupDecl the attribute group declaration (contained within a complex type
     *                                     definition) that contains this attribute use.
     */

    public void setContainingAttributeGroupDecl(AttributeGroupDecl containingAttributeGroupDecl) {
        this.containingAttributeGroupDecl = containingAttributeGroupDecl;
    }

    /**
     * Get the display name of the referenced attribute
     * @return the display name
     */

    public String getDisplayName() {
        return getTargetComponentName().getDisplayName();
    }

    /**
     * Get the namespace resolver to be used for namespace prefixes appearing in the default or fixed value
     * of the attribute
     * @return the namespace resolver
     */

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Get the use (optional, required, prohibited)
     *
     * @return the value as a lower case string, for example "required"
     */
    public String getUse() {
        // Any flag value other than PROHIBITED or REQUIRED, including unexpected ones, is reported
        // as "optional".
        switch (useFlag) {
            case PROHIBITED:
                return "prohibited";
            case REQUIRED:
                return "required";
            default:
                return "optional";
        }
    }

    /**
     * Get the cardinality (semantics of maxOccurs)
     * @return ALLOWS_ZERO if the attribute is prohibited, ALLOWS_ONE if it is required,
     * ALLOWS_ZERO_OR_ONE if it is optional.
     */

    public int getCardinality() {
        // As with getUse, any flag value other than PROHIBITED or REQUIRED is treated as optional,
        // giving zero-or-one.
        switch (useFlag) {
            case PROHIBITED:
                return StaticProperty.ALLOWS_ZERO;
            case REQUIRED:
                return StaticProperty.ALLOWS_ONE;
            default:
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }
    }

    /**
     * Get information about the value constraint (default, fixed, etc) to which this
     * component adheres
     *
     * @return the relevant value constraint.
     */

    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    /**
     * Get the default value for this attribute (as written in the schema document, using the
     * namespace prefixes that were declared). Null if no default
     * @return the default value for the attribute  (or null if there is no default).
     */

    public String getUnderlyingDefaultValue() throws MissingComponentException {
        // A default written on the attribute use takes precedence. Otherwise the declaration's
        // default is used, and the result is null if neither has one.
        if (getDefaultValueLexicalForm() == null) {
            AttributeDecl declaration = getAttributeDeclaration();
            return declaration == null ? null : declaration.getDefaultValueLexicalForm();
        } else {
            return getDefaultValueLexicalForm();
        }
    }

    /**
     * Get the fixed value for this attribute (as a typed value). Null if no fixed value.
     * @return the fixed value (as a typed value)
     */

    public AtomicSequence getUnderlyingFixedValue() throws MissingComponentException {
        // A fixed value on the use takes precedence over the declaration's fixed value, and the
        // result is null if neither has one.
        if (getFixedValue() == null) {
            AttributeDecl declaration = getAttributeDeclaration();
            return declaration == null ? null : declaration.getFixedValue();
        } else {
            return getFixedValue();
        }
    }

    /**
     * Set the namespace resolver to be used for resolving namespace prefixes in the
     * default or fixed value of the attribute use
     * @param resolver the namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public boolean isOptional() {
        return useFlag == OPTIONAL;
    }

    public boolean isProhibited() {
        return useFlag == PROHIBITED;
    }

    public boolean isRequired() {
        return useFlag == REQUIRED;
    }

    /**
     * Set the "use" property of the attribute use
     * @param value the use (one of the values OPTIONAL, PROHIBITED, REQUIRED)
     */

    public void setUse(short value) {
        useFlag = value;
    }

    /**
     * Set information about the value constraint (default, fixed, etc) to which this
     * component adheres
     *
     * @param vc the relevant value constraint.
     */

    public void setValueConstraint(ValueConstraint vc) {
        valueConstraint = vc;
    }

    /**
     * Set whether this attribute is inheritable.
     *
     * @param inherit -1 if there is no explicit value, 1 or 0 if the attribute use is explicitly
     *                inheritable or not inheritable respectively
     */
    public void setInheritable(int inherit) {
        inheritable = inherit;
    }

    /**
     * Determine whether the attribute is inheritable.
     *
     * @return true if this attribute use is inheritable
     * @throws net.sf.saxon.type.MissingComponentException if the attribute declaration has not yet been resolved
     */
    public boolean isInheritable() throws MissingComponentException {
        // An explicit setting of 0 or 1 on the use wins. Any other value, normally -1, defers to
        // the declaration, which must already be resolved or a MissingComponentException is
        // thrown.
        switch (inheritable) {
            case 0:
                // The attribute use is explicitly not inheritable
                return false;
            case 1:
                // The attribute use is explicitly inheritable
                return true;
            default:
                // There is no explicit annotation on the attribute use; the attribute use is inherited
                // if the attribute declaration is inherited.
                return getAttributeDeclaration().isInheritable();
        }
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Fixup only checks that the reference resolves. The status is set to VALIDATED whatever
        // that check finds, and the method always returns true unless it throws.
        PreparedSchema.validateReference(this, compiler, false);

        setValidationStatus(SchemaComponent.ValidationStatus.VALIDATED);
        return true;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The reference must resolve before anything else can be checked. An unresolved use
        // returns false without reporting an error, so validation can be retried later.
        tryToResolve(compiler);
        if (!isResolved()) {
            return false;
        }
        AttributeDecl declaration = getAttributeDeclaration();
        // The declaration is validated first because its type is needed below to build the typed
        // value of this use's own constraint.
        boolean result = declaration.validate(compiler);
        if (!result) {
            return false;
        }
        SimpleType stype = declaration.getType();
        compiler.getConfiguration();
        // This xs:ID rule is applied only when the language version is 10. Under any other version
        // an ID attribute may carry a fixed or default value.
        int vers = compiler.getLanguageVersion();
        if (vers == 10 &&
                (getFixedValue() != null || getDefaultValueLexicalForm() != null) &&
                stype.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
            compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
            return false;
        }
        // The lexical default or fixed value is converted to a typed value against the
        // declaration's type. Namespace prefixes in it are resolved with this use's resolver, so
        // that resolver should be set before validate is called.
        if (valueConstraint != null) {
            boolean ok = valueConstraint.makeTypedValue(compiler, stype, namespaceResolver, this);
            if (!ok) {
                return false;
            }
        }
        // The fixed value of the declaration restricts the use: the use may not add a default, and
        // any fixed value it gives must compare equal to the declaration's as schema-comparable
        // values. For example, "1" and "01" are equal for an integer type.
        AtomicSequence fixedVal = declaration.getFixedValue();
        if (fixedVal != null) {
            if (getDefaultValueLexicalForm() != null) {
                String err = "An attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                        " cannot have a default value if the attribute declaration has a fixed value";
                compiler.error(err, this);
                return false;
            } else {
                AtomicSequence thisFixedValue = getFixedValue();
                if (thisFixedValue != null && !thisFixedValue.getSchemaComparable().equals(fixedVal.getSchemaComparable())) {
                    String err = "The attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                            " and the corresponding declaration have different fixed values";
                    compiler.error(err, this);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Produce a representation of the content of the component for use in diagnostics,
     * it is in a form similar to the original source of the component
     *
     * @param serializer the destination for the diagnostic output
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Prohibited uses produce no output at all. The ref attribute points at the declaration's
        // serializer id, so the declaration has to be resolved here.
        if (!isProhibited()) {
            serializer.startElement("attributeUse");
            serializer.emitAttribute("required", isRequired() ? "true" : "false");
            serializer.emitAttribute("inheritable", isInheritable() ? "true" : "false");
            serializer.emitAttribute("ref", serializer.getId(getAttributeDeclaration(), false));
            if (getDefaultValueLexicalForm() != null) {
                serializer.emitAttribute("default", getDefaultValueLexicalForm());
            }
            if (getValueConstraint() != null) {
                getValueConstraint().serialize(serializer);
            }
            serializer.endElement();
        }
    }

    /**
     * Get a function to access this schema component
     *
     * @return the corresponding function item
     */
    @Override
    public Function getComponentAsFunction() {
        // Lookups run when the function is called, not when it is created. The "attribute
        // declaration" and "inheritable" keys can therefore still fail if the declaration is
        // unresolved at call time.
        Callable callable = (context, arguments) -> {
            final String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Attribute Use");
                case "implementation":
                    return new ObjectValue<>(this);
                case "required":
                    return BooleanValue.get(isRequired());
                case "attribute declaration":
                    return getAttributeDeclaration().getComponentAsFunction();
                case "value constraint":
                    return getValueConstraintAsFunction(this);
                case "inheritable":
                    return BooleanValue.get(isInheritable());
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

}
