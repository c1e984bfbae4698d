package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserDefinedType;

import javax.xml.transform.Source;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:redefine element in a schema document. The redefined document is read as if included;
 * each child of this element then replaces the component of the same name, which it refers to as
 * its own base type (for a type) or by a reference to itself (for a group or attribute group).
 */

public class XSDRedefine extends SchemaElement {

    private XSDSchema redefinedDocument;

    /**
     * Read the attributes and the redefined schema document
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        Source source = locateReplacedDocument("xs:redefine");
        if (source == null) {
            return;
        }
        SchemaCompiler compiler = getSchemaCompiler();
        // the document is read afresh, since its components are about to be replaced
        redefinedDocument = SchemaReader.read(source, compiler, compiler.getPipelineConfiguration(), this).getXSDSchema();
        checkReferencedDocument(redefinedDocument, getAttributeValue("", "schemaLocation"));
    }

    /**
     * Check the content: any number of annotation, simpleType, complexType, group and
     * attributeGroup elements
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    // 578 annotation, 621 simpleType, 588 complexType, 596 group, 585 attributeGroup
    private static final int[][] stateTerms = {{578, 621, 588, 596, 585}};
    private static final int[][] stateTargets = {{0, 0, 0, 0, 0}};

    /**
     * Replace the redefined components of the redefined document by those of the children
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (redefinedDocument == null) {
            return;
        }
        PreparedSchema schema = redefinedDocument.getSchema();
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSDSimpleType) {
                redefineType(schema, ((XSDSimpleType) child).getSimpleTypeDefinition(), (SchemaElement) child);
            } else if (child instanceof XSDComplexType) {
                redefineType(schema, ((XSDComplexType) child).getComplexType(), (SchemaElement) child);
            } else if (child instanceof XSDGroup) {
                redefineGroup(schema, ((XSDGroup) child).getGroupDeclaration(), (SchemaElement) child);
            } else if (child instanceof XSDAttributeGroup) {
                redefineAttributeGroup(schema, ((XSDAttributeGroup) child).getAttributeGroupDecl(), (SchemaElement) child);
            }
        }
    }

    private void redefineType(PreparedSchema schema, UserDefinedType type, SchemaElement element) throws SchemaException {
        SchemaType original = schema.getSchemaType(type.getStructuredQName());
        if (original == null) {
            element.error("The redefined schema document has no type " + type.getDisplayName());
            return;
        }
        TypeReference base = type.getBaseTypeReference();
        if (base == null || base.getTargetFingerprint() != type.getFingerprint()) {
            element.error("The redefinition of type " + type.getDisplayName() + " must have the original type as its base");
            return;
        }
        base.setTarget(original);
        if (element instanceof XSDComplexType) {
            TypeReference content = ((XSDComplexType) element).getComplexType().getSimpleContentTypeReference();
            if (content != null && content.getTarget() instanceof SimpleTypeDefinition) {
                TypeReference contentBase = ((SimpleTypeDefinition) content.getTarget()).getBaseTypeReference();
                if (contentBase != null && contentBase.getTargetFingerprint() == type.getFingerprint()) {
                    contentBase.setTarget(original);
                }
            }
        }
        type.setRedefinitionLevel(getLevel(original) + 1);
        schema.addType(type);
    }

    private void redefineGroup(PreparedSchema schema, ModelGroupDefinition group, SchemaElement element) throws SchemaException {
        if (group == null || group.getModelGroupName() == null) {
            return;
        }
        ModelGroupDefinition original = schema.getGroup(group.getModelGroupName());
        if (original == null) {
            element.error("The redefined schema document has no group " + group.getName());
            return;
        }
        int selfReferences = 0;
        AxisIterator descendants = element.iterateAxis(AxisInfo.DESCENDANT);
        NodeInfo node;
        while ((node = descendants.next()) != null) {
            if (node instanceof XSDGroup) {
                ModelGroupParticle ref = ((XSDGroup) node).getGroupParticle();
                if (ref != null && group.getModelGroupName().equals(ref.getTargetComponentName())) {
                    ref.setGroup(original);
                    selfReferences++;
                }
            }
        }
        if (selfReferences > 1) {
            element.error("The redefinition of group " + group.getName() + " must not refer to itself more than once");
        }
        group.setRedefinitionLevel(original.getRedefinitionLevel() + 1);
        schema.addGroup(group);
    }

    private void redefineAttributeGroup(PreparedSchema schema, AttributeGroupDecl group, SchemaElement element)
            throws SchemaException {
        if (group == null) {
            return;
        }
        AttributeGroupDecl original = schema.getAttributeGroup(group.getAttributeGroupName());
        if (original == null) {
            element.error("The redefined schema document has no attribute group " + group.getDisplayName());
            return;
        }
        int selfReferences = 0;
        AxisIterator descendants = element.iterateAxis(AxisInfo.DESCENDANT);
        NodeInfo node;
        while ((node = descendants.next()) != null) {
            if (node instanceof XSDAttributeGroup) {
                AttributeGroupReference ref = ((XSDAttributeGroup) node).getReference();
                if (ref != null && group.getAttributeGroupName().equals(ref.getTargetComponentName())) {
                    ref.setTarget(original);
                    selfReferences++;
                }
            }
        }
        if (selfReferences > 1) {
            element.error("The redefinition of attribute group " + group.getDisplayName() + " must not refer to itself more than once");
        }
        group.setRedefinitionLevel(original.getRedefinitionLevel() + 1);
        schema.addAttributeGroup(group);
    }

    private static int getLevel(SchemaType type) {
        return type instanceof UserDefinedType ? ((UserDefinedType) type).getRedefinitionLevel() : 0;
    }

    /**
     * Get the schema holding the components of the redefined document, with the redefinitions
     * made by this element in place of the originals
     *
     * @return the schema, or null if no document was read
     */

    public PreparedSchema getRedefinedSchema() {
        return redefinedDocument == null ? null : redefinedDocument.getSchema();
    }
}
