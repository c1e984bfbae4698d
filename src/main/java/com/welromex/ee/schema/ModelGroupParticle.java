package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle whose term is a model group: either a group written inline (xs:sequence, xs:choice
 * or xs:all within a content model), whose target is set directly, or a reference to a named
 * model group definition (xs:group ref="..."), resolved by name during fixup.
 */
public class ModelGroupParticle extends Particle {

    private boolean dangling = false;

    /**
     * Create a model group particle with minOccurs = maxOccurs = 1
     *
     * @param config  the configuration
     * @param locator the location of the particle in the schema document; may be null
     */

    public ModelGroupParticle(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        symbolSpace = 804;
    }

    /**
     * Set the group directly, for a group written inline
     *
     * @param group the model group
     */

    public void setGroup(ModelGroup group) {
        setTarget(group);
    }

    /**
     * Get the model group: for a reference, the model group definition it refers to
     *
     * @return the model group
     * @throws MissingComponentException if the reference cannot be resolved
     */

    public ModelGroup getGroup() throws MissingComponentException {
        return (ModelGroup) getTarget();
    }

    public Term getTerm() throws MissingComponentException {
        return getGroup();
    }

    /**
     * Resolve a reference to a named model group, looking first in the schema being compiled and
     * then in the schemas already loaded
     *
     * @param compiler the schema compiler
     */

    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null && !dangling && getTargetComponentName() != null) {
            if (compiler.getPreparedSchema() != null) {
                target = compiler.getPreparedSchema().getGroup(getTargetComponentName());
            }
            if (target == null) {
                target = getConfiguration().getSuperSchema().getGroup(getTargetComponentName());
            }
            dangling = target == null;
        }
    }

    public boolean isDangling() {
        return dangling;
    }

    public boolean isEmptiable() throws MissingComponentException {
        return getMinOccurs() == 0 || getGroup().isEmptiable();
    }

    public boolean isPointless(ModelGroup container) throws MissingComponentException {
        return getMinOccurs() == 1 && getMaxOccurs() == 1 && getGroup().isPointless(container);
    }

    /**
     * Check for circular references among named model groups (mg-props-correct.2)
     *
     * @param stack    the groups currently being examined
     * @param compiler the schema compiler
     * @throws SchemaException if the group refers to itself, directly or indirectly
     */

    @Override
    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        tryToResolve(compiler);
        if (!isResolved()) {
            return;
        }
        ModelGroup group = getGroup();
        if (stack.contains(group)) {
            if (group instanceof ModelGroupDefinition) {
                compiler.error("The model group " + Err.wrap(((ModelGroupDefinition) group).getName()) +
                        " refers to itself (mg-props-correct.2)", this);
            } else {
                compiler.error("A model group contains itself (mg-props-correct.2)", this);
            }
            return;
        }
        stack.push(group);
        group.lookForCycles(stack, compiler);
        stack.pop();
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (!isResolved() && PreparedSchema.validateReference(this, compiler, false) == null) {
            setFixupStatus(ValidationStatus.INVALID);
            return false;
        }
        boolean ok = getGroup().fixup(compiler);
        setFixupStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        tryToResolve(compiler);
        if (!isResolved()) {
            return false;
        }
        return getGroup().validate(compiler);
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        if (isResolved()) {
            getGroup().compile(compiler);
        }
    }

    public SchemaType getElementParticleType(int elementFingerprint) throws MissingComponentException {
        return getGroup().getElementParticleType(elementFingerprint);
    }

    /**
     * Get the cardinality of a child element within this particle: the cardinality within one
     * occurrence of the group (summed over its particles, or for a choice combined over its
     * branches) multiplied by the occurrence limits of this particle
     *
     * @param elementFingerprint the element name
     * @return the cardinality
     * @throws MissingComponentException if a referenced component is missing
     */

    public int getElementParticleCardinality(int elementFingerprint) throws MissingComponentException {
        int inner = getGroup().getElementParticleCardinality(elementFingerprint);
        return Cardinality.multiply(inner, computeParticleCardinality(getMinOccurs(), getMaxOccurs()));
    }

    public boolean containsElementWildcard() throws MissingComponentException {
        return getGroup().containsElementWildcard();
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        getGroup().gatherAllPermittedElements(result, ignoreWildcards);
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException, MissingComponentException {
        serializer.startElement("modelGroupParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : ("" + getMaxOccurs()));
        serializer.emitAttribute("ref", serializer.getId(getGroup(), false));
        serializer.endElement();
    }

    /**
     * Get a particle as a function item, with the properties "min occurs", "max occurs" and "term"
     *
     * @param particle the particle
     * @return the function item
     */

    static Function particleAsFunction(Particle particle) {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Particle");
                case "implementation":
                    return new ObjectValue<>(particle);
                case "min occurs":
                    return Int64Value.makeIntegerValue(particle.getMinOccurs());
                case "max occurs":
                    return particle.getMaxOccurs() == -1 ? new StringValue("unbounded") :
                            Int64Value.makeIntegerValue(particle.getMaxOccurs());
                case "term": {
                    Term term = particle.getTerm();
                    return term instanceof SchemaComponent ?
                            SerializableSchemaComponent.componentAsFunction((SchemaComponent) term) :
                            EmptySequence.getInstance();
                }
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    public String toString() {
        StructuredQName name = getTargetComponentName();
        return "ModelGroupParticle " + (name == null ? "(inline)" : name.getDisplayName());
    }
}
