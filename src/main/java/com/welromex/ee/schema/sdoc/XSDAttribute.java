package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.ValueConstraint;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * An xs:attribute element in a schema document. At the top level it declares a global attribute;
 * elsewhere it is an attribute use, either with a local declaration (name attribute) or referring
 * to a global declaration (ref attribute).
 */

public class XSDAttribute extends SchemaElement {

    private AttributeDecl declaration;
    private AttributeUse attributeUse;

    /**
     * Read the attributes and create the attribute declaration and/or attribute use
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        boolean topLevel = isTopLevel(false);
        if (topLevel) {
            allowAttributes(atts, new String[]{"default", "fixed", "id", "inheritable", "name", "type"});
        } else {
            allowAttributes(atts, new String[]{"default", "fixed", "form", "id", "inheritable", "name", "ref",
                    "targetNamespace", "type", "use"});
        }
        processId();
        checkMutuallyExclusiveAttributes("default", "fixed");
        checkMutuallyExclusiveAttributes("name", "ref");
        String name = atts.getValue("", "name");
        String ref = topLevel ? null : atts.getValue("", "ref");
        String defaultValue = atts.getValue("", "default");
        ValueConstraint valueConstraint = makeValueConstraint(atts);

        if (ref == null) {
            declaration = new AttributeDecl(getConfiguration(), topLevel);
            declaration.setLocator(this);
            declaration.setSchemaDocumentURI(getSystemId());
            declaration.setNamespaceResolver(makeNamespaceContext());
            if (name == null) {
                error("An xs:attribute element must have either a name or a ref attribute");
                name = "_";
            }
            name = processName(name);
            if (name.equals("xmlns")) {
                error("An attribute must not be named xmlns");
            }
            String uri = getDeclaredNamespace(atts, topLevel, getXSDSchema().getAttributeFormDefault());
            if (uri.equals(NamespaceConstant.SCHEMA_INSTANCE)) {
                error("An attribute must not be declared in the schema instance namespace");
            }
            declaration.setAttributeName(new StructuredQName("", uri, name));
            String type = atts.getValue("", "type");
            if (type != null) {
                try {
                    declaration.setTypeReference(new TypeReference(getFingerprint(type, 0), getConfiguration(), this));
                } catch (SchemaException e) {
                    error(e.getMessage());
                }
            }
            String inheritable = atts.getValue("", "inheritable");
            if (inheritable != null) {
                declaration.setInheritable(processBoolean("inheritable", inheritable));
            }
            if (topLevel) {
                declaration.setValueConstraint(valueConstraint);
                return;
            }
        } else {
            for (String att : new String[]{"form", "type", "targetNamespace"}) {
                if (atts.getValue("", att) != null) {
                    error("The " + att + " attribute is not allowed on xs:attribute with a ref attribute");
                }
            }
        }

        attributeUse = new AttributeUse(getConfiguration());
        attributeUse.setLocator(this);
        attributeUse.setNamespaceResolver(makeNamespaceContext());
        if (declaration != null) {
            attributeUse.setTargetComponentName(declaration.getComponentName());
            attributeUse.setTarget(declaration);
        } else {
            try {
                attributeUse.setTargetComponentName(getComponentName(ref, 0));
            } catch (SchemaException e) {
                error(e.getMessage());
                attributeUse = null;
                return;
            }
        }
        String use = atts.getValue("", "use");
        if (use != null) {
            switch (Whitespace.trim(use)) {
                case "optional":
                    attributeUse.setUse(AttributeUse.OPTIONAL);
                    break;
                case "required":
                    attributeUse.setUse(AttributeUse.REQUIRED);
                    break;
                case "prohibited":
                    attributeUse.setUse(AttributeUse.PROHIBITED);
                    break;
                default:
                    invalidAttributeValue("use", use, "Must be optional, required or prohibited");
            }
            if (defaultValue != null && !Whitespace.trim(use).equals("optional")) {
                error("If an attribute has a default value, use must be 'optional'");
            }
        }
        attributeUse.setValueConstraint(valueConstraint);
        String inheritable = atts.getValue("", "inheritable");
        if (inheritable != null) {
            attributeUse.setInheritable(processBoolean("inheritable", inheritable) ? 1 : 0);
        }
    }

    /**
     * Check the content: an optional annotation followed by an optional simpleType, which is not
     * allowed together with a type or ref attribute
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
        if (getChildElement(XSDSimpleType.class) != null) {
            if (getAttributeValue("", "type") != null) {
                mutuallyExclusiveElementAndAttribute("simpleType", "type");
            }
            if (getAttributeValue("", "ref") != null) {
                mutuallyExclusiveElementAndAttribute("simpleType", "ref");
            }
        }
        if (compiler.getLanguageVersion() != 11) {
            if (getAttributeValue("", "inheritable") != null) {
                error("The inheritable attribute requires XSD 1.1 to be enabled");
            }
            if (getAttributeValue("", "targetNamespace") != null) {
                error("The targetNamespace attribute requires XSD 1.1 to be enabled");
            }
        }
    }

    private static final int[][] stateTerms = {{578, 621}, {621}, {}};
    private static final int[][] stateTargets = {{1, 2}, {2}, {}};

    @Override
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Take the type of the attribute from an inline xs:simpleType child
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        XSDSimpleType child = getChildElement(XSDSimpleType.class);
        if (child != null && declaration != null) {
            SimpleTypeDefinition type = child.getSimpleTypeDefinition();
            declaration.setTypeReference(makeInlineTypeReference(type, child));
            type.setContainingDeclaration(declaration.getComponentName(), false);
        }
    }

    /**
     * Get the attribute declaration made by this element
     *
     * @return the declaration, or null if this element refers to a global declaration
     */

    public AttributeDecl getAttributeDeclaration() {
        return declaration;
    }

    /**
     * Get the attribute use made by a local xs:attribute element
     *
     * @return the attribute use, or null for a top-level declaration
     */

    public AttributeUse getAttributeUse() {
        return attributeUse;
    }
}
