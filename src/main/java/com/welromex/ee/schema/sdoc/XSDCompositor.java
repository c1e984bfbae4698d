package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SequenceModelGroup;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:sequence, xs:choice or xs:all element in a schema document: a model group, and the
 * particle that holds it in the enclosing content model.
 */

public class XSDCompositor extends SchemaElement {

    private ModelGroup group;
    private ModelGroupParticle particle;

    /**
     * Read the attributes and create the model group and its particle
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        boolean inGroupDefinition = getParent() instanceof XSDGroup;
        allowAttributes(atts, inGroupDefinition ? new String[]{"id"} : new String[]{"id", "maxOccurs", "minOccurs"});
        processId();
        switch (getLocalPart()) {
            case "sequence":
                group = new SequenceModelGroup();
                break;
            case "choice":
                group = new ChoiceModelGroup();
                break;
            default:
                group = new AllModelGroup();
                break;
        }
        group.setConfiguration(getConfiguration());
        group.setLocator(this);
        group.setSchemaDocumentURI(getSystemId());
        particle = new ModelGroupParticle(getConfiguration(), this);
        particle.setGroup(group);
        processOccurrenceLimits(atts, particle);
    }

    /**
     * Check the content. A sequence or choice holds an optional annotation followed by any number
     * of element, group, choice, sequence and any elements; an all group holds an optional
     * annotation followed by element declarations, and in XSD 1.1 also any and group elements.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (getLocalPart().equals("all")) {
            checkContentModel(compiler.getLanguageVersion() == 11 ? ALL11_TERMS : ALL10_TERMS,
                    compiler.getLanguageVersion() == 11 ? ALL11_TARGETS : ALL10_TARGETS, false);
            if (particle.getMaxOccurs() != 1 || particle.getMinOccurs() > 1) {
                error("An xs:all group must have minOccurs 0 or 1 and maxOccurs 1");
            }
        } else {
            checkContentModel(GROUP_TERMS, GROUP_TARGETS, false);
        }
    }

    // 578 annotation, 591 element, 596 group, 586 choice, 619 sequence, 579 any
    private static final int[][] GROUP_TERMS = {{578, 591, 596, 586, 619, 579}, {591, 596, 586, 619, 579}};
    private static final int[][] GROUP_TARGETS = {{1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}};
    private static final int[][] ALL10_TERMS = {{578, 591}, {591}};
    private static final int[][] ALL10_TARGETS = {{1, 1}, {1}};
    private static final int[][] ALL11_TERMS = {{578, 591, 579, 596}, {591, 579, 596}};
    private static final int[][] ALL11_TARGETS = {{1, 1, 1, 1}, {1, 1, 1}};

    @Override
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Add the particles of the child elements to the model group, in document order
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            Particle p = getParticle(child);
            if (p != null) {
                group.addParticle(p);
            }
        }
    }

    /**
     * Get the particle contributed to a content model by a child element
     *
     * @param child the child element
     * @return the particle of an xs:element, xs:any, xs:group reference, or nested compositor;
     *         null for any other element
     */

    static Particle getParticle(NodeInfo child) {
        if (child instanceof XSDElement) {
            return ((XSDElement) child).getElementParticle();
        } else if (child instanceof XSDAny) {
            return ((XSDAny) child).getElementWildcard();
        } else if (child instanceof XSDGroup) {
            return ((XSDGroup) child).getGroupParticle();
        } else if (child instanceof XSDCompositor) {
            return ((XSDCompositor) child).getParticle();
        }
        return null;
    }

    /**
     * Get the model group
     *
     * @return the model group
     */

    public ModelGroup getModelGroup() {
        return group;
    }

    /**
     * Get the particle holding the model group
     *
     * @return the particle
     */

    public ModelGroupParticle getParticle() {
        return particle;
    }
}
