package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A named model group definition (a top-level xs:group). Its content is a single particle, with
 * minOccurs = maxOccurs = 1, whose term is the sequence, choice or all group it defines; particles
 * that refer to the definition (xs:group ref="...") take that group's content.
 */
public class ModelGroupDefinition extends ModelGroup implements SerializableSchemaComponent {

    private StructuredQName name;

    /**
     * Create a model group definition
     *
     * @param config  the configuration
     * @param locator the location of the xs:group element; may be null
     */

    public ModelGroupDefinition(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    /**
     * Set the name of the group
     *
     * @param name the name, or null for an xs:group that has none
     */

    public void setModelGroupName(StructuredQName name) {
        this.name = name;
    }

    /**
     * Get the name of the group
     *
     * @return the name
     */

    public StructuredQName getModelGroupName() {
        return name;
    }

    /**
     * Get the local part of the name of the group
     *
     * @return the local name, or null if the group has no name
     */

    public String getName() {
        return name == null ? null : name.getLocalPart();
    }

    /**
     * Set the model group that this definition defines
     *
     * @param group the sequence, choice or all group
     */

    public void setModelGroup(ModelGroup group) {
        contentModel.clear();
        simplifiedContentModel = null;
        ModelGroupParticle particle = new ModelGroupParticle(getConfiguration(), this);
        particle.setGroup(group);
        addParticle(particle);
    }

    /**
     * Get the model group that this definition defines
     *
     * @return the sequence, choice or all group, or null if not yet set
     * @throws MissingComponentException if the group cannot be reached
     */

    public ModelGroup getModelGroup() throws MissingComponentException {
        return contentModel.isEmpty() ? null : ((ModelGroupParticle) contentModel.get(0)).getGroup();
    }

    public String getCompositorName() {
        try {
            ModelGroup group = getModelGroup();
            return group == null ? "sequence" : group.getCompositorName();
        } catch (MissingComponentException e) {
            return "sequence";
        }
    }

    /**
     * The content of a group definition is that of the group it defines
     *
     * @return the simplified content model of the defined group
     * @throws MissingComponentException if the group cannot be reached
     */

    @Override
    public List<Particle> getSimplifiedContentModel() throws MissingComponentException {
        ModelGroup group = getModelGroup();
        return group == null ? super.getSimplifiedContentModel() : group.getSimplifiedContentModel();
    }

    @Override
    protected boolean directlyAll() {
        try {
            ModelGroup group = getModelGroup();
            return group != null && group.directlyAll();
        } catch (MissingComponentException e) {
            return false;
        }
    }

    @Override
    public boolean isPointless(ModelGroup container) throws MissingComponentException {
        ModelGroup group = getModelGroup();
        return group == null || group.isPointless(container);
    }

    @Override
    public boolean containsAll(boolean simplified) throws MissingComponentException {
        ModelGroup group = getModelGroup();
        return group != null && (group instanceof AllModelGroup || group.containsAll(simplified));
    }

    /**
     * Write the group definition to the exported component model
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.setIsSerialized(this);
        serializer.startElement("modelGroupDefinition");
        serializer.emitAttribute("id", serializer.getId(this, true));
        if (name != null) {
            serializer.emitAttribute("name", name.getLocalPart());
            serializer.emitAttribute("targetNamespace", name.getURI());
        }
        serializeParticles(serializer);
        serializer.endElement();
    }

    /**
     * Get the group definition as a function item giving access to its properties
     *
     * @return a function from property names to property values
     */

    @Override
    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Model Group Definition");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    return name == null ? EmptySequence.getInstance() : new StringValue(name.getLocalPart(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return name == null ? EmptySequence.getInstance() : new AnyURIValue(name.getURI());
                case "model group": {
                    ModelGroup group = getModelGroup();
                    return group == null ? EmptySequence.getInstance() : group.getComponentAsFunction();
                }
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
