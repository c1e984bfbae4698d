package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:complexType element in a schema document: a named complex type at the top level, or an
 * anonymous one within an element declaration or alternative. The content is written either
 * directly (shorthand for a restriction of xs:anyType), or within xs:simpleContent or
 * xs:complexContent, whose xs:extension or xs:restriction child then supplies it.
 */

public class XSDComplexType extends SchemaElement {

    private UserComplexType complexType;
    private SimpleTypeDefinition simpleContentDefinition;

    private static final int DERIVATION_ALLOWED =
            SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION;

    /**
     * Read the attributes and create the complex type
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        boolean topLevel = isTopLevel(true);
        if (topLevel) {
            allowAttributes(atts, new String[]{"abstract", "block", "defaultAttributesApply", "final", "id", "mixed", "name"});
        } else {
            allowAttributes(atts, new String[]{"defaultAttributesApply", "id", "mixed"});
        }
        processId();
        complexType = new UserComplexType(getConfiguration(), this);
        complexType.setSchemaDocumentURI(getSystemId());
        nameTypeDefinition(complexType, atts.getValue("", "name"), topLevel, "xs:complexType");

        XSDSchema schema = getXSDSchema();
        String block = atts.getValue("", "block");
        complexType.setBlock(block == null
                ? schema.getBlockDefault() & DERIVATION_ALLOWED
                : parseFinalOrBlock("block", block, DERIVATION_ALLOWED));
        String finalAtt = atts.getValue("", "final");
        complexType.setFinalProhibitions(finalAtt == null
                ? schema.getFinalDefault() & DERIVATION_ALLOWED
                : parseFinalOrBlock("final", finalAtt, DERIVATION_ALLOWED));
        String isAbstract = atts.getValue("", "abstract");
        if (isAbstract != null) {
            complexType.setAbstract(processBoolean("abstract", isAbstract));
        }
        String mixed = atts.getValue("", "mixed");
        if (mixed != null) {
            complexType.setMixed(processBoolean("mixed", mixed));
        }

        // Without xs:simpleContent or xs:complexContent, the type is a restriction of xs:anyType
        TypeReference anyType = new TypeReference(StandardNames.XS_ANY_TYPE, getConfiguration(), this);
        anyType.setTarget(AnyType.getInstance());
        complexType.setBaseTypeReference(anyType);
        complexType.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
    }

    /**
     * Check the content: annotation?, (simpleContent | complexContent | (openContent?,
     * (group | all | choice | sequence)?, (attribute | attributeGroup)*, anyAttribute?, assert*))
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
        if (compiler.getLanguageVersion() != 11 && getAttributeValue("", "defaultAttributesApply") != null) {
            error("The defaultAttributesApply attribute requires XSD 1.1 to be enabled");
        }
    }

    // 578 annotation, 620 simpleContent, 587 complexContent, 612 openContent, 596 group, 576 all,
    // 586 choice, 619 sequence, 584 attribute, 585 attributeGroup, 580 anyAttribute, 582 assert
    private static final int[][] stateTerms = {
            {578, 620, 587, 612, 596, 576, 586, 619, 584, 585, 580, 582},
            {620, 587, 612, 596, 576, 586, 619, 584, 585, 580, 582},
            {596, 576, 586, 619, 584, 585, 580, 582},
            {584, 585, 580, 582},
            {582},
            {}};
    private static final int[][] stateTargets = {
            {1, 5, 5, 2, 3, 3, 3, 3, 3, 3, 4, 4},
            {5, 5, 2, 3, 3, 3, 3, 3, 3, 4, 4},
            {3, 3, 3, 3, 3, 3, 4, 4},
            {3, 3, 4, 4},
            {4},
            {}};

    @Override
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Collect the content written directly in the type, and apply the schema document's default
     * attribute group and default open content
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        boolean derived = false;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSDSimpleContent || child instanceof XSDComplexContent) {
                derived = true;
            }
        }
        if (!derived) {
            addContent(this);
        }
        XSDSchema schema = getXSDSchema();
        AttributeGroupReference defaultAttributes = schema.getDefaultAttributeGroupReference();
        String apply = getAttributeValue("", "defaultAttributesApply");
        if (defaultAttributes != null && (apply == null || processBoolean("defaultAttributesApply", apply))) {
            complexType.addAttributeGroupReference(defaultAttributes);
        }
        if (complexType.getOpenContentMode() == ComplexType.OPEN_CONTENT_ABSENT &&
                schema.getDefaultOpenContentWildcard() != null && !complexType.isSimpleContent() &&
                (complexType.getContentParticle() != null || schema.defaultOpenContentAppliesToEmpty())) {
            complexType.setOpenContent(XSDOpenContent.toMode(schema.getDefaultOpenContentMode()),
                    schema.getDefaultOpenContentWildcard());
        }
    }

    /**
     * Add to the complex type the content written as children of an element: this xs:complexType,
     * or its xs:extension or xs:restriction
     *
     * @param container the element whose children are examined
     */

    void addContent(SchemaElement container) {
        AxisIterator kids = container.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            Particle particle = XSDCompositor.getParticle(child);
            if (particle != null) {
                complexType.setContentParticle(particle);
            } else if (child instanceof XSDAssert && ((XSDAssert) child).getAssertion() != null) {
                complexType.addAssertion(((XSDAssert) child).getAssertion());
            } else if (child instanceof XSDOpenContent) {
                complexType.setOpenContent(((XSDOpenContent) child).getMode(), ((XSDOpenContent) child).getWildcard());
            }
        }
        XSDAttributeGroup.addAttributes(container, complexType.getLocalAttributes());
    }

    /**
     * Get the complex type defined by this element
     *
     * @return the complex type
     */

    public UserComplexType getComplexType() {
        return complexType;
    }

    /**
     * Get the simple type definition of the content of a type with simple content, creating it on
     * first use. It is anonymous; its base and facets are set by the xs:extension or xs:restriction
     * within xs:simpleContent, and the complex type refers to it as its simple content type.
     *
     * @return the simple type definition of the content
     */

    public SimpleTypeDefinition getSimpleContentDefinition() {
        if (simpleContentDefinition == null) {
            simpleContentDefinition = new SimpleTypeDefinition(getConfiguration());
            simpleContentDefinition.setLocator(this);
            simpleContentDefinition.setSchemaDocumentURI(getSystemId());
            simpleContentDefinition.setIsSimpleContent(true);
            StructuredQName name = makeAnonymousTypeName();
            name = new StructuredQName(name.getPrefix(), name.getURI(), name.getLocalPart() + "_content");
            simpleContentDefinition.setTypeName(name, getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart()));
            getSchema().addAnonymousType(simpleContentDefinition);
            complexType.setSimpleContentTypeReference(makeInlineTypeReference(simpleContentDefinition, this));
        }
        return simpleContentDefinition;
    }
}
