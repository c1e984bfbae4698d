package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:attributeGroup element in a schema document: at the top level, the definition of a named
 * attribute group; elsewhere, a reference to one.
 */

public class XSDAttributeGroup extends SchemaElement {

    private AttributeGroupDecl definition;
    private AttributeGroupReference reference;

    /**
     * Read the attributes and create the attribute group or the reference to it
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        processId();
        if (isTopLevel(true)) {
            allowAttributes(atts, new String[]{"id", "name"});
            definition = new AttributeGroupDecl(getConfiguration());
            definition.setLocator(this);
            definition.setSchemaDocumentURI(getSystemId());
            String name = atts.getValue("", "name");
            if (name == null) {
                error("A top-level xs:attributeGroup must have a name attribute");
                name = "_";
            }
            name = processName(name);
            definition.setAttributeGroupName(new StructuredQName("", getXSDSchema().getTargetNamespace(), name));
        } else {
            allowAttributes(atts, new String[]{"id", "ref"});
            String ref = atts.getValue("", "ref");
            if (ref == null) {
                error("A local xs:attributeGroup must have a ref attribute");
                return;
            }
            try {
                reference = new AttributeGroupReference(getConfiguration(), getComponentName(ref, 0));
                reference.setLocator(this);
            } catch (SchemaException e) {
                error(e.getMessage());
            }
        }
    }

    /**
     * Check the content: a definition holds annotation?, (attribute | attributeGroup)*, anyAttribute?;
     * a reference holds at most an annotation
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (isTopLevel(true)) {
            checkContentModel(DEFINITION_TERMS, DEFINITION_TARGETS, false);
        } else {
            checkContentModel(REFERENCE_TERMS, REFERENCE_TARGETS, false);
        }
    }

    // 578 annotation, 584 attribute, 585 attributeGroup, 580 anyAttribute
    private static final int[][] DEFINITION_TERMS = {{578, 584, 585, 580}, {584, 585, 580}, {}};
    private static final int[][] DEFINITION_TARGETS = {{1, 1, 1, 2}, {1, 1, 2}, {}};
    private static final int[][] REFERENCE_TERMS = {{578}, {}, {}};
    private static final int[][] REFERENCE_TARGETS = {{1}, {}, {}};

    @Override
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Collect the attribute uses, attribute group references and attribute wildcard of the children
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (definition != null) {
            addAttributes(this, definition);
        }
    }

    /**
     * Add the attribute uses, attribute group references and attribute wildcard defined by the
     * children of an element (an attribute group definition, a complex type, or its extension or
     * restriction) to an attribute group
     *
     * @param container the element whose children are examined
     * @param target    the attribute group to which they are added
     */

    static void addAttributes(SchemaElement container, AttributeGroupDecl target) {
        AxisIterator kids = container.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSDAttribute) {
                AttributeUse use = ((XSDAttribute) child).getAttributeUse();
                if (use != null) {
                    use.setContainingAttributeGroupDecl(target);
                    target.addAttributeUse(use);
                }
            } else if (child instanceof XSDAttributeGroup) {
                AttributeGroupReference ref = ((XSDAttributeGroup) child).getReference();
                if (ref != null) {
                    target.addAttributeGroupReference(ref);
                }
            } else if (child instanceof XSDAnyAttribute) {
                target.setLocalAttributeWildcard(((XSDAnyAttribute) child).getAttributeWildcard());
            }
        }
    }

    /**
     * Get the reference made by an xs:attributeGroup element that refers to a named attribute group
     *
     * @return the reference, or null for a definition
     */

    AttributeGroupReference getReference() {
        return reference;
    }

    /**
     * Get the attribute group defined by a top-level xs:attributeGroup element
     *
     * @return the attribute group, or null for a reference
     */

    public AttributeGroupDecl getAttributeGroupDecl() {
        return definition;
    }
}
