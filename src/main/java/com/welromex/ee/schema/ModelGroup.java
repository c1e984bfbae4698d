package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;

/**
 * A model group (XSD Part 1 section 3.8): a compositor (sequence, choice or all) and a list of
 * particles. The simplified content model replaces particles that are pointless in this group
 * (for example a nested sequence within a sequence) by their contents, and drops particles with
 * maxOccurs="0".
 */
public abstract class ModelGroup extends SchemaStructure implements UserSchemaComponent, Term, SerializableSchemaComponent {

    /**
     * The particles of the group, as written in the schema
     */
    protected List<Particle> contentModel = new ArrayList<Particle>();

    /**
     * The simplified content model, computed on first use
     */
    protected List<Particle> simplifiedContentModel = null;

    /**
     * Get the name of the compositor
     *
     * @return "sequence", "choice" or "all"
     */

    public abstract String getCompositorName();

    /**
     * Add a particle to the group
     *
     * @param particle the particle to be added at the end
     */

    public void addParticle(Particle particle) {
        contentModel.add(particle);
        simplifiedContentModel = null;
    }

    /**
     * Get the particles of the group, as written in the schema
     *
     * @return the list of particles
     */

    public List<Particle> getParticles() {
        return contentModel;
    }

    /**
     * Get the simplified content model
     *
     * @return the particles, with pointless nested groups replaced by their contents
     * @throws MissingComponentException if a referenced group is missing
     */

    public List<Particle> getSimplifiedContentModel() throws MissingComponentException {
        if (simplifiedContentModel == null) {
            List<Particle> result = new ArrayList<Particle>();
            for (Particle p : contentModel) {
                if (p.getMaxOccurs() == 0) {
                    continue;
                }
                if (p instanceof ModelGroupParticle && p.isPointless(this)) {
                    result.addAll(((ModelGroupParticle) p).getGroup().getSimplifiedContentModel());
                } else {
                    result.add(p);
                }
            }
            simplifiedContentModel = result;
        }
        return simplifiedContentModel;
    }

    /**
     * Ask whether this group can be replaced by its contents when it appears (with
     * minOccurs=maxOccurs=1) in another group: true if it has a single particle, or if it has the
     * same compositor as the containing sequence or choice
     *
     * @param container the containing group
     * @return true if the group is pointless there
     * @throws MissingComponentException if a referenced group is missing
     */

    public boolean isPointless(ModelGroup container) throws MissingComponentException {
        List<Particle> particles = getSimplifiedContentModel();
        if (particles.size() == 1) {
            return !(container instanceof AllModelGroup) || !(particles.get(0) instanceof ModelGroupParticle);
        }
        String compositor = getCompositorName();
        return !compositor.equals("all") && compositor.equals(container.getCompositorName()) ||
                particles.isEmpty() && !compositor.equals("choice") && !container.getCompositorName().equals("choice");
    }

    /**
     * Ask whether the group can match an empty sequence: for a sequence or all group, when
     * every particle can
     *
     * @return true if the group is emptiable
     * @throws MissingComponentException if a referenced component is missing
     */

