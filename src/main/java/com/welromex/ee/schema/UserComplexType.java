/*
 * A user-defined complex type definition: it holds the properties read from the schema document,
 * derives the values the validator needs from them, and checks them against the constraints on
 * complex types. The derived values are the effective particle, the xs:all group, the combined
 * attributes and the finite state machine. Each is built lazily on first use and cached in a
 * field. The compiler drives the type in a fixed order: lookForCycles, then fixup to resolve
 * references and clear the particle caches, then validate to check derivation, attributes and
 * content model, then compile to build the machine. Query methods for child elements, descendants
 * and attributes answer from the cached values. serialize and getComponentAsFunction expose the
 * same values for export and for function-item access.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.fsa.State;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;

/**
 * A user-defined complex type definition (XSD Part 1 section 3.4): its base type and derivation
 * method, its content type (empty, simple, element-only or mixed, with the content model
 * particle and, under XSD 1.1, open content), its attribute uses and attribute wildcard, and its
 * assertions. When the schema is compiled the content model is turned into a finite state machine
 * that the validator follows.
 */
public class UserComplexType extends UserDefinedType implements ComplexType, SerializableSchemaComponent {

    private boolean isAbstract = false;
    /**
     * A bit set of blocked derivation methods. It is only stored and reported here: getBlock
     * returns it and serialize writes it as a decimal integer. checkTypeDerivation takes its block
     * set as a parameter rather than reading this field.
     */
    private int block = 0;
    /**
     * Raw mixed flag. isMixedContent and getVariety ignore it once simpleContent is true, so a
     * type with simple content never reports mixed content.
     */
    private boolean mixed = false;
    /**
     * Also set to true by setSimpleContentTypeReference. While it is true the content particle
     * plays no part in the variety, the machine or serialization.
     */
    private boolean simpleContent = false;
    /**
     * The particle written locally in this type. The effective particle used for validation is
     * derived from it and, under extension, from the base type's effective particle.
     */
    private Particle contentParticle;
    private TypeReference simpleContentTypeReference;
    private final AttributeGroupDecl attributes;
    /**
     * Starts as OPEN_CONTENT_ABSENT. setOpenContent with OPEN_CONTENT_NONE drops the wildcard, so
     * a non-null openContentWildcard is the real test for open content throughout this class.
     */
    private int openContentMode = ComplexType.OPEN_CONTENT_ABSENT;
    private Wildcard openContentWildcard;
    /**
     * Insertion order is kept for export and for getAssertions. Adding an equal assertion a second
     * time has no effect.
     */
    private final Set<Assertion> assertions = new LinkedHashSet<Assertion>();
    /**
     * Either 10 or 11. The constructor sets it from the configuration and fixup overwrites it with
     * the compiler's version. checkExtension reads it to decide whether an xs:all base may be
     * extended, and the public getFiniteStateMachine reuses it for a fresh compiler.
     */
    private int languageVersion;

    /**
     * Null is a legitimate cached value (empty content), so the companion flag, not nullness,
     * records whether the value has been computed.
     */
    private Particle effectiveParticle;
    private boolean effectiveParticleComputed = false;
    /**
     * Null means "not an xs:all content model", so a separate flag records whether allGroupOf has
     * been run. setContentParticle and fixup clear that flag.
     */
    private ModelGroupParticle allCompositor;
    private boolean allCompositorComputed = false;
    /**
     * Null here means not yet built. Once built it is never rebuilt, so every attribute use, group
     * reference and wildcard must be added before the first call to getCombinedAttributeGroup.
     */
    private AttributeGroupDecl combinedAttributes;
    private FiniteStateMachine machine;
    /**
     * Set after the first build attempt, even if FiniteStateMachine.compile returned null. This
     * keeps a content model that fails to compile from being compiled again.
     */
    private boolean machineAttempted = false;
    /**
     * Set at the start of compile and never cleared. compile therefore does its work at most once,
     * and a recursive call that comes back through an element type in the particle returns at
     * once.
     */
    private boolean compiling = false;

    /**
     * Create a complex type
     *
     * @param config  the configuration
     * @param locator the location of the xs:complexType element; may be null
     */

    public UserComplexType(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        // The local attribute group shares the type's locator, so errors reported on attributes
        // point at the xs:complexType element.
        attributes = new AttributeGroupDecl(config);
        attributes.setLocator(locator);
        // Calling equals on the literal means an absent property gives version 10 rather than a
        // failure. Any value other than "1.1" also gives 10.
        languageVersion = "1.1".equals(config.getConfigurationProperty(Feature.XSD_VERSION)) ? 11 : 10;
    }

    // ------------------------------------------------------------------------------------
    // Properties set when the schema document is read
    // ------------------------------------------------------------------------------------

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Set the prohibited substitutions (the block attribute)
     *
     * @param block a combination of SchemaType.DERIVATION_EXTENSION and DERIVATION_RESTRICTION
     */

    public void setBlock(int block) {
        this.block = block;
    }

    @Override
    public int getBlock() {
        return block;
    }

    /**
     * Say whether the content is mixed
     *
     * @param mixed true for mixed content
     */

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    /**
     * Say whether the type has simple content (xs:simpleContent, or derivation from a simple type)
     *
     * @param simple true for simple content
     */

    public void setSimpleContent(boolean simple) {
        simpleContent = simple;
    }

    /**
     * Set the particle written in the complex type (its own content model, without that
     * inherited by extension)
     *
     * @param particle the particle; null for none
     */

    public void setContentParticle(Particle particle) {
        // Clearing both flags makes the next getEffectiveParticle and getAllCompositor recompute
        // from the new particle.
        contentParticle = particle;
        effectiveParticleComputed = false;
        allCompositorComputed = false;
    }

    /**
     * Get the particle written in the complex type
     *
     * @return the particle, or null
     */

    public Particle getContentParticle() {
        return contentParticle;
    }

    /**
     * Set the reference to the simple type of simple content
     *
     * @param ref the type reference
     */

    public void setSimpleContentTypeReference(TypeReference ref) {
        // A reference to a content type implies simple content, so setting one forces the flag on.
        simpleContentTypeReference = ref;
        simpleContent = true;
    }

    /**
     * Get the reference to the simple type of simple content
     *
     * @return the reference, or null if none has been set
     */

    public TypeReference getSimpleContentTypeReference() {
        return simpleContentTypeReference;
    }

    /**
     * Add an attribute use written in the type
     *
     * @param use the attribute use
     */

    public void addAttributeUse(AttributeUse use) {
        // Attribute uses, group references and the wildcard go into the local group only.
        // Inherited ones are merged later in getCombinedAttributeGroup.
        attributes.addAttributeUse(use);
    }

    /**
     * Add a reference to an attribute group, including the default attribute group of the
     * schema document where it applies
     *
     * @param ref the reference
     */

    public void addAttributeGroupReference(AttributeGroupReference ref) {
        attributes.addAttributeGroupReference(ref);
    }

    /**
     * Set the attribute wildcard written in the type (xs:anyAttribute)
     *
     * @param wildcard the wildcard
     */

    public void setAttributeWildcard(AttributeWildcard wildcard) {
        attributes.setLocalAttributeWildcard(wildcard);
    }

    /**
     * Get the attributes written in the type (not including those inherited from the base type)
     *
     * @return the attribute group holding the local attribute uses, references and wildcard
     */

    public AttributeGroupDecl getLocalAttributes() {
        return attributes;
    }

    /**
     * Set the open content (XSD 1.1), from xs:openContent or the schema's xs:defaultOpenContent
     *
     * @param mode     one of ComplexType.OPEN_CONTENT_NONE, OPEN_CONTENT_INTERLEAVE, OPEN_CONTENT_SUFFIX
     * @param wildcard the wildcard; null for mode none
     */

    public void setOpenContent(int mode, Wildcard wildcard) {
        openContentMode = mode;
        // Mode NONE discards any wildcard given. Interleave and suffix keep it as passed, even if
        // it is null.
        openContentWildcard = mode == ComplexType.OPEN_CONTENT_NONE ? null : wildcard;
    }

    /**
     * Get the open content mode
     *
     * @return one of the ComplexType.OPEN_CONTENT_* constants (3 is suffix)
     */

