package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.validate.SchemaElementTest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * An element declaration (XSD Part 1 section 3.3), global or local: the element name, its type
 * definition (possibly selected by a type table of type alternatives), a default or fixed value,
 * nillability, abstractness, the substitution groups it belongs to, and the identity constraints
 * that apply within elements it validates.
 */
public class ElementDecl extends ElementOrAttributeDecl implements UserSchemaComponent, SchemaDeclaration, Term {

    private TypeReference typeReference;
    private SchemaType type;
    private boolean isAbstract = false;
    private boolean nillable = false;
    private int block = 0;
    private int finalProhibitions = 0;
    private final List<StructuredQName> substitutionGroupNames = new ArrayList<StructuredQName>();
    private final List<ElementDecl> substitutionGroupHeads = new ArrayList<ElementDecl>();
    private final Set<ElementDecl> substitutionGroupMembers = new LinkedHashSet<ElementDecl>();
    private final List<IdentityConstraintReference> identityConstraints = new ArrayList<IdentityConstraintReference>();
    private final List<TypeAlternative> typeAlternatives = new ArrayList<TypeAlternative>();

    /**
     * Create an element declaration
     *
     * @param config the configuration
     * @param global true for a top-level declaration, false for a local one
     */

    public ElementDecl(EnterpriseConfiguration config, boolean global) {
        super(config, global);
    }

    /**
     * Set the name of the element
     *
     * @param name the element name
     */

    public void setElementName(StructuredQName name) {
        setDeclaredName(name);
    }

    /**
     * Set the reference to the type of the element (the type attribute, or the anonymous type)
     *
     * @param ref the type reference
     */

    public void setTypeReference(TypeReference ref) {
        typeReference = ref;
        type = null;
    }

    /**
     * Get the reference to the type of the element
     *
     * @return the type reference, or null if the type was set directly or is defaulted
     */

    public TypeReference getTypeReference() {
        return typeReference;
    }

    /**
     * Set the type of the element directly
     *
     * @param type the type definition
     */

    public void setType(SchemaType type) {
        this.type = type;
    }

    /**
     * Get the type definition of the element. An element declared with neither a type nor a
     * substitution group has type xs:anyType; one with a substitution group and no type takes the
     * type of the (first) head.
     *
     * @return the type
     * @throws MissingComponentException if the type reference cannot be resolved
     */

    public SchemaType getType() throws MissingComponentException {
        if (type != null) {
            return type;
        }
        if (typeReference != null) {
            return (SchemaType) typeReference.getTarget();
        }
        if (!substitutionGroupHeads.isEmpty()) {
            return substitutionGroupHeads.get(0).getType();
        }
        return AnyType.getInstance();
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public boolean isNillable() {
        return nillable;
    }

    /**
     * Set the disallowed substitutions (the block attribute)
     *
     * @param block a combination of SchemaType.DERIVATION_EXTENSION, DERIVATION_RESTRICTION and DERIVE_BY_SUBSTITUTION
     */

    public void setBlock(int block) {
        this.block = block;
    }

    /**
     * Get the disallowed substitutions
     *
     * @return the block value
     */

    public int getBlock() {
        return block;
    }

    /**
     * Set the substitution group exclusions (the final attribute)
     *
     * @param finalValue a combination of SchemaType.DERIVATION_EXTENSION and DERIVATION_RESTRICTION
     */

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }

    /**
     * Get the substitution group exclusions
     *
     * @return the final value
     */

    public int getFinalProhibitions() {
        return finalProhibitions;
    }

    /**
     * Add the name of a substitution group head (XSD 1.1 allows several)
     *
     * @param head the name of the head element declaration
     */

    public void addSubstitutionGroupName(StructuredQName head) {
        substitutionGroupNames.add(head);
    }

    /**
     * Get the substitution group heads, once resolved
     *
     * @return the head element declarations
     */

    public List<ElementDecl> getSubstitutionGroupHeads() {
        return substitutionGroupHeads;
    }

    /**
     * Get all the members of the substitution group headed by this element, directly or
     * indirectly (not including this element itself)
     *
     * @return the member declarations
     */

    public Set<ElementDecl> getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    /**
     * Record an element declaration as a member of the substitution group of this element and of
     * every group this element belongs to
     *
     * @param member the member declaration
     */

