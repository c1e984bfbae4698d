/*
 * Models an xs:all compositor during schema compilation. addParticle records particles as they are
 * parsed and keeps wildcards in a separate list. validate checks the group references and then
 * calls elaborate, which builds the per-slot occurrence arrays and lookup maps. In that slot
 * numbering, wildcards take the first slots and element particles the later ones. counterMap sends
 * each element fingerprint, and each substitution-group member's fingerprint, to its particle's
 * slot. allSubsumes checks restriction between xs:all-based types by summing the derived type's
 * occurrences per base slot, so the base group must have been elaborated first.
 */
package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntArrayMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * Represents an xs:all model group: a parsed SchemaComponent containing the "all" compositor.
 * See XSD specification section 3.8.
 */
public class AllModelGroup extends ModelGroup {

    /**
     * Counts every added particle that is not an ElementWildcard, so a nested model group particle
     * is counted here too.
     */
    private int numberOfElementParticles = 0;

    /**
     * Minimum occurrences per slot, filled by elaborate. Wildcard slots come first, followed by
     * one slot per element particle in simplified-content order.
     */
    private int[] minima;
    /**
     * Maximum occurrences per slot, in the same slot order as minima; -1 means unbounded.
     */
    private int[] maxima;
    /**
     * Element names per slot. Wildcard slots at the start of the array are left null.
     */
    private StructuredQName[] elementNames;

    /**
     * Maps an element fingerprint to its slot in minima/maxima. A substitution-group member maps
     * to the slot of its head's particle. A key that is not present returns the map's default
     * value, which subsumesAllOrSequence uses to detect a derived element the base does not allow.
     */
    private IntToIntMap counterMap;

    /**
     * Maps each fingerprint held in counterMap to the declaration that applies to it: the
     * particle's own declaration, or the substitution member's declaration.
     */
    private IntHashMap<ElementDecl> declarationMap;

    /**
     * Wildcard particles in the order they were added. It stays null until the first wildcard is
     * added.
     */
    private List<ElementWildcard> wildcards;

    /**
     * Get the number of element particles
     *
     * @return the number of element particles
     */

    public int getNumberOfElementParticles() {
        // Nested model group particles are included in this count, because addParticle increments
        // it for every non-wildcard particle.
        return numberOfElementParticles;
    }

    /**
     * Ask whether this model group contains an xs:all compositor. Always true for an xs:all group.
     *
     * @return true
     */

    @Override
    public boolean containsAll(boolean simplified) {
        return true;
    }