    public int getOpenContentMode() {
        return openContentMode;
    }

    /**
     * Get the open content wildcard
     *
     * @return the wildcard, or null if there is no open content
     */

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    /**
     * Add an assertion (XSD 1.1 xs:assert)
     *
     * @param assertion the assertion
     */

    public void addAssertion(Assertion assertion) {
        assertions.add(assertion);
    }

    /**
     * Get the assertions of the type, including those inherited from its base types
     *
     * @return the assertions
     */

    public Set<Assertion> getAssertions() {
        // A new set is built on each call by walking up the base chain. For base A with assertion
        // a1 and B derived from A with b1, B gives [a1, b1]: base assertions come first.
        Set<Assertion> all = new LinkedHashSet<Assertion>();
        SchemaType base = getBaseType();
        // The test against this stops a type that names itself as base from recursing without end.
        if (base instanceof UserComplexType && base != this) {
            all.addAll(((UserComplexType) base).getAssertions());
        }
        all.addAll(assertions);
        return all;
    }

    public boolean hasAssertions() {
        // Rebuilds the whole inherited set just to test for emptiness.
        return !getAssertions().isEmpty();
    }

    /**
     * Get the XSD version under which the type was compiled
     *
     * @return 10 or 11
     */

    public int getLanguageVersion() {
        return languageVersion;
    }

    // ------------------------------------------------------------------------------------
    // Content type
    // ------------------------------------------------------------------------------------

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isSimpleContent() {
        return simpleContent;
    }

    public boolean isComplexContent() {
        return !simpleContent;
    }

    public boolean isMixedContent() {
        // Simple content wins over the mixed flag.
        return mixed && !simpleContent;
    }