    public boolean isEmptiable() throws MissingComponentException {
        for (Particle p : getSimplifiedContentModel()) {
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ask whether the group contains an xs:all group
     *
     * @param simplified true to examine the simplified content model, false for the particles as written
     * @return true if an xs:all group is contained, directly or in nested groups
     * @throws MissingComponentException if a referenced group is missing
     */

    public boolean containsAll(boolean simplified) throws MissingComponentException {
        for (Particle p : simplified ? getSimplifiedContentModel() : contentModel) {
            if (p instanceof ModelGroupParticle && ((ModelGroupParticle) p).getGroup().containsAll(simplified)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check the Element Declarations Consistent constraint (cos-element-consistent): element
     * particles with the same name in one content model must have the same type definition
     * (and, under XSD 1.1, the same type table)
     *
     * @param map      the element declarations found so far, indexed by fingerprint
     * @param compiler the schema compiler
     * @return true if the constraint is satisfied
     * @throws SchemaException           if the error listener chooses to stop on an error
     * @throws MissingComponentException if a referenced component is missing
     */

    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        for (Particle p : getSimplifiedContentModel()) {
            if (p instanceof ElementParticle) {
                ElementDecl decl = ((ElementParticle) p).getDeclaration();
                int key = decl.getFingerprint();
                ElementDecl prev = map.get(key);
                if (prev == null) {
                    map.put(key, decl);
                } else if (prev != decl) {
                    SchemaType t1 = prev.getType();
                    SchemaType t2 = decl.getType();
                    if (!(t1 == t2 || t1.isSameType(t2)) || !prev.hasSameTypeTable(decl)) {
                        compiler.error("Element " + Err.wrap(decl.getDisplayName()) +
                                " appears more than once in the content model with different types" +
                                " (cos-element-consistent)", this);
                        return false;
                    }
                }
            } else if (p instanceof ModelGroupParticle) {
                if (!((ModelGroupParticle) p).getGroup().checkElements(map, compiler)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check for circular group references
     *
     * @param stack    the groups currently being examined
     * @param compiler the schema compiler
     * @throws SchemaException if a circularity is found
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        for (Particle p : contentModel) {
            p.lookForCycles(stack, compiler);
        }
    }

    /**
     * Resolve the references of the particles of the group
     *
     * @param compiler the schema compiler
     * @return true if all references were resolved
     * @throws SchemaException if a reference cannot be resolved
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() != ValidationStatus.UNVALIDATED) {
            return getFixupStatus() != ValidationStatus.INVALID;
        }
        setFixupStatus(ValidationStatus.VALIDATING);
        boolean ok = true;
        for (Particle p : contentModel) {
            ok &= p.fixup(compiler);
        }
        setFixupStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    /**
     * Validate the group: the occurrence limits of its particles (p-props-correct), the particles
     * themselves, and the constraints on xs:all groups (cos-all-limited)
     *
     * @param compiler the schema compiler
     * @return true if the group is valid
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        Boolean done = beginValidation(compiler, false);
        if (done != null) {
            return done;
        }
        boolean ok = true;
        for (Particle p : contentModel) {
            ok &= p.checkOccurrenceLimits(compiler);
            if (!(this instanceof AllModelGroup) && !(this instanceof ModelGroupDefinition) &&
                    p instanceof ModelGroupParticle && p.isResolved() &&
                    ((ModelGroupParticle) p).getGroup().directlyAll()) {
                compiler.error("An xs:all group must not appear within a " + getCompositorName() +
                        " group (cos-all-limited)", p);
                ok = false;
            }
            if (this instanceof AllModelGroup && compiler.getLanguageVersion() == 10 &&
                    (p.getMaxOccurs() > 1 || p.getMaxOccurs() == -1)) {
                compiler.error("Under XSD 1.0, particles within an xs:all group must have maxOccurs 0 or 1 (cos-all-limited)", p);
                ok = false;
            }
            if (!(p instanceof ModelGroupParticle) || !(this instanceof AllModelGroup)) {
                ok &= p.validate(compiler);
            }
        }
        setValidationStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    /**
     * Ask whether this group is an xs:all group, or a named group whose content is one
     *
     * @return true for an xs:all group
     */

    protected boolean directlyAll() {
        return this instanceof AllModelGroup;
    }

    /**
     * Compile the complex types reached through the particles of the group
     *
     * @param compiler the schema compiler
     * @throws SchemaException if compilation fails
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        for (Particle p : contentModel) {
            p.compile(compiler);
        }
    }

    /**
     * Get the type of a child element matched by a particle of this group
     *
     * @param fingerprint the element name
     * @return the type, or null if no particle matches the element
     * @throws MissingComponentException if a referenced component is missing
     */

    public SchemaType getElementParticleType(int fingerprint) throws MissingComponentException {
        for (Particle p : getSimplifiedContentModel()) {
            SchemaType t = p.getElementParticleType(fingerprint);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Get the cardinality of a child element within one occurrence of this group
     *
     * @param fingerprint the element name
     * @return the cardinality
     * @throws MissingComponentException if a referenced component is missing
     */

    public int getElementParticleCardinality(int fingerprint) throws MissingComponentException {
        int card = StaticProperty.ALLOWS_ZERO;
        for (Particle p : getSimplifiedContentModel()) {
            card = Cardinality.sum(card, p.getElementParticleCardinality(fingerprint));
        }
        return card;
    }

    /**
     * Ask whether the group contains an element wildcard
     *
     * @return true if it does
     * @throws MissingComponentException if a referenced component is missing
     */

    public boolean containsElementWildcard() throws MissingComponentException {
        for (Particle p : getSimplifiedContentModel()) {
            if (p.containsElementWildcard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add the elements permitted by the particles of the group to a set
     *
     * @param result          the set of fingerprints (-1 for any element)
     * @param ignoreWildcards true to leave wildcards out
     * @throws SchemaException if a referenced component is missing
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        for (Particle p : getSimplifiedContentModel()) {
            p.gatherAllPermittedElements(result, ignoreWildcards);
        }
    }

    /**
     * Write the group to the exported component model
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.setIsSerialized(this);
        serializer.startElement("modelGroup");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("compositor", getCompositorName());
        serializeParticles(serializer);
        serializer.endElement();
    }

    /**
     * Write the particles of the group
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    protected void serializeParticles(SchemaModelSerializer serializer) throws XPathException {
        for (Particle p : contentModel) {
            p.serializeParticle(serializer);
        }
    }

    /**
     * Get the group as a function item giving access to its properties
     *
     * @return a function from property names to property values
     */

    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Model Group");
                case "implementation":
                    return new ObjectValue<>(this);
                case "compositor":
                    return new StringValue(getCompositorName());
                case "particles": {
                    List<Function> list = new ArrayList<Function>();
                    for (Particle p : contentModel) {
                        list.add(ModelGroupParticle.particleAsFunction(p));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
