package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * An attribute group definition (XSD Part 1 section 3.6): attribute uses, references to other
 * attribute groups, and an attribute wildcard. The same class holds the combined attribute uses
 * and complete wildcard of a complex type, which the validator of that type reads.
 */
public class AttributeGroupDecl extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    private StructuredQName name;
    private final List<AttributeUse> localUses = new ArrayList<AttributeUse>();
    private final List<AttributeGroupReference> references = new ArrayList<AttributeGroupReference>();
    private AttributeWildcard localWildcard;

    private IntHashMap<AttributeUse> declaredAttributes;
    private IntToIntMap counterMap;
    private AttributeWildcard completeWildcard;
    private boolean wildcardComputed = false;

    /**
     * Create an attribute group
     *
     * @param config the configuration
     */

    public AttributeGroupDecl(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Set the name of the attribute group
     *
     * @param name the name
     */

    public void setAttributeGroupName(StructuredQName name) {
        this.name = name;
    }

    /**
     * Get the name of the attribute group
     *
     * @return the name, or null for the combined attributes of a complex type
     */

    public StructuredQName getAttributeGroupName() {
        return name;
    }

    /**
     * Get the lexical name, for diagnostics
     *
     * @return the display name
     */

    public String getDisplayName() {
        return name == null ? "(anonymous)" : name.getDisplayName();
    }

    /**
     * Add an attribute use
     *
     * @param use the attribute use
     */

    public void addAttributeUse(AttributeUse use) {
        use.setContainingAttributeGroupDecl(this);
        localUses.add(use);
        declaredAttributes = null;
    }

    /**
     * Get the attribute uses written directly in this group
     *
     * @return the local attribute uses
     */

    public List<AttributeUse> getLocalAttributeUses() {
        return localUses;
    }

    /**
     * Add a reference to another attribute group
     *
     * @param ref the reference
     */

    public void addAttributeGroupReference(AttributeGroupReference ref) {
        references.add(ref);
        declaredAttributes = null;
        wildcardComputed = false;
    }

    /**
     * Get the references to other attribute groups
     *
     * @return the references
     */

    public List<AttributeGroupReference> getAttributeGroupReferences() {
        return references;
    }

    /**
     * Set the attribute wildcard written directly in this group (xs:anyAttribute)
     *
     * @param wildcard the wildcard
     */

    public void setLocalAttributeWildcard(AttributeWildcard wildcard) {
        localWildcard = wildcard;
        wildcardComputed = false;
    }

    /**
     * Get the attribute wildcard written directly in this group
     *
     * @return the wildcard, or null
     */

    public AttributeWildcard getLocalAttributeWildcard() {
        return localWildcard;
    }

    /**
     * Set the combined contents directly (used for the attributes of a complex type)
     *
     * @param uses     the attribute uses, which must have distinct names
     * @param wildcard the complete wildcard, or null
     */

    void setCombinedContents(Iterable<AttributeUse> uses, AttributeWildcard wildcard) {
        localUses.clear();
        references.clear();
        for (AttributeUse use : uses) {
            localUses.add(use);
        }
        localWildcard = wildcard;
        completeWildcard = wildcard;
        wildcardComputed = true;
        declaredAttributes = null;
    }

    /**
     * Get all the attribute uses of the group, including those of referenced groups, indexed by
     * the fingerprint of the attribute name. Prohibited uses are left out.
     *
     * @return the attribute uses
     * @throws MissingComponentException if a referenced group is missing
     */

    public synchronized IntHashMap<AttributeUse> getDeclaredAttributes() throws MissingComponentException {
        if (declaredAttributes == null) {
            Map<Integer, AttributeUse> uses = new LinkedHashMap<Integer, AttributeUse>();
            gatherAttributeUses(uses, new ArrayList<AttributeGroupDecl>());
            IntHashMap<AttributeUse> map = new IntHashMap<AttributeUse>(uses.size() + 1);
            IntToIntMap counters = new IntToIntHashMap(uses.size() + 1);
            int i = 0;
            for (Map.Entry<Integer, AttributeUse> e : uses.entrySet()) {
                map.put(e.getKey(), e.getValue());
                counters.put(e.getKey(), i++);
            }
            counterMap = counters;
            declaredAttributes = map;
        }
        return declaredAttributes;
    }

    /**
     * Add the attribute uses of this group and the groups it references to a map
     *
     * @param uses    the map from attribute fingerprint to attribute use
     * @param visited groups already visited, to stop at circular references
     * @throws MissingComponentException if a referenced group is missing
     */

    void gatherAttributeUses(Map<Integer, AttributeUse> uses, List<AttributeGroupDecl> visited) throws MissingComponentException {
        if (visited.contains(this)) {
            return;
        }
        visited.add(this);
        for (AttributeUse use : localUses) {
            if (!use.isProhibited()) {
                uses.put(use.getTargetFingerprint(), use);
            }
        }
        for (AttributeGroupReference ref : references) {
            ref.getTarget().gatherAttributeUses(uses, visited);
        }
    }

    /**
     * Get a map from attribute fingerprint to a slot number, used by the validator to record
     * which attributes are present
     *
     * @return the counter map
     * @throws MissingComponentException if a referenced group is missing
     */

    public synchronized IntToIntMap getCounterMap() throws MissingComponentException {
        getDeclaredAttributes();
        return counterMap;
    }

    /**
     * Get the complete attribute wildcard of the group (XSD 1.1 section 3.6.2.2): the intersection
     * of the local wildcard with the wildcards of the referenced groups
     *
     * @param compiler the schema compiler, used to report an inexpressible intersection; may be null
     * @return the complete wildcard, or null if there is none
     * @throws MissingComponentException if a referenced group is missing
     */

    public synchronized AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) throws MissingComponentException {
        if (!wildcardComputed) {
            Wildcard w = localWildcard == null ? null : localWildcard.getWildcard();
            for (AttributeGroupReference ref : references) {
                AttributeWildcard other = ref.getTarget().getAttributeWildcard(compiler);
                if (other != null) {
                    w = w == null ? other.getWildcard() :
                            Wildcard.makeIntersection(w, other.getWildcard(), getConfiguration().getNamePool());
                }
            }
            completeWildcard = w == null ? null :
                    (localWildcard != null && w == localWildcard.getWildcard() ? localWildcard : new AttributeWildcard(w));
            wildcardComputed = true;
        }
        return completeWildcard;
    }

    /**
     * Check for circular references among attribute groups (src-attribute_group.3)
     *
     * @param stack    the attribute groups currently being examined
     * @param compiler the schema compiler
     * @throws SchemaException if the group refers to itself
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        if (stack.contains(this)) {
            compiler.error("Attribute group " + Err.wrap(getDisplayName()) +
                    " refers to itself, directly or indirectly (src-attribute_group.3)", this);
            return;
        }
        stack.push(this);
        for (AttributeGroupReference ref : references) {
            ref.tryToResolve(compiler);
            if (ref.isResolved()) {
                ref.getTarget().lookForCycles(stack, compiler);
            }
        }
        stack.pop();
    }

    /**
     * Resolve the references of the group: referenced attribute groups and attribute declarations
     *
     * @param compiler the schema compiler
     * @return true if all references were resolved
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() != ValidationStatus.UNVALIDATED) {
            return getFixupStatus() != ValidationStatus.INVALID;
        }
        setFixupStatus(ValidationStatus.VALIDATING);
        boolean ok = true;
        for (AttributeGroupReference ref : references) {
            AttributeGroupDecl target = (AttributeGroupDecl) PreparedSchema.validateReference(ref, compiler, false);
            if (target == null) {
                ok = false;
            } else {
                ok &= target.fixup(compiler);
            }
        }
        for (AttributeUse use : localUses) {
            ok &= use.fixup(compiler);
        }
        setFixupStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    /**
     * Validate the group against ag-props-correct: its attribute uses are valid, no two have the
     * same name, and (XSD 1.0) at most one has a type derived from xs:ID
     *
     * @param compiler the schema compiler
     * @return true if the group is valid
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        Boolean done = beginValidation(compiler, true);
        if (done != null) {
            return done;
        }
        boolean ok = true;
        List<Integer> seen = new ArrayList<Integer>();
        for (AttributeUse use : localUses) {
            ok &= use.validate(compiler);
            if (seen.contains(use.getTargetFingerprint())) {
                compiler.error("Attribute " + Err.wrap(use.getDisplayName(), Err.ATTRIBUTE) +
                        " appears more than once in attribute group " + Err.wrap(getDisplayName()) +
                        " (ag-props-correct.2)", this);
                ok = false;
            }
            seen.add(use.getTargetFingerprint());
        }
        for (AttributeGroupReference ref : references) {
            if (ref.isResolved()) {
                boolean refOk = ref.getTarget().validate(compiler);
                ok &= refOk;
                if (refOk) {
                    IntHashMap<AttributeUse> referenced = ref.getTarget().getDeclaredAttributes();
                    for (AttributeUse use : localUses) {
                        if (!use.isProhibited() && referenced.get(use.getTargetFingerprint()) != null) {
                            compiler.error("Attribute " + Err.wrap(use.getDisplayName(), Err.ATTRIBUTE) +
                                    " appears more than once in attribute group " + Err.wrap(getDisplayName()) +
                                    " (ag-props-correct.2)", this);
                            ok = false;
                        }
                    }
                }
            }
        }
        if (localWildcard != null) {
            ok &= localWildcard.validate(compiler);
        }
        if (ok) {
            ok = checkIdAttributes(compiler, "ag-props-correct.3");
        }
        setValidationStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    /**
     * Under XSD 1.0, check that at most one attribute use has a type derived from xs:ID
     *
     * @param compiler   the schema compiler
     * @param constraint the name of the constraint to cite
     * @return true if the rule is satisfied
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    boolean checkIdAttributes(SchemaCompiler compiler, String constraint) throws SchemaException {
        if (compiler.getLanguageVersion() != 10) {
            return true;
        }
        int ids = 0;
        for (AttributeUse use : getDeclaredAttributes().valueSet()) {
            if (use.getAttributeDeclaration().getType().isIdType()) {
                ids++;
            }
        }
        if (ids > 1) {
            compiler.error("At most one attribute may have a type derived from xs:ID (" + constraint + ")", this);
            return false;
        }
        return true;
    }

    /**
     * Write the group to the exported component model, with the attribute uses of referenced
     * groups included and the complete wildcard
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.setIsSerialized(this);
        serializer.startElement("attributeGroup");
        serializer.emitAttribute("id", serializer.getId(this, true));
        if (name != null) {
            serializer.emitAttribute("name", name.getLocalPart());
            serializer.emitAttribute("targetNamespace", name.getURI());
        }
        serializeContents(serializer);
        serializer.endElement();
    }

    /**
     * Write the attribute uses and the complete wildcard
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    void serializeContents(SchemaModelSerializer serializer) throws XPathException {
        for (AttributeUse use : getDeclaredAttributes().valueSet()) {
            use.serialize(serializer);
        }
        AttributeWildcard w = getAttributeWildcard(null);
        if (w != null) {
            w.serialize(serializer);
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
                    return new StringValue("Attribute Group Definition");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    return name == null ? EmptySequence.getInstance() : new StringValue(name.getLocalPart(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return name == null ? EmptySequence.getInstance() : new AnyURIValue(name.getURI());
                case "attribute uses": {
                    List<Item> list = new ArrayList<Item>();
                    for (AttributeUse use : getDeclaredAttributes().valueSet()) {
                        list.add(use.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "attribute wildcard": {
                    AttributeWildcard w = getAttributeWildcard(null);
                    return w == null ? EmptySequence.getInstance() : w.getComponentAsFunction();
                }
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