    public boolean isRestricted() {
        return getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public int getVariety() {
        // Simple content is decided first. Only complex content looks at the particle and the open
        // content.
        if (simpleContent) {
            return VARIETY_SIMPLE;
        }
        // The content counts as empty only if the effective particle is empty and there is no open
        // content wildcard. A type with no particle but with open content is therefore
        // element-only, or mixed if the flag is set.
        if (isEmptyParticle(getEffectiveParticle()) && openContentWildcard == null) {
            // A mixed type with no particle is still VARIETY_MIXED, so atomize gives its string
            // value as untyped atomic rather than an empty sequence.
            return mixed ? VARIETY_MIXED : VARIETY_EMPTY;
        }
        return mixed ? VARIETY_MIXED : VARIETY_ELEMENT_ONLY;
    }

    public boolean isEmptyContent() {
        return getVariety() == VARIETY_EMPTY;
    }

    public boolean isAllContent() {
        // True only when allGroupOf finds an xs:all group forming the whole effective content
        // model, possibly wrapped in single-particle groups.
        return !simpleContent && getAllCompositor() != null;
    }

    public boolean isEmptiable() throws MissingComponentException {
        Particle p = getEffectiveParticle();
        // Simple content counts as emptiable whatever the simple type is, and so does a missing
        // particle. Otherwise the particle decides.
        return simpleContent || p == null || p.isEmptiable();
    }

    private static boolean isEmptyParticle(Particle p) {
        try {
            // A particle is empty when it is null, has maxOccurs 0, or is a model group whose
            // simplified content model has no particles, such as an empty xs:sequence.
            return p == null || p.getMaxOccurs() == 0 ||
                    (p instanceof ModelGroupParticle && ((ModelGroupParticle) p).getGroup().getSimplifiedContentModel().isEmpty());
        } catch (MissingComponentException e) {
            // If a referenced component cannot be found, the particle is treated as non-empty, so
            // later checks still see it.
            return false;
        }
    }

    /**
     * Get the simple type of the content, for a type with simple content
     *
     * @return the simple type, or null if the content is not simple
     */

    public SimpleType getSimpleContentType() {
        // Complex content has no simple content type.
        if (!simpleContent) {
            return null;
        }
        // An explicit reference is tried first. A simple target is used directly. A complex target
        // other than this type gives its own simple content type. Any other result falls through
        // to the base type.
        if (simpleContentTypeReference != null) {
            try {
                SchemaType t = (SchemaType) simpleContentTypeReference.getTarget();
                if (t instanceof SimpleType) {
                    return (SimpleType) t;
                } else if (t instanceof ComplexType && t != this) {
                    return ((ComplexType) t).getSimpleContentType();
                }
            } catch (MissingComponentException e) {
                // A reference that cannot be resolved gives null, not the base type.
                return null;
            }
        }
        SchemaType base = getBaseType();
        // Next the base type is tried: a simple base is the content type itself, and a complex
        // base with simple content passes on its content type.
        if (base instanceof SimpleType) {
            return (SimpleType) base;
        } else if (base instanceof ComplexType && base != this && ((ComplexType) base).isSimpleContent()) {
            try {
                return ((ComplexType) base).getSimpleContentType();
            } catch (MissingComponentException e) {
                return null;
            }
        }
        // When neither the reference nor the base gives a type, the content is treated as
        // xs:anySimpleType.
        return AnySimpleType.getInstance();
    }

    /**
     * Get the effective content particle: for derivation by extension, the content model of the
     * base type followed by the particle of this type (or, under XSD 1.1, the two xs:all groups
     * merged); otherwise the particle of this type
     *
     * @param compiler the schema compiler (not needed once the schema is compiled); may be null
     * @return the effective particle, or null for empty content
     */

    public Particle makeExtendedParticle(SchemaCompiler compiler) {
        // The compiler argument is unused. The result comes from the same cache that the rest of
        // the class uses.
        return getEffectiveParticle();
    }

    /**
     * Synchronized so that concurrent validators compute and publish the cached particle only
     * once.
     */
    private synchronized Particle getEffectiveParticle() {
        if (!effectiveParticleComputed) {
            effectiveParticle = computeEffectiveParticle();
            effectiveParticleComputed = true;
        }
        return effectiveParticle;
    }

    private Particle computeEffectiveParticle() {
        // A locally empty particle, such as an empty sequence, is normalised to null, so the cases
        // below only handle real content.
        Particle own = isEmptyParticle(contentParticle) ? null : contentParticle;
        // Only extension with a base reference inherits content. Restriction, or a type with no
        // base reference, uses just its own particle.
        if (getDerivationMethod() != SchemaType.DERIVATION_EXTENSION || getBaseTypeReference() == null) {
            return own;
        }
        SchemaType base;
        try {
            // The base is read through the reference rather than getBaseType, so an unresolved
            // reference just leaves the local particle.
            base = (SchemaType) getBaseTypeReference().getTarget();
        } catch (MissingComponentException e) {
            return own;
        }
        // Content is not inherited from a built-in base, from this type itself, or from a base
        // with simple content.
        if (!(base instanceof UserComplexType) || base == this || ((UserComplexType) base).isSimpleContent()) {
            return own;
        }
        Particle inherited = ((UserComplexType) base).getEffectiveParticle();
        if (inherited == null) {
            return own;
        }
        // If only one side has content, it is used as it stands, with no wrapping group.
        if (own == null) {
            return inherited;
        }
        // The base's getAllCompositor works on the base's own effective particle, so this recurses
        // up the extension chain.
        ModelGroupParticle baseAll = ((UserComplexType) base).getAllCompositor();
        ModelGroupParticle ownAll = allGroupOf(own);
        // When both sides are xs:all groups their particles are merged into one xs:all group, base
        // particles first. checkExtension rejects this case under XSD 1.0, so in practice it only
        // survives under 1.1.
        if (baseAll != null && ownAll != null) {
            try {
                AllModelGroup merged = new AllModelGroup();
                merged.setConfiguration(getConfiguration());
                merged.setLocator(this);
                for (Particle p : baseAll.getGroup().getParticles()) {
                    merged.addParticle(p);
                }
                for (Particle p : ownAll.getGroup().getParticles()) {
                    merged.addParticle(p);
                }
                ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                mgp.setGroup(merged);
                // The merged group takes the smaller minOccurs of the two. For a base all with
                // minOccurs 1 and a local all with minOccurs 0, the merged particle has minOccurs
                // 0.
                mgp.setMinOccurs(Math.min(baseAll.getMinOccurs(), ownAll.getMinOccurs()));
                return mgp;
            } catch (MissingComponentException e) {
                // If the particles of either group cannot be read, the local particle is used
                // alone.
                return own;
            }
        }
        // In the general case the result is a new sequence of the inherited particle followed by
        // the local one. The locally written contentParticle itself is left unchanged.
        SequenceModelGroup sequence = new SequenceModelGroup();
        sequence.setConfiguration(getConfiguration());
        sequence.setLocator(this);
        sequence.addParticle(inherited);
        sequence.addParticle(own);
        ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
        mgp.setGroup(sequence);
        return mgp;
    }

    /**
     * Get the particle of the xs:all group that forms the content model, if it is one
     *
     * @return a particle whose group is the AllModelGroup, or null if the content model is not an xs:all group
     */

    public synchronized ModelGroupParticle getAllCompositor() {
        if (!allCompositorComputed) {
            // Based on the effective particle, so under extension it can find an xs:all group
            // merged from base and derived types.
            allCompositor = allGroupOf(getEffectiveParticle());
            allCompositorComputed = true;
        }
        return allCompositor;
    }

    private ModelGroupParticle allGroupOf(Particle p) {
        try {
            // min tracks the smallest minOccurs on the path down to the xs:all group. It starts at
            // 1 because no particle has been passed yet.
            int min = 1;
            // Only a chain of model group particles with maxOccurs 1 is followed. Any repeating
            // wrapper, or an element or wildcard particle, ends the search with null.
            while (p instanceof ModelGroupParticle && p.getMaxOccurs() == 1) {
                min = Math.min(min, p.getMinOccurs());
                ModelGroup group = ((ModelGroupParticle) p).getGroup();
                // References to named model groups are unwrapped until a concrete group is
                // reached.
                while (group instanceof ModelGroupDefinition && ((ModelGroupDefinition) group).getModelGroup() != null) {
                    group = ((ModelGroupDefinition) group).getModelGroup();
                }
                if (group instanceof AllModelGroup) {
                    // The original particle is returned only when it has the smallest minOccurs
                    // and holds the xs:all group directly. Otherwise a new particle is made with
                    // the inner group and the smallest minOccurs.
                    if (p.getMinOccurs() == min && ((ModelGroupParticle) p).getGroup() == group) {
                        return (ModelGroupParticle) p;
                    }
                    ModelGroupParticle copy = new ModelGroupParticle(getConfiguration(), this);
                    copy.setGroup(group);
                    // For a sequence with minOccurs 0 that holds only an xs:all group with
                    // minOccurs 1, the copy has minOccurs 0, so the whole content stays optional.
                    copy.setMinOccurs(min);
                    return copy;
                }
                List<Particle> content = group.getSimplifiedContentModel();
                // A group with more or fewer than one particle in its simplified content cannot be
                // a wrapper around an xs:all group.
                if (content.size() != 1) {
                    return null;
                }
                p = content.get(0);
            }
            return null;
        } catch (MissingComponentException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------
    // Child elements
    // ------------------------------------------------------------------------------------

    public SchemaType getElementParticleType(int elementName, boolean considerExtensions) throws MissingComponentException {
        // Lookup order: the effective content model, then open content, then (if asked) the types
        // that extend this one. The first non-null type wins.
        Particle p = getEffectiveParticle();
        SchemaType t = p == null ? null : p.getElementParticleType(elementName);
        // Open content is consulted only when the content model has no particle for this name and
        // the open content wildcard matches it.
        if (t == null && openContentWildcard != null &&
                openContentWildcard.matches(elementName, true, getConfiguration(), this)) {
            t = wildcardElementType(openContentWildcard, elementName);
        }
        if (t == null && considerExtensions) {
            // Each extension type is asked with considerExtensions true, so the search reaches
            // extensions of extensions.
            for (UserComplexType ext : getExtensionTypes()) {
                t = ext.getElementParticleType(elementName, true);
                if (t != null) {
                    break;
                }
            }
        }
        return t;
    }

    private SchemaType wildcardElementType(Wildcard w, int elementName) throws MissingComponentException {
        // Under lax or strict processing a global element declaration gives the type. Under skip,
        // or if there is no declaration, the child is typed as xs:anyType.
        if (!w.getProcessContents().equals("skip")) {
            ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(elementName);
            if (decl != null) {
                return decl.getType();
            }
        }
        return AnyType.getInstance();
    }

    public int getElementParticleCardinality(int elementName, boolean considerExtensions) throws MissingComponentException {
        Particle p = getEffectiveParticle();
        // With no content model the name is allowed zero times unless open content matches below.
        int card = p == null ? StaticProperty.ALLOWS_ZERO : p.getElementParticleCardinality(elementName);
        // A matching open content wildcard overrides the particle's answer, since open content may
        // add any number of such elements.
        if (openContentWildcard != null && openContentWildcard.matches(elementName, true, getConfiguration(), this)) {
            card = StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
        if (considerExtensions) {
            for (UserComplexType ext : getExtensionTypes()) {
                // The result widens to cover every extension. If the content model requires
                // exactly one and an extension allows none, the union also allows zero.
                card = net.sf.saxon.value.Cardinality.union(card, ext.getElementParticleCardinality(elementName, true));
            }
        }
        return card;
    }

    public int getElementParticleCardinality(StructuredQName elementName, boolean considerExtensions) throws SchemaException {
        // Allocating a fingerprint adds the name to the name pool if it is not there, so unknown
        // names still get a fingerprint to look up.
        int fp = getConfiguration().getNamePool().allocateFingerprint(elementName.getURI(), elementName.getLocalPart());
        return getElementParticleCardinality(fp, considerExtensions);
    }

    /**
     * Get the type of a child element determined by its name alone, for use when the position of
     * the child in the content model is not known (after a validation error)
     *
     * @param elementName the name of the child element
     * @return the type, or null if the name does not determine it
     */

    public SchemaType getContextDeterminedTypeForElement(StructuredQName elementName) {
        try {
            // Extensions are not consulted here, so only the declared content model and open
            // content decide.
            return getElementParticleType(
                    getConfiguration().getNamePool().allocateFingerprint(elementName.getURI(), elementName.getLocalPart()), false);
        } catch (MissingComponentException e) {
            return null;
        }
    }

    /**
     * Ask whether an element name appears in an element particle of the content model (used for
     * ##definedSibling)
     *
     * @param name the element name
     * @return true if an element particle of the content model has this name
     */

    public boolean hasElementParticle(StructuredQName name) {
        IntHashSet set = new IntHashSet();
        try {
            // Wildcards are ignored so that only names of element particles count. A
            // SchemaException gives false.
            gatherAllPermittedChildren(set, true);
        } catch (SchemaException e) {
            return false;
        }
        return set.contains(getConfiguration().getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart()));
    }

    public void gatherAllPermittedChildren(IntHashSet children, boolean ignoreWildcards) throws SchemaException {
        Particle p = getEffectiveParticle();
        if (p != null) {
            p.gatherAllPermittedElements(children, ignoreWildcards);
        }
        // -1 stands in the set for "a wildcard admits further elements". It is added only when
        // wildcards are not ignored. The descendant walks below skip it as a name.
        if (openContentWildcard != null && !ignoreWildcards) {
            children.add(-1);
        }
    }

    public void gatherAllPermittedDescendants(IntHashSet descendants) throws SchemaException {
        // The visited set stops the walk from looping on recursive types such as an element that
        // contains itself.
        Set<SchemaType> visited = new HashSet<SchemaType>();
        gatherDescendants(this, descendants, visited);
    }

    private static void gatherDescendants(UserComplexType type, IntHashSet result, Set<SchemaType> visited) throws SchemaException {
        // Types are visited at most once, so each complex type's children are gathered only once
        // per walk.
        if (!visited.add(type)) {
            return;
        }
        IntHashSet children = new IntHashSet();
        type.gatherAllPermittedChildren(children, false);
        IntIterator it = children.iterator();
        while (it.hasNext()) {
            int fp = it.next();
            result.add(fp);
            // Only real names are looked up. The -1 wildcard marker has already been added to the
            // result.
            if (fp != -1) {
                SchemaType t = type.getElementParticleType(fp, true);
                if (t instanceof UserComplexType) {
                    gatherDescendants((UserComplexType) t, result, visited);
                } else if (t instanceof AnyType) {
                    result.add(-1);
                }
            }
        }
    }

    public SchemaType getDescendantElementType(int fingerprint) throws SchemaException {
        // Every distinct type declared for the name anywhere below this type is collected.
        Set<SchemaType> found = new HashSet<SchemaType>();
        collectDescendantTypes(this, fingerprint, found, new HashSet<SchemaType>());
        if (found.isEmpty()) {
            return null;
        }
        // One type gives that type. Two or more, such as a name declared as T1 under one parent
        // and T2 under another, give xs:anyType.
        return found.size() == 1 ? found.iterator().next() : AnyType.getInstance();
    }

    private static void collectDescendantTypes(UserComplexType type, int fingerprint, Set<SchemaType> found,
                                               Set<SchemaType> visited) throws SchemaException {
        if (!visited.add(type)) {
            return;
        }
        IntHashSet children = new IntHashSet();
        type.gatherAllPermittedChildren(children, false);
        IntIterator it = children.iterator();
        while (it.hasNext()) {
            int fp = it.next();
            if (fp == -1) {
                continue;
            }
            SchemaType t = type.getElementParticleType(fp, true);
            // A type is recorded only for a matching name, but the walk still goes into every
            // complex child, since the name may occur deeper.
            if (fp == fingerprint && t != null) {
                found.add(t);
            }
            if (t instanceof UserComplexType) {
                collectDescendantTypes((UserComplexType) t, fingerprint, found, visited);
            }
        }
    }

    public int getDescendantElementCardinality(int fingerprint) throws SchemaException {
        // The answer is coarse: zero if no descendant with that name is possible, otherwise zero
        // or more. Whether the name is required is not worked out.
        return getDescendantElementType(fingerprint) == null ? StaticProperty.ALLOWS_ZERO : StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public boolean containsElementWildcard() throws MissingComponentException {
        Particle p = getEffectiveParticle();
        // Open content counts as an element wildcard even when the particle has none.
        return openContentWildcard != null || (p != null && p.containsElementWildcard());
    }

    // ------------------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------------------

    /**
     * Get the attribute uses and the attribute wildcard of the type, including those inherited
     * from the base type
     *
     * @return an attribute group holding the combined attribute uses and the complete wildcard
     * @throws MissingComponentException if a referenced component is missing
     */

    public synchronized AttributeGroupDecl getCombinedAttributeGroup() throws MissingComponentException {
        if (combinedAttributes == null) {
            // The map is keyed by attribute fingerprint, so a later use for the same name replaces
            // an earlier one. Insertion order is kept for export.
            Map<Integer, AttributeUse> uses = new LinkedHashMap<Integer, AttributeUse>();
            AttributeWildcard wildcard = null;
            SchemaType base = getBaseType();
            // Base attributes are inherited under both extension and restriction. Under
            // restriction, a base use that is not restated stays as the base's own object, and
            // checkAttributes relies on that.
            if (base instanceof UserComplexType && base != this) {
                AttributeGroupDecl baseGroup = ((UserComplexType) base).getCombinedAttributeGroup();
                for (AttributeUse use : baseGroup.getDeclaredAttributes().valueSet()) {
                    uses.put(use.getTargetFingerprint(), use);
                }
                // Only the base wildcard is taken here. Whether it is inherited depends on the
                // derivation method below.
                wildcard = baseGroup.getAttributeWildcard(null);
            }
            for (AttributeUse use : attributes.getLocalAttributeUses()) {
                // A prohibited local use removes the inherited use of that name. For a base with
                // attributes a and b and a local prohibited b, the result holds only a.
                if (use.isProhibited()) {
                    uses.remove(use.getTargetFingerprint());
                } else {
                    uses.put(use.getTargetFingerprint(), use);
                }
            }
            Map<Integer, AttributeUse> fromGroups = new LinkedHashMap<Integer, AttributeUse>();
            // The local group is put in the visited list first, so an attribute group that leads
            // back to this type's attributes is not gathered again.
            List<AttributeGroupDecl> visited = new ArrayList<AttributeGroupDecl>();
            visited.add(attributes);
            for (AttributeGroupReference ref : attributes.getAttributeGroupReferences()) {
                ref.getTarget().gatherAttributeUses(fromGroups, visited);
            }
            // Uses from referenced groups are added last and replace local or inherited uses with
            // the same name.
            uses.putAll(fromGroups);
            AttributeWildcard complete = attributes.getAttributeWildcard(null);
            // Under extension the complete wildcard is the union of the local and base wildcards,
            // or the base wildcard alone if there is no local one. Under restriction only the
            // local wildcard applies.
            if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION && wildcard != null) {
                if (complete != null) {
                    complete = new AttributeWildcard(Wildcard.makeUnion(complete.getWildcard(), wildcard.getWildcard(),
                            getConfiguration().getNamePool()));
                } else {
                    complete = wildcard;
                }
            }
            AttributeGroupDecl combined = new AttributeGroupDecl(getConfiguration());
            combined.setLocator(this);
            combined.setCombinedContents(uses.values(), complete);
            combinedAttributes = combined;
        }
        return combinedAttributes;
    }

    public SimpleType getAttributeUseType(StructuredQName attributeName) throws SchemaException {
        int fp = getConfiguration().getNamePool().allocateFingerprint(attributeName.getURI(), attributeName.getLocalPart());
        AttributeGroupDecl group = getCombinedAttributeGroup();
        AttributeUse use = group.getDeclaredAttributes().get(fp);
        // A declared use gives its declaration's type before any wildcard is considered.
        if (use != null) {
            return use.getAttributeDeclaration().getType();
        }
        AttributeWildcard w = group.getAttributeWildcard(null);
        if (w != null && w.getWildcard().matches(attributeName, false, getConfiguration(), this)) {
            // A name admitted only by the wildcard is typed from its global declaration unless
            // processContents is skip. If it is skip, or there is no declaration, the value is
            // untyped atomic.
            if (!w.getWildcard().getProcessContents().equals("skip")) {
                AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(attributeName);
                if (decl != null) {
                    return decl.getType();
                }
            }
            return BuiltInAtomicType.UNTYPED_ATOMIC;
        }
        // Null means the attribute is not allowed on this type.
        return null;
    }

    public int getAttributeUseCardinality(StructuredQName attributeName) throws SchemaException {
        int fp = getConfiguration().getNamePool().allocateFingerprint(attributeName.getURI(), attributeName.getLocalPart());
        AttributeGroupDecl group = getCombinedAttributeGroup();
        AttributeUse use = group.getDeclaredAttributes().get(fp);
        if (use != null) {
            // The cardinality of a declared use reflects whether it is required or optional.
            return use.getCardinality();
        }
        AttributeWildcard w = group.getAttributeWildcard(null);
        if (w != null && w.getWildcard().matches(attributeName, false, getConfiguration(), this)) {
            // A wildcard admits an attribute at most once, since attribute names cannot repeat on
            // an element.
            return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }
        return StaticProperty.ALLOWS_ZERO;
    }

    public boolean allowsAttributes() throws MissingComponentException {
        AttributeGroupDecl group = getCombinedAttributeGroup();
        return group.getDeclaredAttributes().size() > 0 || group.getAttributeWildcard(null) != null;
    }

    // ------------------------------------------------------------------------------------
    // SchemaType methods
    // ------------------------------------------------------------------------------------

    public void analyzeContentExpression(Expression expression, int kind) throws XPathException {
        // Only a simple content type can say anything about the content. For complex content the
        // expression is left alone.
        if (simpleContent) {
            SimpleType st = getSimpleContentType();
            if (st != null) {
                st.analyzeContentExpression(expression, kind);
            }
        }
    }

    /**
     * Get the typed value of an element of this type (XSD Part 1 and XDM 3.1 section 3.3.1.2):
     * for simple content, the value in the simple type; for mixed content, the string value as
     * untyped atomic; for empty content, the empty sequence; element-only content has no typed value
     *
     * @param node the element
     * @return the typed value
     * @throws XPathException for element-only content, or if the content is not valid
     */

    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        // getVariety picks the rule. VARIETY_MIXED reaches the default branch and gives the string
        // value as untyped atomic.
        switch (getVariety()) {
            case VARIETY_SIMPLE: {
                SimpleType st = getSimpleContentType();
                // The resolver from the element's in-scope namespaces lets simple types such as
                // xs:QName turn prefixes in the content into namespace URIs.
                return st.getTypedValue(node.getStringValueCS(), new InscopeNamespaceResolver(node),
                        getConfiguration().getConversionRules());
            }
            case VARIETY_EMPTY:
                return EmptyAtomicSequence.getInstance();
            case VARIETY_ELEMENT_ONLY:
                // FOTY0012 is the error code for atomizing a node that has no typed value.
                throw new XPathException("The typed value of an element of type " + getDescription() +
                        ", which has element-only content, is undefined", "FOTY0012");
            default:
                return new UntypedAtomicValue(node.getStringValueCS());
        }
    }

    public boolean isIdType() throws MissingComponentException {
        SimpleType st = getSimpleContentType();
        // With complex content getSimpleContentType gives null, so the type is neither ID nor
        // IDREF.
        return st != null && st.isIdType();
    }

    public boolean isIdRefType() throws MissingComponentException {
        SimpleType st = getSimpleContentType();
        return st != null && st.isIdRefType();
    }

    /**
     * Check that one type is validly derived from another, allowing for blocked derivation
     * methods (XSD Part 1 section 3.4.6.5, cos-ct-derived-ok)
     *
     * @param derived the type being tested
     * @param base    the type from which it must be derived
     * @param block   the derivation methods that are not allowed
     * @throws SchemaException if the derivation is not valid
     */

    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block) throws SchemaException {
        if (derived == base || derived.isSameType(base)) {
            return;
        }
        // Every type derives from xs:anyType. So when neither restriction nor extension is blocked
        // there is nothing to walk.
        if (base == AnyType.getInstance() && (block & SchemaType.DERIVATION_RESTRICTION) == 0 &&
                (block & SchemaType.DERIVATION_EXTENSION) == 0) {
            return;
        }
        SchemaType t = derived;
        // The walk goes up from the derived type. At each step the base is matched before that
        // step's own derivation method is tested against the block set.
        while (t != null) {
            if (t == base || t.isSameType(base)) {
                return;
            }
            // If C restricts B and B extends A, then checking C against A with extension blocked
            // passes C (restriction), then fails at B because B's step is an extension.
            if ((t.getDerivationMethod() & block) != 0) {
                throw new SchemaException("Type " + derived.getDescription() + " is derived from " +
                        base.getDescription() + " by a method that is blocked (cos-ct-derived-ok)");
            }
            SchemaType next = t.getBaseType();
            // A type that is its own base ends the chain, so the loop stops there instead of
            // cycling.
            if (next == t) {
                break;
            }
            t = next;
        }
        throw new SchemaException("Type " + derived.getDescription() + " is not derived from " +
                base.getDescription() + " (cos-ct-derived-ok)");
    }

    /**
     * Check that an element declaration in a restricted content model is a valid restriction of
     * the corresponding declaration in the base content model (XSD 1.0 rcase-NameAndTypeOK; XSD 1.1
     * derivation-ok-restriction clause 5 for element terms)
     *
     * @param base     the declaration in the base type
     * @param derived  the declaration in the derived type
     * @param compiler the schema compiler
     * @return null if the restriction is valid, or a message explaining why not
     * @throws MissingComponentException if a type is missing
     */

    public static String elementParticleMatches(ElementDecl base, ElementDecl derived, SchemaCompiler compiler)
            throws MissingComponentException {
        // Each check returns the first reason it finds as a message, so the caller can report it.
        // Null means the declarations match.
        if (base.getFingerprint() != derived.getFingerprint()) {
            return "The element names " + Err.wrap(base.getDisplayName()) + " and " +
                    Err.wrap(derived.getDisplayName()) + " differ";
        }
        if (derived.isNillable() && !base.isNillable()) {
            return "Element " + Err.wrap(derived.getDisplayName()) +
                    " is nillable in the derived type but not in the base type";
        }
        AtomicSequence baseFixed = base.getFixedValue();
        if (baseFixed != null) {
            AtomicSequence subFixed = derived.getFixedValue();
            // Fixed values are compared through their schema comparable forms, so equal values
            // written in different lexical forms still match.
            if (subFixed == null || !subFixed.getSchemaComparable().equals(baseFixed.getSchemaComparable())) {
                return "Element " + Err.wrap(derived.getDisplayName()) +
                        " must have the same fixed value in the derived type as in the base type";
            }
        }
        // Every substitution blocked in the base must also be blocked in the derived declaration.
        // A base block of 3 and a derived block of 1 give 3 & ~1 = 2, which is an error.
        if ((base.getBlock() & ~derived.getBlock()) != 0) {
            return "The disallowed substitutions of element " + Err.wrap(derived.getDisplayName()) +
                    " in the derived type must include those in the base type";
        }
        if (!base.hasSameTypeTable(derived)) {
            return "Element " + Err.wrap(derived.getDisplayName()) +
                    " must have the same type table in the derived type as in the base type";
        }
        SchemaType baseType = base.getType();
        SchemaType subType = derived.getType();
        SchemaType t = subType;
        // The derived element's type must reach the base element's type through the base chain.
        // Complex types on the way must each be derived by restriction. Simple types are let
        // through whatever their method.
        while (t != null && !t.isSameType(baseType)) {
            if (t.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION && !(t instanceof SimpleType)) {
                return "The type of element " + Err.wrap(derived.getDisplayName()) +
                        " in the derived type is not derived by restriction from its type in the base type";
            }
            SchemaType next = t.getBaseType();
            // A type that is its own base ends the chain. Setting t to null marks that the base
            // type was never reached.
            if (next == t) {
                t = null;
                break;
            }
            t = next;
        }
        // Reaching the end is still accepted when the base element's type is xs:anyType or
        // xs:anySimpleType.
        if (t == null && baseType != AnyType.getInstance() && baseType != AnySimpleType.getInstance()) {
            return "The type of element " + Err.wrap(derived.getDisplayName()) +
                    " in the derived type is not derived from its type in the base type";
        }
        return null;
    }

    // ------------------------------------------------------------------------------------
    // Schema compilation
    // ------------------------------------------------------------------------------------

    /**
     * Check for circular derivation (ct-props-correct.3)
     *
     * @param stack    the types currently being examined
     * @param compiler the schema compiler
     * @throws SchemaException if the type is derived from itself
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        // The stack holds the types on the current base chain. Finding this type on it means the
        // chain has looped back, and the attribute check below is skipped for this type.
        if (stack.contains(this)) {
            compiler.error("Type " + getDescription() + " is derived, directly or indirectly, from itself (ct-props-correct.3)", this);
            return;
        }
        TypeReference ref = getBaseTypeReference();
        if (ref != null) {
            // The base reference is resolved here if it can be, so the cycle check can run before
            // fixup has happened.
            ref.tryToResolve(compiler);
            if (ref.isResolved()) {
                SchemaType base = (SchemaType) ref.getTarget();
                if (base instanceof UserSchemaComponent) {
                    // This type is pushed before the base is visited and popped afterwards, so the
                    // stack always matches the path from the starting type.
                    stack.push(this);
                    ((UserSchemaComponent) base).lookForCycles(stack, compiler);
                    stack.pop();
                }
            }
        }
        // Attribute group cycles are checked with a fresh stack, separately from the type
        // derivation chain.
        attributes.lookForCycles(new Stack(), compiler);
    }

    /**
     * Resolve the references of the type: its base type, simple content type, attributes and
     * content model
     *
     * @param compiler the schema compiler
     * @return true if all references were resolved
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A repeated call returns the earlier outcome. A call made while fixup is still running
        // (status VALIDATING) returns true, which breaks cycles between types that refer to each
        // other.
        if (getFixupStatus() != ValidationStatus.UNVALIDATED) {
            return getFixupStatus() != ValidationStatus.INVALID;
        }
        setFixupStatus(ValidationStatus.VALIDATING);
        // From here on the compiler's XSD version replaces the one read from the configuration.
        languageVersion = compiler.getLanguageVersion();
        boolean ok = true;
        TypeReference ref = getBaseTypeReference();
        if (ref != null) {
            SchemaType base = (SchemaType) PreparedSchema.validateReference(ref, compiler, true);
            if (base == null) {
                ok = false;
            } else if (base instanceof UserSchemaComponent) {
                // The base is fixed up first, so its resolved base and particle are ready before
                // this type derives anything from them.
                ok = ((UserSchemaComponent) base).fixup(compiler);
            }
            // Under extension the type registers itself with its base. This happens even when the
            // base fails fixup, as long as the base is a user-defined type.
            if (base instanceof UserDefinedType && getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) {
                ((UserDefinedType) base).registerExtensionType(this);
            }
        }
        if (simpleContentTypeReference != null) {
            SchemaType st = (SchemaType) PreparedSchema.validateReference(simpleContentTypeReference, compiler, false);
            if (st == null) {
                ok = false;
            } else if (st instanceof UserSchemaComponent && st != this) {
                ok &= ((UserSchemaComponent) st).fixup(compiler);
            }
        }
        // Attributes and the particle are fixed up even after an earlier failure, so all
        // unresolved references are reported in one pass.
        ok &= attributes.fixup(compiler);
        if (contentParticle != null) {
            ok &= contentParticle.fixup(compiler);
        }
        // The particle caches may have been filled before the base reference was resolved, so they
        // are cleared to be computed again from the resolved base.
        effectiveParticleComputed = false;
        allCompositorComputed = false;
        setFixupStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    /**
     * Validate the type against the constraints of XSD Part 1 section 3.4.6: the derivation
     * (cos-ct-extends, derivation-ok-restriction), the attribute uses (ct-props-correct), and the
     * content model (cos-all-limited, cos-element-consistent, cos-nonambig)
     *
     * @param compiler the schema compiler
     * @return true if the type is valid
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A non-null result means validation already finished or is under way, and that result is
        // returned as it stands.
        Boolean done = beginValidation(compiler, true);
        if (done != null) {
            return done;
        }
        boolean ok = true;
        SchemaType base = getBaseType();
        if (base instanceof UserSchemaComponent && base != this) {
            // The base is validated first. The derivation checks below rely on the base's own
            // content and attributes being valid.
            ok = ((UserSchemaComponent) base).validate(compiler);
        }
        if (ok && contentParticle != null) {
            // Occurrence limits are checked before the particle itself. The && skips particle
            // validation if the limits are wrong.
            ok = contentParticle.checkOccurrenceLimits(compiler) && contentParticle.validate(compiler);
        }
        // Attributes are validated even after a failure above, so their errors are reported too.
        ok &= attributes.validate(compiler);
        if (ok) {
            // Any method other than extension is checked as a restriction.
            if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) {
                ok = checkExtension(base, compiler);
            } else {
                ok = checkRestriction(base, compiler);
            }
        }
        if (ok) {
            ok = checkAttributes(compiler);
        }
        if (ok && !simpleContent) {
            Particle p = getEffectiveParticle();
            ModelGroupParticle all = getAllCompositor();
            // The content model holds an xs:all group somewhere, but allGroupOf did not find it as
            // the whole model. A sequence holding an element followed by an xs:all group is one
            // example, and it is rejected.
            if (p instanceof ModelGroupParticle && all == null && ((ModelGroupParticle) p).getGroup().containsAll(true)) {
                compiler.error("In the content model of " + getDescription() +
                        ", an xs:all group must be the whole content model, with maxOccurs=1 (cos-all-limited)", this);
                ok = false;
            } else if (p instanceof ModelGroupParticle) {
                try {
                    ModelGroup group = all != null ? all.getGroup() : ((ModelGroupParticle) p).getGroup();
                    // A fresh map is given to the element consistency check, so names are compared
                    // only within this content model.
                    ok = group.checkElements(new IntHashMap<ElementDecl>(), compiler);
                } catch (MissingComponentException e) {
                    compiler.error(e.getMessage(), this);
                    ok = false;
                }
            }
        }
        if (ok && openContentWildcard != null) {
            ok = openContentWildcard.validate(compiler);
        }
        setValidationStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    private boolean checkExtension(SchemaType base, SchemaCompiler compiler) throws SchemaException {
        // A final attribute on the base that includes extension stops any extension.
        if (!base.allowsDerivation(SchemaType.DERIVATION_EXTENSION)) {
            compiler.error("Type " + getDescription() + " cannot extend " + base.getDescription() +
                    ", whose final attribute prohibits extension (cos-ct-extends.1.1)", this);
            return false;
        }
        // Extending a simple type is allowed only by a type with simple content.
        if (base instanceof SimpleType) {
            if (!simpleContent) {
                compiler.error("A complex type with complex content cannot extend the simple type " +
                        base.getDescription() + " (src-ct.1)", this);
                return false;
            }
            return true;
        }
        // A built-in complex base such as xs:anyType needs no further checks here.
        if (!(base instanceof UserComplexType)) {
            return true;
        }
        UserComplexType b = (UserComplexType) base;
        if (b.isSimpleContent() != simpleContent) {
            // Content kinds may differ only when the base has complex content that is empty. A
            // base with simple content, or non-empty complex content, must match this type's kind.
            if (b.isSimpleContent() || !b.isEmptyContent()) {
                compiler.error("Type " + getDescription() + " cannot extend " + base.getDescription() +
                        ": a type with " + (simpleContent ? "simple" : "complex") +
                        " content cannot extend a type with " + (b.isSimpleContent() ? "simple" : "complex") +
                        " content (cos-ct-extends.1.4)", this);
                return false;
            }
        }
        // The mixed flags must agree only when both the local particle and the base content are
        // non-empty. Extending an empty base can switch to or from mixed.
        if (!simpleContent && !isEmptyParticle(contentParticle) && !isEmptyParticle(b.getEffectiveParticle()) &&
                b.isMixedContent() != mixed) {
            compiler.error("Type " + getDescription() + " extends " + base.getDescription() +
                    ", so both must have mixed content or both element-only content (cos-ct-extends.1.4.3.2.2.1)", this);
            return false;
        }
        // Adding content to an xs:all base is always an error under XSD 1.0. Under 1.1 it is
        // allowed only if the added content is itself an xs:all group, which
        // computeEffectiveParticle then merges.
        if (!simpleContent && b.getAllCompositor() != null && !isEmptyParticle(contentParticle) &&
                (languageVersion == 10 || allGroupOf(contentParticle) == null)) {
            compiler.error("Type " + getDescription() + " cannot add content to " + base.getDescription() +
                    ", whose content model is an xs:all group (cos-all-limited)", this);
            return false;
        }
        // The open content check is skipped when this type sets mode NONE. Otherwise this type's
        // wildcard must admit every element the base's open content admits.
        if (b.getOpenContentWildcard() != null && openContentMode != ComplexType.OPEN_CONTENT_NONE) {
            if (openContentWildcard == null ||
                    !b.getOpenContentWildcard().isSubset(openContentWildcard, compiler.getNamePool())) {
                compiler.error("The open content wildcard of " + getDescription() +
                        " must allow every element that the open content of its base type allows (cos-ct-extends.1.4.3.2.2.3)", this);
                return false;
            }
        }
        return true;
    }

    private boolean checkRestriction(SchemaType base, SchemaCompiler compiler) throws SchemaException {
        // A final attribute on the base that includes restriction stops any restriction.
        if (!base.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
            compiler.error("Type " + getDescription() + " cannot restrict " + base.getDescription() +
                    ", whose final attribute prohibits restriction (derivation-ok-restriction.1)", this);
            return false;
        }
        // Any content can restrict xs:anyType, so no further checks are made against it.
        if (base == AnyType.getInstance()) {
            return true;
        }
        if (base instanceof SimpleType) {
            compiler.error("A complex type cannot be derived by restriction from the simple type " +
                    base.getDescription() + " (src-ct.1)", this);
            return false;
        }
        if (!(base instanceof UserComplexType)) {
            return true;
        }
        UserComplexType b = (UserComplexType) base;
        if (simpleContent) {
            if (b.isSimpleContent()) {
                SimpleType st = getSimpleContentType();
                SimpleType bst = b.getSimpleContentType();
                // The content types must be the same, or this type's content type must derive from
                // the base's. Flags 0 mean no derivation method is blocked in that check.
                if (st != null && bst != null && st != bst && !st.isSameType(bst)) {
                    try {
                        st.checkTypeDerivationIsOK(bst, 0);
                    } catch (SchemaException e) {
                        compiler.error("The simple content type of " + getDescription() +
                                " is not derived from that of its base type (derivation-ok-restriction.5.1.1)", this);
                        return false;
                    }
                }
                return true;
            }
            // Simple content may also restrict a mixed base, provided the base's content can be
            // empty.
            if (b.isMixedContent() && b.isEmptiable()) {
                return true;
            }
            compiler.error("Type " + getDescription() + " has simple content, so its base type " +
                    base.getDescription() + " must have simple content, or mixed content that is emptiable (derivation-ok-restriction.5.1)", this);
            return false;
        }
        if (b.isSimpleContent()) {
            // Complex content may restrict a base with simple content only if it is empty.
            if (isEmptyContent()) {
                return true;
            }
            compiler.error("Type " + getDescription() + " has complex content, so it cannot restrict " +
                    base.getDescription() + ", which has simple content (derivation-ok-restriction.5)", this);
            return false;
        }
        if (mixed && !b.isMixedContent()) {
            compiler.error("Type " + getDescription() + " has mixed content, so its base type " +
                    base.getDescription() + " must have mixed content (derivation-ok-restriction.5.4.1.1)", this);
            return false;
        }
        // For a restriction the effective particle is just the local one. If it is empty, the base
        // content must be able to be empty too.
        if (isEmptyParticle(getEffectiveParticle())) {
            if (!b.isEmptiable()) {
                compiler.error("Type " + getDescription() + " has empty content, so its base type " +
                        base.getDescription() + " must be emptiable (derivation-ok-restriction.5.2)", this);
                return false;
            }
            return true;
        }
        String reason;
        try {
            if (b.getAllCompositor() != null) {
                // An xs:all base is compared group against group instead of machine against
                // machine. The base is compiled first so its group is elaborated for allSubsumes.
                b.compile(compiler);
                reason = AllModelGroup.allSubsumes(b, this, compiler);
            } else {
                FiniteStateMachine baseMachine = b.getFiniteStateMachine(compiler);
                FiniteStateMachine ownMachine = getFiniteStateMachine(compiler);
                // If either machine could not be built, the restriction fails without a further
                // message from this method.
                if (baseMachine == null || ownMachine == null) {
                    return false;
                }
                reason = FiniteStateMachine.checkRestriction(baseMachine, ownMachine, compiler);
            }
        } catch (MissingComponentException e) {
            // A missing component becomes the reason, so it is reported in the same restriction
            // error.
            reason = e.getMessage();
        }
        if (reason != null) {
            compiler.error("The content model of " + getDescription() +
                    " is not a valid restriction of the content model of " + base.getDescription() +
                    " (derivation-ok-restriction.5.4.2). " + reason, this);
            return false;
        }
        return true;
    }

    private boolean checkAttributes(SchemaCompiler compiler) throws SchemaException {
        AttributeGroupDecl combined = getCombinedAttributeGroup();
        // A name declared both locally and in a referenced attribute group is an error. This test
        // looks only at local uses against group contents.
        for (AttributeGroupReference ref : attributes.getAttributeGroupReferences()) {
            for (AttributeUse use : ref.getTarget().getDeclaredAttributes().valueSet()) {
                for (AttributeUse local : attributes.getLocalAttributeUses()) {
                    if (local.getTargetFingerprint() == use.getTargetFingerprint()) {
                        compiler.error("Attribute " + Err.wrap(use.getDisplayName(), Err.ATTRIBUTE) +
                                " is declared more than once in type " + getDescription() + " (ct-props-correct.4)", this);
                        return false;
                    }
                }
            }
        }
        // The ID attribute check runs on the combined group, so ID attributes inherited from the
        // base count too.
        if (!combined.checkIdAttributes(compiler, "ct-props-correct.5")) {
            return false;
        }
        SchemaType base = getBaseType();
        // The rest applies only to restriction from a user-defined complex type.
        if (getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION || !(base instanceof UserComplexType)) {
            return true;
        }
        AttributeGroupDecl baseGroup = ((UserComplexType) base).getCombinedAttributeGroup();
        IntHashMap<AttributeUse> baseUses = baseGroup.getDeclaredAttributes();
        AttributeWildcard baseWildcard = baseGroup.getAttributeWildcard(compiler);
        for (AttributeUse use : combined.getDeclaredAttributes().valueSet()) {
            AttributeUse baseUse = baseUses.get(use.getTargetFingerprint());
            // An attribute the base does not declare must be admitted by the base's attribute
            // wildcard.
            if (baseUse == null) {
                if (baseWildcard == null || !baseWildcard.getWildcard().matches(use.getTargetComponentName(), false, getConfiguration(), null)) {
                    compiler.error("Attribute " + Err.wrap(use.getDisplayName(), Err.ATTRIBUTE) + " of " + getDescription() +
                            " is not allowed by its base type " + base.getDescription() + " (derivation-ok-restriction.2.2)", this);
                    return false;
                }
                continue;
            }
            // A use that is the base's own object was inherited unchanged by
            // getCombinedAttributeGroup, so there is nothing to compare.
            if (baseUse == use) {
                continue;
            }
            if (baseUse.isRequired() && !use.isRequired()) {
                compiler.error("Attribute " + Err.wrap(use.getDisplayName(), Err.ATTRIBUTE) +
                        " is required in the base type, so it must be required in " + getDescription() +
                        " (derivation-ok-restriction.3)", this);
                return false;
            }
            SimpleType t = use.getAttributeDeclaration().getType();
            SimpleType bt = baseUse.getAttributeDeclaration().getType();
            if (t != bt && !t.isSameType(bt)) {
                try {
                    // Flags 0 mean no derivation method is blocked when checking the attribute
                    // type against the base's.
                    t.checkTypeDerivationIsOK(bt, 0);
                } catch (SchemaException e) {
                    compiler.error("The type of attribute " + Err.wrap(use.getDisplayName(), Err.ATTRIBUTE) + " in " +
                            getDescription() + " is not derived from its type in the base type (derivation-ok-restriction.2.1.2)", this);
                    return false;
                }
            }
            AtomicSequence baseFixed = baseUse.getUnderlyingFixedValue();
            if (baseFixed != null) {
                AtomicSequence fixed = use.getUnderlyingFixedValue();
                if (fixed == null || !fixed.getSchemaComparable().equals(baseFixed.getSchemaComparable())) {
                    compiler.error("Attribute " + Err.wrap(use.getDisplayName(), Err.ATTRIBUTE) +
                            " has a fixed value in the base type, so it must have the same fixed value in " +
                            getDescription() + " (derivation-ok-restriction.2.1.3)", this);
                    return false;
                }
            }
        }
        // A required base attribute that is missing from the combined group must have been removed
        // by a prohibited local use, which a restriction may not do.
        for (AttributeUse baseUse : baseUses.valueSet()) {
            if (baseUse.isRequired() && combined.getDeclaredAttributes().get(baseUse.getTargetFingerprint()) == null) {
                compiler.error("Attribute " + Err.wrap(baseUse.getDisplayName(), Err.ATTRIBUTE) +
                        " is required in the base type, so it must not be prohibited in " + getDescription() +
                        " (derivation-ok-restriction.3)", this);
                return false;
            }
        }
        AttributeWildcard wildcard = combined.getAttributeWildcard(compiler);
        if (wildcard != null) {
            // The derived wildcard must exist in the base and allow no namespace the base wildcard
            // disallows.
            if (baseWildcard == null || !wildcard.getWildcard().isSubset(baseWildcard.getWildcard(), compiler.getNamePool())) {
                compiler.error("The attribute wildcard of " + getDescription() +
                        " must be a subset of the attribute wildcard of its base type (derivation-ok-restriction.4.2)", this);
                return false;
            }
            // A positive result means the base's processContents is stronger. A strict base with a
            // lax derived wildcard is one example, and it is rejected.
            if (baseWildcard.getWildcard().compareStrength(wildcard.getWildcard()) > 0) {
                compiler.error("The attribute wildcard of " + getDescription() +
                        " must not have a weaker processContents than that of its base type (derivation-ok-restriction.4.3)", this);
                return false;
            }
        }
        return true;
    }

    /**
     * Compile the content model into a finite state machine, and compile the types of the
     * elements it contains
     *
     * @param compiler the schema compiler
     * @throws SchemaException if compilation fails
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Invalid types are never compiled, and the compiling flag makes the work happen at most
        // once.
        if (compiling || getValidationStatus() == ValidationStatus.INVALID) {
            return;
        }
        compiling = true;
        // The machine is built before the particle is compiled. The particle's compilation may
        // reach this type again through its element types, and the flag above stops that call at
        // once.
        getFiniteStateMachine(compiler);
        Particle p = getEffectiveParticle();
        if (p != null) {
            p.compile(compiler);
        }
    }

    private synchronized FiniteStateMachine getFiniteStateMachine(SchemaCompiler compiler) throws SchemaException {
        // Types with simple content never get a machine, so for them the field stays null.
        if (!machineAttempted && !simpleContent) {
            machineAttempted = true;
            Particle p = getEffectiveParticle();
            // An xs:all group is elaborated before the machine is compiled from the effective
            // particle.
            if (getAllCompositor() != null) {
                ((AllModelGroup) getAllCompositor().getGroup()).elaborate(compiler);
            }
            machine = FiniteStateMachine.compile(p, this, compiler);
            if (machine != null) {
                // true selects interleave mode, where open content may appear anywhere among the
                // children. false selects suffix mode, where it may appear only after them.
                machine.setOpenContent(openContentWildcard, openContentMode == ComplexType.OPEN_CONTENT_INTERLEAVE);
            }
        }
        return machine;
    }

    /**
     * Get the finite state machine that validates the children of elements of this type,
     * compiling it if this has not yet been done
     *
     * @return the machine
     */

    public FiniteStateMachine getFiniteStateMachine() {
        // A machine built earlier during schema compilation is returned without taking the lock.
        if (machine != null) {
            return machine;
        }
        try {
            // Otherwise a fresh compiler with the stored XSD version builds the machine. A null
            // machine, which a type with simple content always gives, becomes an
            // IllegalStateException.
            SchemaCompiler compiler = getConfiguration().newSchemaCompiler();
            compiler.setLanguageVersion(languageVersion);
            FiniteStateMachine fsm = getFiniteStateMachine(compiler);
            if (fsm == null) {
                throw new IllegalStateException("The content model of " + getDescription() + " cannot be compiled");
            }
            return fsm;
        } catch (SchemaException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Get the state in which validation of the children of an element of this type starts
     *
     * @return the initial state of the finite state machine
     */

    public State getInitialState() {
        return getFiniteStateMachine().getInitialState();
    }

    // ------------------------------------------------------------------------------------
    // Export
    // ------------------------------------------------------------------------------------

    /**
     * Write the type to the exported component model
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.setIsSerialized(this);
        serializer.startElement("complexType");
        // The id is always emitted, so other parts of the export can refer to this type by it.
        serializer.emitAttribute("id", serializer.getId(this, true));
        // Anonymous types carry no name or target namespace in the export.
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        serializer.emitAttribute("derivationMethod",
                getDerivationMethod() == SchemaType.DERIVATION_EXTENSION ? "extension" : "restriction");
        serializer.emitAttribute("abstract", isAbstract ? "true" : "false");
        // block and final are written as their integer bit sets, not as lists of method names.
        serializer.emitAttribute("block", "" + block);
        serializer.emitAttribute("final", "" + getFinalProhibitions());
        serializer.emitAttribute("variety", varietyName(getVariety()));
        if (simpleContent) {
            serializer.emitAttribute("simpleType", serializer.getTypeLink(getSimpleContentType()));
        }
        if (openContentWildcard != null) {
            // Any mode other than interleave is written as suffix. The mode is written only when a
            // wildcard is present.
            serializer.emitAttribute("openContentMode",
                    openContentMode == ComplexType.OPEN_CONTENT_INTERLEAVE ? "interleave" : "suffix");
            serializer.emitAttribute("openContentWildcard", serializer.getId(openContentWildcard, false));
        }
        // The combined group is written, so inherited attribute uses appear in the export of the
        // derived type.
        AttributeGroupDecl combined = getCombinedAttributeGroup();
        combined.serializeContents(serializer);
        // The locally written particle is exported, not the effective particle, so inherited
        // content is not repeated under an extension.
        if (!isEmptyParticle(contentParticle) && !simpleContent) {
            contentParticle.serializeParticle(serializer);
        }
        // Only the assertions declared on this type are written. Inherited ones appear with the
        // base type.
        for (Assertion a : assertions) {
            a.serialize(serializer);
        }
        serializer.endElement();
    }

    private static String varietyName(int variety) {
        switch (variety) {
            case VARIETY_EMPTY:
                return "empty";
            case VARIETY_SIMPLE:
                return "simple";
            case VARIETY_MIXED:
                return "mixed";
            // Any value not listed, in practice VARIETY_ELEMENT_ONLY, is named element-only.
            default:
                return "element-only";
        }
    }

    /**
     * Get the type as a function item giving access to its properties
     *
     * @return a function from property names to property values
     */

    public Function getComponentAsFunction() {
        // The lambda reads the type's state each time it is called, so its answers follow the
        // current content and attributes rather than a snapshot.
        Callable callable = (context, arguments) -> {
            // The property name is the string value of the first item of the single argument.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Complex Type Definition");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    return isAnonymousType() ? EmptySequence.getInstance() : new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return isAnonymousType() ? EmptySequence.getInstance() : new AnyURIValue(getTargetNamespace());
                case "base type definition":
                    // componentAsFunction also covers built-in base types such as xs:anyType,
                    // which are not serializable components.
                    return SerializableSchemaComponent.componentAsFunction(getBaseType());
                case "derivation method":
                    return new StringValue(getDerivationMethod() == SchemaType.DERIVATION_EXTENSION ? "extension" : "restriction");
                case "abstract":
                    return BooleanValue.get(isAbstract);
                case "final":
                    return ElementDecl.derivationSet(getFinalProhibitions());
                case "prohibited substitutions":
                    return ElementDecl.derivationSet(block);
                case "attribute uses": {
                    List<Item> list = new ArrayList<Item>();
                    // The attribute uses come from the combined group, so they include inherited
                    // uses and reflect prohibitions.
                    for (AttributeUse use : getCombinedAttributeGroup().getDeclaredAttributes().valueSet()) {
                        list.add(use.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "attribute wildcard": {
                    AttributeWildcard w = getCombinedAttributeGroup().getAttributeWildcard(null);
                    return w == null ? EmptySequence.getInstance() : w.getComponentAsFunction();
                }
                case "content type":
                    return contentTypeAsFunction();
                case "assertions": {
                    List<Item> list = new ArrayList<Item>();
                    // Unlike serialize, this includes inherited assertions through getAssertions.
                    for (Assertion a : getAssertions()) {
                        list.add(a.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                default:
                    // An unknown property name gives an empty sequence rather than an error.
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

    private Function contentTypeAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "variety":
                    return new StringValue(varietyName(getVariety()));
                case "particle": {
                    Particle p = getEffectiveParticle();
                    // The particle is the effective one, including inherited content. It is empty
                    // for simple content or for a missing particle.
                    return p == null || simpleContent ? EmptySequence.getInstance() : ModelGroupParticle.particleAsFunction(p);
                }
                case "simple type definition": {
                    SimpleType st = getSimpleContentType();
                    // For complex content getSimpleContentType gives null, so this property is an
                    // empty sequence.
                    return st == null ? EmptySequence.getInstance() : SerializableSchemaComponent.componentAsFunction(st);
                }
                case "open content": {
                    if (openContentWildcard == null) {
                        return EmptySequence.getInstance();
                    }
                    return openContentWildcard.getComponentAsFunction();
                }
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