    /**
     * Ask whether this model group can match an empty sequence
     *
     * @return true if the model group is emptiable
     * @throws MissingComponentException
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        // The group is emptiable only when every particle is emptiable, since xs:all requires each
        // particle to meet its own minOccurs. An empty content model returns true.
        for (Particle aContentModel : contentModel) {
            if (!aContentModel.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ask whether this model group is pointless
     *
     * @param container the containing model group
     * @return false: an xs:all group is never pointless
     */
    @Override
    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
     * Registers each element fingerprint of this group in map and enforces the Unique Particle
     * Attribution rules: no repeated element name, no element shared between two substitution
     * groups, and no two overlapping wildcards. It reports the first violation to the compiler and
     * returns false.
     */
    @Override
    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // An xs:all group must be the whole content model, so the map passed in has to be empty.
        // Any entry means a surrounding compositor has already registered elements.
        if (map.size() > 0) {
            compiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;
        }
        for (Particle p : getSimplifiedContentModel()) {
            if (p instanceof ElementParticle) {
                ElementParticle ep = (ElementParticle)p;
                // The fingerprint of the target declaration is the key, so two particles naming
                // the same element collide here.
                int key = ((ElementDecl) ep.getTarget()).getFingerprint();
                ElementDecl prev = map.get(key);
                if (prev == null) {
                    map.put(key, ep.getDeclaration());
                } else {
                    String err = "Two elements with the same name " + Err.wrap(ep.getName(), 1)
                            + " appear in the content model of <xs:all>. This violates the Unique Particle Attribution constraint.";
                    compiler.error(err, this);
                    return false;
                }
            }
        }
        // Records, for each substitution-group member, the head particle that implicitly admits
        // it. A second head claiming the same member is a conflict.
        IntHashMap<ElementDecl> implicitMembers = new IntHashMap<ElementDecl>(20);
        Iterator<ElementDecl> iterM = map.valueIterator();
        while (iterM.hasNext()) {
            ElementDecl e = iterM.next();
            if (e.isGlobal()) {
                for (ElementDecl member : e.getSubstitutionGroupMembers()) {
                    // The put returns the head stored earlier for this member, if there was one. A
                    // non-null result means two particles of the group could both match the
                    // member.
                    ElementDecl existing = implicitMembers.put(member.getFingerprint(), e);
                    if (existing != null) {
                        String err = "An element " + Err.wrap(member.getDisplayName(), 1)
                                + " appears implicitly in the expansion of more than one particle of the xs:all group," +
                                " because it is a member of the substitution groups of both element "
                                + Err.wrap(existing.getDisplayName(), 1)
                                + " and element " + Err.wrap(e.getDisplayName(), 1)
                                + ". This violates the Unique Particle Attribution constraint.";
                        compiler.error(err, this);
                        setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
                        return false;
                    }
                }
            }
        }