    private void addSubstitutionGroupMember(ElementDecl member) {
        if (member != this && substitutionGroupMembers.add(member)) {
            for (ElementDecl head : substitutionGroupHeads) {
                head.addSubstitutionGroupMember(member);
            }
        }
    }

    /**
     * Ask whether a member of the substitution group may appear where this element is expected:
     * it must not be abstract, substitution must not be blocked, and its type must not be derived
     * from this element's type by a blocked method (XSD Part 1 section 3.3.6.3, cos-equiv-derived-ok-rec
     * with the disallowed substitutions of this element)
     *
     * @param member the member declaration
     * @return true if the member is a permitted substitute
     */

    public boolean allowsSubstitution(ElementDecl member) {
        if (member.isAbstract() || (block & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
            return false;
        }
        try {
            SchemaType headType = getType();
            int blocked = block | headType.getBlock();
            SchemaType t = member.getType();
            while (t != null && !t.isSameType(headType)) {
                if ((t.getDerivationMethod() & blocked) != 0) {
                    return false;
                }
                SchemaType base = t.getBaseType();
                if (base == t) {
                    break;
                }
                t = base;
            }
            return true;
        } catch (MissingComponentException e) {
            return false;
        }
    }

    /**
     * Add a reference to an identity constraint defined on this element
     *
     * @param ref the reference
     */

    public void addIdentityConstraint(IdentityConstraintReference ref) {
        identityConstraints.add(ref);
    }

    /**
     * Get the identity constraints defined on this element
     *
     * @return references to the constraints
     */

    public List<IdentityConstraintReference> getIdentityConstraints() {
        return identityConstraints;
    }

    /**
     * Add a type alternative (XSD 1.1 xs:alternative), in document order
     *
     * @param alternative the type alternative
     */

    public void addTypeAlternative(TypeAlternative alternative) {
        typeAlternatives.add(alternative);
    }

    /**
     * Get the type alternatives (the type table)
     *
     * @return the alternatives in order; the last may be the default (with no test)
     */

    public List<TypeAlternative> getTypeAlternatives() {
        return typeAlternatives;
    }

    public boolean hasTypeAlternatives() {
        return !typeAlternatives.isEmpty();
    }

    /**
     * Ask whether two element declarations have equivalent type tables (XSD 1.1 section 3.12.6,
     * used by cos-element-consistent and by restriction): the same tests, in the same namespace
     * context, selecting the same types
     *
     * @param other the other declaration
     * @return true if the type tables are equivalent
     */

    public boolean hasSameTypeTable(ElementDecl other) {
        List<TypeAlternative> a = typeAlternatives;
        List<TypeAlternative> b = other.typeAlternatives;
        if (a.size() != b.size()) {
            return false;
        }
        try {
            for (int i = 0; i < a.size(); i++) {
                TypeAlternative x = a.get(i);
                TypeAlternative y = b.get(i);
                String tx = x.getConditionText() == null ? "true()" : x.getConditionText();
                String ty = y.getConditionText() == null ? "true()" : y.getConditionText();
                if (!tx.equals(ty) || !x.getSchemaType().isSameType(y.getSchemaType())) {
                    return false;
                }
                String nx = x.getDefaultElementNamespace();
                String ny = y.getDefaultElementNamespace();
                if (nx == null ? ny != null : !nx.equals(ny)) {
                    return false;
                }
            }
            return true;
        } catch (MissingComponentException e) {
            return false;
        }
    }

    /**
     * Make a node test matching elements validated against this declaration
     * (schema-element(N) in XPath)
     *
     * @return the node test
     * @throws MissingComponentException if the type is missing
     */

    public NodeTest makeSchemaNodeTest() throws MissingComponentException {
        return new SchemaElementTest(this);
    }

    /**
     * Check for circular substitution groups (e-props-correct.6)
     *
     * @param stack    the declarations currently being examined
     * @param compiler the schema compiler
     * @throws SchemaException if the element is, directly or indirectly, in its own substitution group
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        if (stack.contains(this)) {
            compiler.error("Element " + Err.wrap(getDisplayName()) +
                    " is, directly or indirectly, a member of its own substitution group (e-props-correct.6)", this);
            return;
        }
        stack.push(this);
        for (StructuredQName name : substitutionGroupNames) {
            ElementDecl head = findElement(name, compiler);
            if (head != null) {
                head.lookForCycles(stack, compiler);
            }
        }
        stack.pop();
    }

    private static ElementDecl findElement(StructuredQName name, SchemaCompiler compiler) {
        ElementDecl decl = null;
        if (compiler.getPreparedSchema() != null) {
            decl = compiler.getPreparedSchema().getElementDecl(name);
        }
        if (decl == null) {
            decl = compiler.getConfiguration().getSuperSchema().getElementDecl(name);
        }
        return decl;
    }

    /**
     * Resolve the references of the declaration: its type, its substitution group heads (and
     * register it as a member of their groups), its identity constraints and type alternatives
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
        if (type == null && typeReference != null) {
            SchemaType t = (SchemaType) PreparedSchema.validateReference(typeReference, compiler, false);
            if (t == null) {
                ok = false;
            } else if (t instanceof UserSchemaComponent) {
                ok = ((UserSchemaComponent) t).fixup(compiler);
            }
        } else if (type instanceof UserSchemaComponent) {
            ok = ((UserSchemaComponent) type).fixup(compiler);
        }
        substitutionGroupHeads.clear();
        for (StructuredQName name : substitutionGroupNames) {
            ElementDecl head = findElement(name, compiler);
            if (head == null) {
                if (compiler.reportMissingComponent("element declaration", name)) {
                    compiler.error("The substitution group head " + Err.wrap(name.getDisplayName()) +
                            " of element " + Err.wrap(getDisplayName()) + " is not declared (src-resolve)", this);
                }
                ok = false;
            } else {
                head.fixup(compiler);
                substitutionGroupHeads.add(head);
            }
        }
        for (ElementDecl head : substitutionGroupHeads) {
            head.addSubstitutionGroupMember(this);
            for (ElementDecl member : substitutionGroupMembers) {
                head.addSubstitutionGroupMember(member);
            }
        }
        for (IdentityConstraintReference ref : identityConstraints) {
            if (PreparedSchema.validateReference(ref, compiler, false) == null) {
                ok = false;
            }
        }
        for (TypeAlternative alt : typeAlternatives) {
            ok &= alt.fixup(compiler);
        }
        setFixupStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    /**
     * Validate the declaration against the constraints of XSD Part 1 section 3.3.6
     *
     * @param compiler the schema compiler
     * @return true if the declaration is valid
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        Boolean done = beginValidation(compiler, true);
        if (done != null) {
            return done;
        }
        boolean ok = true;
        SchemaType t = getType();
        if (t instanceof UserSchemaComponent) {
            ok = ((UserSchemaComponent) t).validate(compiler);
        }
        for (ElementDecl head : substitutionGroupHeads) {
            try {
                SchemaType headType = head.getType();
                if (!t.isSameType(headType)) {
                    t.checkTypeDerivationIsOK(headType, head.getFinalProhibitions());
                }
            } catch (SchemaException e) {
                compiler.error("The type of element " + Err.wrap(getDisplayName()) +
                        " is not validly derived from the type of its substitution group head " +
                        Err.wrap(head.getDisplayName()) + " (e-props-correct.4). " + e.getMessage(), this);
                ok = false;
            }
        }
        if (getValueConstraint() != null) {
            ok &= checkValueConstraint(t, compiler);
        }
        for (TypeAlternative alt : typeAlternatives) {
            SchemaType altType = alt.getSchemaType();
            if (altType.getFingerprint() != StandardNames.XS_ERROR && !altType.isSameType(t)) {
                try {
                    altType.checkTypeDerivationIsOK(t, 0);
                } catch (SchemaException e) {
                    compiler.error("The type selected by a type alternative of element " + Err.wrap(getDisplayName()) +
                            " is not validly derived from the declared type (e-props-correct.7)", alt);
                    ok = false;
                }
            }
        }
        for (IdentityConstraintReference ref : identityConstraints) {
            if (ref.isResolved()) {
                IdentityConstraint ic = ref.getTarget();
                ok &= ic.validate(compiler);
                compiler.addPendingTypeCheck(ref, t);
            }
        }
        setValidationStatus(ok ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);
        return ok;
    }

    private boolean checkValueConstraint(SchemaType t, SchemaCompiler compiler) throws SchemaException {
        SimpleType simpleType = null;
        if (t instanceof SimpleType) {
            simpleType = (SimpleType) t;
        } else if (t instanceof ComplexType) {
            ComplexType ct = (ComplexType) t;
            if (ct.isSimpleContent()) {
                simpleType = ct.getSimpleContentType();
            } else if (!(ct.isMixedContent() && ct.isEmptiable())) {
                compiler.error("Element " + Err.wrap(getDisplayName()) +
                        " has a default or fixed value, but its type has element-only or empty content (cos-valid-default)", this);
                return false;
            }
        }
        if (simpleType == null) {
            return true;
        }
        return makeTypedValueConstraint(compiler, simpleType, "Element " + Err.wrap(getDisplayName()), "e-props-correct.5");
    }

    /**
     * Compile the type of the element, if it is a complex type
     *
     * @param compiler the schema compiler
     * @throws SchemaException if compilation fails
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        if (getValidationStatus() == ValidationStatus.VALIDATED) {
            SchemaType t = getType();
            if (t instanceof UserComplexType) {
                ((UserComplexType) t).compile(compiler);
            }
        }
    }

    /**
     * Write the declaration to the exported component model
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        startSerialization(serializer, "element");
        serializer.emitAttribute("abstract", isAbstract ? "true" : "false");
        serializer.emitAttribute("nillable", nillable ? "true" : "false");
        serializer.emitAttribute("block", "" + block);
        serializer.emitAttribute("final", "" + finalProhibitions);
        if (getSystemId() != null) {
            serializer.emitAttribute("systemId", getSystemId());
            serializer.emitAttribute("line", "" + getLineNumber());
        }
        for (ElementDecl head : substitutionGroupHeads) {
            serializer.startElement("substitutionGroup");
            serializer.emitAttribute("ref", serializer.getId(head, false));
            serializer.endElement();
        }
        if (getValueConstraint() != null) {
            getValueConstraint().serialize(serializer);
        }
        for (IdentityConstraintReference ref : identityConstraints) {
            serializer.startElement("identityConstraint");
            serializer.emitAttribute("ref", serializer.getId(ref.getTarget(), false));
            serializer.endElement();
        }
        for (TypeAlternative alt : typeAlternatives) {
            alt.serialize(serializer);
        }
        serializer.endElement();
    }

    /**
     * Get the declaration as a function item giving access to its properties
     *
     * @return a function from property names to property values
     */

    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Element Declaration");
                case "implementation":
                    return new ObjectValue<>(this);
                case "nillable":
                    return BooleanValue.get(nillable);
                case "abstract":
                    return BooleanValue.get(isAbstract);
                case "identity-constraint definitions": {
                    List<Item> list = new ArrayList<Item>();
                    for (IdentityConstraintReference ref : identityConstraints) {
                        list.add(ref.getTarget().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "substitution group affiliations": {
                    List<Item> list = new ArrayList<Item>();
                    for (ElementDecl head : substitutionGroupHeads) {
                        list.add(head.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "type table": {
                    List<Item> list = new ArrayList<Item>();
                    for (TypeAlternative alt : typeAlternatives) {
                        list.add(alt.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "disallowed substitutions":
                    return derivationSet(block);
                case "substitution group exclusions":
                    return derivationSet(finalProhibitions);
                default: {
                    Sequence<?> property = getDeclarationProperty(key);
                    return property == null ? EmptySequence.getInstance() : property;
                }
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Represent a set of derivation methods as a sequence of strings
     *
     * @param methods a combination of SchemaType.DERIVATION_* and DERIVE_BY_SUBSTITUTION
     * @return the sequence of method names
     */

    static SequenceExtent derivationSet(int methods) {
        List<StringValue> list = new ArrayList<StringValue>();
        if ((methods & SchemaType.DERIVATION_EXTENSION) != 0) {
            list.add(new StringValue("extension"));
        }
        if ((methods & SchemaType.DERIVATION_RESTRICTION) != 0) {
            list.add(new StringValue("restriction"));
        }
        if ((methods & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
            list.add(new StringValue("substitution"));
        }
        if ((methods & SchemaType.DERIVATION_LIST) != 0) {
            list.add(new StringValue("list"));
        }
        if ((methods & SchemaType.DERIVATION_UNION) != 0) {
            list.add(new StringValue("union"));
        }
        return new SequenceExtent(list);
    }

    public String toString() {
        return "element " + (getComponentName() == null ? "(unnamed)" : getDisplayName());
    }
}
