package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:group element in a schema document: at the top level, the definition of a named model
 * group; within a content model, a reference to one.
 */

public class XSDGroup extends SchemaElement {

    private ModelGroupDefinition definition;
    private ModelGroupParticle reference;

    /**
     * Read the attributes and create the group definition or the reference to it
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        processId();
        if (isTopLevel(true)) {
            allowAttributes(atts, new String[]{"id", "name"});
            definition = new ModelGroupDefinition(getConfiguration(), this);
            definition.setSchemaDocumentURI(getSystemId());
            String name = atts.getValue("", "name");
            if (name == null) {
                error("A top-level xs:group must have a name attribute");
                return;
            }
            name = processName(name);
            definition.setModelGroupName(new StructuredQName("", getXSDSchema().getTargetNamespace(), name));
        } else {
            allowAttributes(atts, new String[]{"id", "maxOccurs", "minOccurs", "ref"});
            String ref = atts.getValue("", "ref");
            if (ref == null) {
                error("A local xs:group must have a ref attribute");
                return;
            }
            reference = new ModelGroupParticle(getConfiguration(), this);
            try {
                reference.setTargetComponentName(getComponentName(ref, 0));
            } catch (SchemaException e) {
                error(e.getMessage());
                reference = null;
                return;
            }
            processOccurrenceLimits(atts, reference);
        }
    }

    /**
     * Check the content: a definition holds an optional annotation followed by one of all,
     * choice or sequence; a reference holds at most an annotation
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

    // 578 annotation, 576 all, 586 choice, 619 sequence
    private static final int[][] DEFINITION_TERMS = {{578, 576, 586, 619}, {576, 586, 619}, {}};
    private static final int[][] DEFINITION_TARGETS = {{1, 2, 2, 2}, {2, 2, 2}, {}};
    private static final int[][] REFERENCE_TERMS = {{578}, {}, {}};
    private static final int[][] REFERENCE_TARGETS = {{1}, {}, {}};

    @Override
    protected boolean isFinalState(int state) {
        return isTopLevel(true) ? state == 2 : true;
    }

    /**
     * Take the model group of the definition from the compositor child
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (definition == null) {
            return;
        }
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSDCompositor) {
                XSDCompositor compositor = (XSDCompositor) child;
                if (compositor.getParticle().getMinOccurs() != 1 || compositor.getParticle().getMaxOccurs() != 1) {
                    compositor.error("A model group within a group definition cannot have minOccurs or maxOccurs");
                }
                definition.setModelGroup(compositor.getModelGroup());
            }
        }
    }

    /**
     * Get the model group definition made by a top-level xs:group element
     *
     * @return the definition, or null for a reference
     */

    public ModelGroupDefinition getGroupDeclaration() {
        return definition;
    }

    /**
     * Get the particle made by an xs:group reference
     *
     * @return the particle, or null for a definition
     */

    public ModelGroupParticle getGroupParticle() {
        return reference;
    }
}