        if (wildcards != null) {
            // Compares each pair of wildcards exactly once, because j only runs below i. For three
            // wildcards the pairs checked are (0,1), (0,2) and (1,2).
            for (int i = 0; i < wildcards.size(); i++) {
                for (int j = 0; j < i; j++) {
                    if (wildcards.get(j).getWildcard().overlaps(wildcards.get(i).getWildcard())) {
                        String err = "The <xs:all> content model contains two <xs:any> wildcards that overlap each other " +
                                "(there are elements that could match either wildcard). " +
                                "This violates the Unique Particle Attribution Constraint.";
                        compiler.error(err, this);
                        setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
                        return false;
                    }
                }

            }
        }
        return true;
    }

    /**
     * Get the name of the compositor: one of "sequence", "choice" or "all"
     *
     * @return the name of the compositor
     */
    @Override
    public String getCompositorName() {
        return "all";
    }

    /**
     * Get the simplified content model. Particles referring to nested model groups are replaced
     * by the simplified content of those groups.
     * @return the simplified content model, as a list of particles
     * @throws net.sf.saxon.type.MissingComponentException
     *          if the internal structure of the group can't be explored while a reference is missing or unresolved
     */
    @Override
    public List<Particle> getSimplifiedContentModel() throws MissingComponentException {
        // The result is computed once and cached in simplifiedContentModel; later calls return the
        // same list.
        if (simplifiedContentModel == null) {
            List<Particle> s1 = super.getSimplifiedContentModel();
            List<Particle> s2 = new ArrayList<Particle>();
            for (Particle p : s1) {
                // A nested group particle is replaced by that group's own simplified particles.
                // Because that call simplifies recursively, the result holds no group particles
                // from the superclass simplification.
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mg = (ModelGroup)p.getTarget();
                    for (Particle q : mg.getSimplifiedContentModel()) {
                        s2.add(q);
                    }
                } else {
                    s2.add(p);
                }
            }
            simplifiedContentModel = s2;
        }
        return simplifiedContentModel;
    }

    /**
     * Validate the model group.
     *
     * @param compiler the schema compiler
     * @return true if validation succeeded
     * @throws SchemaException
     */
    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) {
            return false;
        }
        // This loop uses the unsimplified particles, so group references can be inspected before
        // they are expanded.
        for (Particle structure : getParticles()) {
            if (structure instanceof ModelGroupParticle) {
                // a group referenced from xs:all must itself contain an xs:all group with minOccurs = maxOccurs = 1
                ModelGroupParticle ref = (ModelGroupParticle) structure;
                // An unresolved reference is skipped rather than reported here.
                if (ref.isResolved()) {
                    boolean ok = false;
                    // Accepted only for a reference with minOccurs = maxOccurs = 1 to a group
                    // definition that holds exactly one particle. That particle must itself be a
                    // 1..1 particle targeting an AllModelGroup.
                    if (ref.getMinOccurs() == 1 && ref.getMaxOccurs() == 1) {
                        ModelGroupDefinition def = (ModelGroupDefinition) ref.getGroup();
                        List<Particle> groupContents = def.getParticles();
                        if (groupContents.size() == 1 && groupContents.get(0) instanceof ModelGroupParticle) {
                            ModelGroupParticle mgp = (ModelGroupParticle) groupContents.get(0);
                            if (mgp.getMinOccurs() == 1 && mgp.getMaxOccurs() == 1 &&
                                    mgp.getTarget() instanceof AllModelGroup) {
                                ok = true;
                            }
                        }
                    }
                    if (!ok) {
                        String err = "Group " + ref.getTargetComponentName().getDisplayName() + " is referenced " +
                                "in an xs:all group, so it must itself contain an xs:all group with " +
                                "minOccurs = maxOccurs = 1";
                        compiler.error(err, ref);
                        setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
                        return false;
                    }
                }
            } else {
                structure.validate(compiler);
            }
        }
        // elaborate runs only after every check has passed, so the slot arrays are built only for
        // a group that validated.
        elaborate(compiler);
        return true;
    }

    /**
     * Elaborate the model group by constructing all the supporting information structures for validation
     * @param compiler the schema compiler
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {

        // Every array is sized to the number of simplified particles. Wildcards and elements then
        // share index space, with wildcards at 0..w-1 and elements from w onward.
        List<Particle> particles = getSimplifiedContentModel();
        int len = particles.size();
        minima = new int[len];
        maxima = new int[len];
        elementNames = new StructuredQName[len];
        // A small group (fewer than 8 particles) gets an array-based counter map; a larger one
        // gets a hashed map.
        if (particles.size() < 8) {
            counterMap = new IntToIntArrayMap(particles.size() + 1);
        } else {
            counterMap = new IntToIntHashMap(particles.size() + 1);
        }
        declarationMap = new IntHashMap<ElementDecl>(particles.size() + 1);
        int wildcardIndex = 0;
        // Element slots start after the wildcard slots. With 2 wildcards and 3 elements, the
        // wildcards fill slots 0 and 1 and the elements fill slots 2, 3 and 4.
        int elementIndex = wildcards == null ? 0 : wildcards.size();
        for (Particle particle : particles) {
            if (particle instanceof ElementParticle) {
                minima[elementIndex] = particle.getMinOccurs();
                maxima[elementIndex] = particle.getMaxOccurs();
                ElementDecl decl = ((ElementParticle) particle).getDeclaration();
                int key = decl.getFingerprint();
                elementNames[elementIndex] = particle.getTargetComponentName();
                counterMap.put(key, elementIndex);
                declarationMap.put(key, decl);
                // Each substitution-group member shares the head's slot, so an occurrence of a
                // member counts against the head particle's minOccurs and maxOccurs.
                Collection<ElementDecl> group = decl.getSubstitutionGroupMembers();
                for (ElementDecl substituteDecl : group) {
                    int fp = substituteDecl.getFingerprint();
                    counterMap.put(fp, elementIndex);
                    declarationMap.put(fp, substituteDecl);
                }
                elementIndex++;
            } else {
                // put wildcards first
                minima[wildcardIndex] = particle.getMinOccurs();
                maxima[wildcardIndex] = particle.getMaxOccurs();
                wildcardIndex++;
            }
        }
    }

    /**
     * Slot-indexed maxima built by elaborate. The value is null until elaborate has run.
     */
    public int[] getMaxima() {
        return maxima;
    }

    /**
     * Slot-indexed minima built by elaborate. The value is null until elaborate has run.
     */
    public int[] getMinima() {
        return minima;
    }

    /**
     * Element names indexed by slot; wildcard slots hold null.
     */
    public StructuredQName[] getNameCodes() {
        return elementNames;
    }

    /**
     * Fingerprint-to-slot map built by elaborate.
     */
    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    /**
     * Fingerprint-to-declaration map built by elaborate, with entries for substitution-group
     * members as well as particle elements.
     */
    public IntHashMap getDeclarationMap() {
        return declarationMap;
    }

    public List<ElementWildcard> getWildcards() {
        // Returns an empty list instead of null when no wildcard has been added, so callers can
        // iterate without a null check.
        if (wildcards == null) {
            return Collections.emptyList();
        } else {
            return wildcards;
        }
    }

    @Override
    public void addParticle(Particle particle) {
        // The particle is always passed to the superclass first; this class then keeps its own
        // wildcard list and element count.
        super.addParticle(particle);
        if (particle instanceof ElementWildcard) {
            if (wildcards == null) {
                wildcards = new ArrayList<ElementWildcard>(4);
            }
            wildcards.add((ElementWildcard) particle);
        } else {
            numberOfElementParticles++;
        }
    }

    /**
     * Check that this complex type is a valid restriction of its parent complex type in the case where both
     * base and derived complex types are defined using <xs:all>
     * @param base the definition of the base complex type
     * @param sub the definition of the derived complex type
     * @param compiler the schema compiler
     * @return null if the two content models are consistent, or an error message if they are not
     * @throws net.sf.saxon.type.SchemaException
     */

    protected static String allSubsumes(UserComplexType base, ComplexType sub, SchemaCompiler compiler) throws SchemaException {
        // The base type supplies its xs:all particle. The derived type's content is taken as its
        // extended particle, which may be a single particle or a group.
        ModelGroupParticle all = base.getAllCompositor();
        if (sub instanceof UserComplexType) {
            Particle subp = ((UserComplexType) sub).makeExtendedParticle(compiler);
            return subsumesParticle(all, subp, compiler);
        } else {
            return "Type " + sub.getDescription() + " is not a valid restriction of a type defined using <xs:all>";
        }
    }

    /**
     * Returns null when the derived particle is a valid restriction of the base xs:all particle;
     * otherwise it returns the first error message found. It recurses over the branches of a
     * choice.
     */
    private static String subsumesParticle(ModelGroupParticle all, Particle subp, SchemaCompiler compiler) throws MissingComponentException {

        // Skip over redundant nested model groups

        while (subp instanceof ModelGroupParticle &&
                subp.getMinOccurs() == 1 && subp.getMaxOccurs() == 1 &&
                ((ModelGroupParticle) subp).getGroup().getSimplifiedContentModel().size() == 1) {
            // Unwraps a chain of 1..1 groups that each hold one particle. For example, a sequence
            // holding only a choice reduces to the choice itself.
            subp = ((ModelGroupParticle) subp).getGroup().getSimplifiedContentModel().get(0);
        }

        if (subp instanceof ElementParticle || subp instanceof ElementWildcard) {
            // A lone element or wildcard is wrapped in a one-particle sequence so it can go
            // through the same counting check as a full group.
            SequenceModelGroup group = new SequenceModelGroup();
            group.addParticle(subp);
            return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence(group, compiler);

        } else if (subp instanceof ModelGroupParticle) {
            ModelGroup subg = ((ModelGroupParticle)subp).getGroup();
            // Occurrence bounds of the whole group are compared before its contents. Base
            // minOccurs 1 against derived minOccurs 0 fails here.
            if (all.getMinOccurs() > subp.getMinOccurs()) {
                return "The derived type has a lower minOccurs (" + subp.getMinOccurs() + ") than the base type (" + all.getMinOccurs() + ")";
            } else if (all.getMaxOccurs() > 0 && (subp.getMaxOccurs() == -1 || all.getMaxOccurs() < subp.getMaxOccurs())) {
                // A check that applies only when the base maximum is positive, so an unbounded
                // base (-1) never fails it. Base max 1 against derived max 2, or against derived
                // unbounded, is rejected.
                return "The derived type has a greater maxOccurs (" + subp.getMaxOccurs() + ") than the base type (" + all.getMaxOccurs() + ")";
            } else if (subg instanceof AllModelGroup || subg instanceof SequenceModelGroup || subg instanceof ModelGroupDefinition) {
                return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence(subg, compiler);
            } else if (subg instanceof ChoiceModelGroup) {
                // check each branch of the choice; any one failure kills the lot
                ChoiceModelGroup choice = (ChoiceModelGroup)subg;
                int branchNr = 1;
                for (Particle branch : choice.getParticles()) {
                    // Each branch must on its own restrict the whole base group, because an
                    // instance may take any one branch.
                    String result = subsumesParticle(all, branch, compiler);
                    if (result != null) {
                        return (branchNr ==1 ? "The first branch" : "Branch " + branchNr) +
                                " of the choice is not a valid restriction of the content model of the base type. "
                                + result;
                    }
                    branchNr++;
                } // branch is OK if we drop out of loop
                return null;
            } else {
                throw new AssertionError("Unknown class of ModelGroup " + subg.getClass().getName());
            }
        } else {
            throw new AssertionError("Unknown class of particle " + subp.getClass().getName());
        }

    }

    /**
     * Each derived particle's occurrences are added into the counters of the matching base slot.
     * The bounds are checked as the counts grow, and each base minimum is checked at the end.
     * Returns null on success, or the first error message.
     */
    private String subsumesAllOrSequence(ModelGroup subg, SchemaCompiler compiler) throws MissingComponentException {
        List<Particle> baseParticles = getSimplifiedContentModel();
        IntHashMap<ElementParticle> baseElements = new IntHashMap<ElementParticle>(baseParticles.size());
        // The counter arrays use the slot numbering from elaborate: wildcard slots first, element
        // slots after.
        int[] minCounters = new int[getMinima().length];
        int[] maxCounters = new int[getMaxima().length];
        ElementParticle[] baseParticleArray = new ElementParticle[getMinima().length];
        for (Particle p : baseParticles) {
            if (p instanceof ElementParticle) {
                int fp = ((ElementParticle) p).getDeclaration().getFingerprint();
                baseElements.put(fp, (ElementParticle) p);
                // Records the base particle that owns each element slot. Later it supplies the
                // base declaration for a derived element found by fingerprint, including a
                // substitution member.
                baseParticleArray[counterMap.get(fp)] = (ElementParticle)p;
            }
        }

        // add up the occurrences of each derived particle
        List<Particle> derivedParticles = subg.getSimplifiedContentModel();
        // Nested groups in the derived content are expanded into plain element and wildcard
        // particles, with their occurrence ranges scaled.
        derivedParticles = flattenParticleList(derivedParticles, 1, 1);

        for (int i = 0; i < derivedParticles.size(); i++) {
            if (derivedParticles.get(i) instanceof ElementParticle) {
                ElementParticle derivedElement = (ElementParticle)derivedParticles.get(i);
                int derivedfp = derivedElement.getDeclaration().getFingerprint();
                int counterIndex = counterMap.get(derivedfp);
                // A fingerprint not present in counterMap yields the map's default value. The
                // derived element therefore has no slot in the base.
                if (counterIndex == counterMap.getDefaultValue()) {
                    String clarkName = derivedElement.getDisplayName();
                    return "The derived type allows element " + Err.wrap(clarkName, 1) +
                            " but the base type does not";
                } else {
                    minCounters[counterIndex] += derivedElement.getMinOccurs();
                    if (derivedElement.getMaxOccurs() == -1) {
                        if (getMaxima()[counterIndex] != -1) {
                            String clarkName = derivedElement.getDisplayName();
                            return "The derived type allows unlimited occurrences of element " +
                                    Err.wrap(clarkName, 1) + " but the base type does not";
                        }
                    } else {
                        // Derived maxima for the same slot are summed. Base max 3 with two derived
                        // particles of max 2 gives a total of 4, which fails the check below.
                        maxCounters[counterIndex] += derivedElement.getMaxOccurs();
                        int baseMax = getMaxima()[counterIndex];
                        if (baseMax != -1 && maxCounters[counterIndex] > baseMax) {
                            String clarkName = derivedElement.getDisplayName();
                            return "The derived type allows more occurrences (" + maxCounters[counterIndex] +
                                    ") of element " + Err.wrap(clarkName, 1) +
                                    " than the base type allows (" + baseMax + ")";
                        }
                    }

                    ElementParticle baseParticle = baseParticleArray[counterIndex];
                    ElementDecl baseElement = baseParticle.getDeclaration();
                    String err = UserComplexType.elementParticleMatches(baseElement, derivedElement.getDeclaration(), compiler);
                    if (err != null) {
                        return err;
                    }
                    try {
                        // The derived element's type must derive from the base element's type
                        // while respecting the base type's block setting. Any SchemaException is
                        // turned into a returned message.
                        derivedElement.getDeclaration().getType().checkTypeDerivationIsOK(
                                baseElement.getType(), baseElement.getType().getBlock());
                    } catch (SchemaException err2) {
                        String clarkName = derivedElement.getDisplayName();
                        return "The type of element " + Err.wrap(clarkName, 1) +
                                " in the derived type is not validly derived from the type of the corresponding element in the base type";
                    }
                }
            } else if (derivedParticles.get(i) instanceof ElementWildcard) {
                ElementWildcard wp = (ElementWildcard) derivedParticles.get(i);
                Wildcard w = wp.getWildcard();
                // This index counts base wildcards in simplified-content order, which matches the
                // wildcard slot numbers elaborate assigned.
                int counterIndex = 0;
                Wildcard union = null;
                int unionMax = 0;
                for (Particle baseParticle : baseParticles) {
                    if (baseParticle instanceof ElementWildcard) {
                        ElementWildcard vp = (ElementWildcard)baseParticle;
                        Wildcard v = vp.getWildcard();
                        // The derived wildcard is compared against every base wildcard it
                        // overlaps. Their union must cover it, and their maxOccurs are summed into
                        // unionMax.
                        if (v.overlaps(w)) {
                            if (union == null) {
                                union = v;
                            } else {
                                union = Wildcard.makeUnion(union, v, compiler.getNamePool());
                            }

                            if (union.isInexpressible()) {
                                return "The union of the wildcards in the base type " +
                                        "that match a wildcard in the derived type is inexpressible";
                            }

                            // Once any overlapping base wildcard is unbounded, unionMax stays at
                            // -1 (unbounded).
                            if (vp.getMaxOccurs() == -1 || unionMax == -1) {
                                unionMax = -1;
                            } else {
                                unionMax += vp.getMaxOccurs();
                            }
                            if (wp.getMaxOccurs() != -1) {
                                maxCounters[counterIndex] += wp.getMaxOccurs();
                                int baseMax = vp.getMaxOccurs();
                                if (baseMax != -1 && maxCounters[counterIndex] > baseMax) {
                                    return "The derived type allows more occurrences (" + maxCounters[counterIndex] +
                                            ") of a wildcard than the base type allows (" + baseMax + ")";
                                }
                            }
                            // Also rejects a derived wildcard whose processContents is weaker than
                            // that of an overlapping base wildcard.
                            if (v.compareStrength(w) > 0) {
                                return "A wildcard in the derived type has a less strict processContents than the corresponding wildcard in the base type";
                            }

                        }
                        // The derived wildcard's minimum counts toward a base wildcard's minimum
                        // only when the derived wildcard is wholly inside that base wildcard.
                        if (w.isSubset(v, getConfiguration().getNamePool())) {
                            minCounters[counterIndex] += wp.getMinOccurs();
                        }
                        counterIndex++;
                    } else if (baseParticle instanceof ElementParticle) {
                        // OK, the base particle is an element and the derived particle is a wildcard.
                        ElementParticle ep = (ElementParticle)baseParticle;
                        // A derived wildcard that could match a named base element is acceptable
                        // only when the derived type also declares that element, or when the base
                        // element's type is anyType.
                        if (wp.getWildcard().matches(ep.getTargetComponentName(), true, getConfiguration(), null)) {
                            // OK, the wildcard matches an element that appears in the base type.
                            // If the derived type also has an element particle with the same name,
                            // then there's no problem.
                            // Otherwise, there is a problem if the type of the element
                            // particle in the base type is anything other than anyType.
                            boolean found = false;
                            for (Particle derivedParticle : derivedParticles) {
                                if (derivedParticle instanceof ElementParticle &&
                                        derivedParticle.getTargetComponentName().equals(ep.getTargetComponentName())) {
                                    found = true;
                                }
                            }
                            if (!found && ep.getDeclaration().getType() != AnyType.getInstance()) {
                                return "The derived type contains a wildcard which matches elements named " +
                                        Err.wrap(ep.getDisplayName(), 1) +
                                        " but which allows element content that the element particle for " +
                                        Err.wrap(ep.getDisplayName(), 1) + " in the base type does not allow";
                            }
                        }
                    }
                }
                if (unionMax != -1) {
                    // A unionMax of 0 after the loop means no base wildcard with a nonzero maximum
                    // overlapped. If none overlapped at all, union is still null, and returning
                    // here keeps that null out of the subset test below.
                    if (unionMax == 0) {
                        return "A wildcard in the derived type allows elements that are not permitted by the base type";
                    } else if (wp.getMaxOccurs() == -1) {
                        return "A wildcard in the derived type allows unlimited occurrences, but the base type imposes a limit";
                    } else if (wp.getMaxOccurs() > unionMax) {
                        return "A wildcard in the derived type allows more occurrences (" + wp.getMaxOccurs() +
                                ") than the maximum allowed by the base type (" + unionMax + ")";
                    }
                }
                // The derived wildcard must be a subset of the union of all the base wildcards it
                // overlaps, not merely overlap them.
                if (!w.isSubset(union, compiler.getNamePool())) {
                    return "A wildcard in the derived type allows elements that do not match any wildcard in the base type";
                }
            } else {
                return "?A type derived by restriction from <xs:all> must only contain element particles and wildcard particles in its content model";
            }
        }

        // check that the derived type requires at least the minimum number of occurrences
        // of each element particle in the base type.

        for (int i=0; i<baseParticles.size(); i++) {
            Particle p = baseParticles.get(i);
            if (p instanceof ElementParticle) {
                // Each base element's summed derived minimum must reach the base minOccurs. A sum
                // of zero is reported more specifically, depending on whether the element is
                // absent or only optional.
                int counterIndex = counterMap.get(((ElementParticle) p).getDeclaration().getFingerprint());
                if (minCounters[counterIndex] < p.getMinOccurs()) {
                    String clarkName = p.getTargetComponentName().getDisplayName();
                    if (minCounters[counterIndex] == 0) {
                        if (maxCounters[counterIndex] == 0) {
                            return "Element " + Err.wrap(clarkName, 1) +
                                    " is mandatory in the base type, but is not permitted in the derived type";
                        } else {
                            return "Element " + Err.wrap(clarkName, 1) +
                                    " is mandatory in the base type, but is not mandatory in the derived type";
                        }
                    } else {
                        return "Element " + Err.wrap(clarkName, 1) +
                                " allows a smaller number of occurrences (" + minCounters[counterIndex] +
                                ") in the derived type than the minimum required by the base type (" + p.getMinOccurs() + ")";
                    }
                }
            }
        }

        // Check that the derived type requires at least the minimum number of occurrences
        // of each wildcard particle in the base type

        if (wildcards != null) {
            for (int i = 0; i < wildcards.size(); i++) {
                // In this loop, wildcard i has its counters at index i because wildcards occupy
                // the first slots.
                if (minCounters[i] < wildcards.get(i).getMinOccurs()) {
                    if (minCounters[i] == 0) {
                        return "A wildcard is mandatory in the base type, but is not permitted in the derived type";
                    } else {
                        return "A wildcard in the base type allows a smaller number of occurrences (" + minCounters[i] +
                                ") in the derived type than the minimum required by the base type (" + wildcards.get(i).getMinOccurs() + ")";
                    }
                }
            }
        }
        return null;


    }

    /**
     * Convert a list of particles to a list of element particles or wildcards, by recursively replacing any nested
     * choice/sequence groups
     * @param particles the list of particles to be flattened
     * @param min min occurrences to be imposed on the particles in the list (normally 1)
     * @param max max occurrences to be imposed on the particles in the list (normally 1)
     * @return the flattened list of particles
     */

    private List<Particle> flattenParticleList(List<Particle> particles, int min, int max)
            throws MissingComponentException {
        // The fast path returns the input list itself, not a copy, when no scaling is needed and
        // it holds no group particles.
        if (min == 1 && max==1) {
            boolean alreadyFlat = true;
            for (Particle p : particles) {
                if (p instanceof ModelGroupParticle) {
                    alreadyFlat = false;
                    break;
                }
            }
            if (alreadyFlat) {
                return particles;
            }
        }
        List<Particle> p2 = new ArrayList<Particle>();
        for (Particle p : particles) {
            if (p instanceof ModelGroupParticle) {
                ModelGroup group = (ModelGroup)p.getTarget();
                // Bounds multiply through nesting. A particle with min 2 max 3, holding an element
                // with min 1 max 2, yields an element with min 2 max 6.
                int newMin = min * p.getMinOccurs();
                if (group instanceof ChoiceModelGroup) {
                    // Children of a choice become optional, since an instance may pick another
                    // branch.
                    newMin = 0;
                }
                int newMax;
                // An unbounded level (-1) makes every particle below it unbounded.
                if (max == -1 || p.getMaxOccurs() == -1) {
                    newMax= -1;
                } else {
                    newMax = max * p.getMaxOccurs();
                }
                List<Particle> mp = flattenParticleList(group.getSimplifiedContentModel(), newMin, newMax);
                p2.addAll(mp);
            } else {
                if (min == 1 && max == 1) {
                    p2.add(p);
                } else {
                    if (p instanceof ElementParticle) {
                        // Scaled particles are copies, so the occurrence ranges of the shared
                        // declarations in the schema are left unchanged.
                        ElementParticle e2 = ((ElementParticle)p).copy();
                        e2.setMinOccurs(p.getMinOccurs() * min);
                        e2.setMaxOccurs(max == -1 ? -1 : (p.getMaxOccurs() == -1 ? -1 : p.getMaxOccurs() * max));
                        p2.add(e2);
                    } else if (p instanceof ElementWildcard) {
                        ElementWildcard e2 = ((ElementWildcard)p).copy();
                        e2.setMinOccurs(p.getMinOccurs() * min);
                        e2.setMaxOccurs(max == -1 ? -1 : (p.getMaxOccurs() == -1 ? -1 : p.getMaxOccurs() * max));
                        p2.add(e2);
                    }
                }
            }
        }
        return p2;
    }

}
