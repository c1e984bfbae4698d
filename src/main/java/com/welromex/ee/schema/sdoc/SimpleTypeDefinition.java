/*
 * Holds a simple type definition as read from a schema document, with symbolic references to a
 * base type, a list item type or union member types, and turns it into a concrete simple type.
 * fixup resolves those references, fixing up each referenced user component first, and then calls
 * makeSimpleTypeObject. That method checks the facets and derivation rules and builds a
 * UserListType, UserUnionType or UserAtomicType that copies this definition's name, facets and
 * location details. Type-level queries such as validate, getTypedValue, validateContent and
 * serialize are forwarded to that built object, so fixup must succeed before they are called;
 * otherwise most of them throw UnsupportedOperationException.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.EnumerationFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.FractionDigitsFacet;
import com.welromex.ee.schema.MaxExclusiveFacet;
import com.welromex.ee.schema.MaxInclusiveFacet;
import com.welromex.ee.schema.MinExclusiveFacet;
import com.welromex.ee.schema.MinInclusiveFacet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.TotalDigitsFacet;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserListType;
import com.welromex.ee.schema.UserSchemaComponent;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * Class to hold details of a simpleType definition as parsed from a schema
 * document
 */

public class SimpleTypeDefinition extends UserSimpleType implements UserSchemaComponent {

    /**
     * Set by the caller before fixup; a complex base type is accepted only when this is true and
     * that complex type itself has simple content.
     */
    private boolean isSimpleContent = false;
    /**
     * A non-null item type reference marks this definition as a list; it is resolved and
     * retargeted during fixup.
     */
    private TypeReference itemTypeReference = null;
    /**
     * Stays null until the first addMemberType call; being non-null marks this definition as a
     * union. makeSimpleTypeObject may replace it with an empty list.
     */
    private List<TypeReference> members = null;

    /**
     * The concrete type built by makeSimpleTypeObject; null until a build succeeds. Every
     * delegating method below depends on it.
     */
    private UserSimpleType simpleType = null;

    /**
     * Only the configuration is stored here; the name, base reference, facets and other parts are
     * set later through the inherited setters.
     */
    public SimpleTypeDefinition(EnterpriseConfiguration config) {
        setConfiguration(config);
    }


    public void setItemTypeReference(TypeReference itemType) {
        itemTypeReference = itemType;
    }


    /**
     * Test whether this SchemaType is an atomic type
     *
     * @return true if this type is neither a list type nor a union type
     */

    @Override
    public boolean isAtomicType() {
        // Atomic is not stored anywhere; it is whatever remains once the list and union tests
        // fail.
        return !(isListType() || isUnionType());
    }

    /**
     * Test whether this SchemaType is a list type
     *
     * @return true if this SchemaType is a list type
     */

    @Override
    public boolean isListType() {
        // A type is a list if it has its own item type, or if it restricts a base type that is a
        // list. The second case calls getBaseType and casts the result to SimpleType, so it
        // depends on the base reference resolving to a simple type.
        return itemTypeReference != null || (getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION && getBaseTypeReference() != null && ((SimpleType) getBaseType()).isListType());
    }

    /**
     * Test whether this SchemaType is a union type
     *
     * @return true if this SchemaType is a union type
     */

    @Override
    public boolean isUnionType() {
        // Mirrors isListType: the type is a union if it has its own member list, or if it
        // restricts a simple base type that is a union.
        return members != null || (getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION && getBaseTypeReference() != null && ((SimpleType) getBaseType()).isUnionType());
    }

    /**
     * Set the flag that this simple type is used to define the content of a complex type
     *
     * @param b true if this simple type is used as a simpleContent type
     */

    public void setIsSimpleContent(boolean b) {
        // Only fixup reads this flag, to decide whether a complex base type is allowed.
        isSimpleContent = b;
    }


    /**
     * The list is created lazily with room for five entries. Duplicates are not filtered, and
     * members are kept in the order they were added.
     */
    public void addMemberType(TypeReference memberType) {
        if (members == null) {
            members = new ArrayList<TypeReference>(5);
        }
        members.add(memberType);
    }

    /**
     * Returns null until makeSimpleTypeObject has built the concrete type.
     */
    public UserSimpleType getSimpleType() {
        return simpleType;
    }


    /**
     * Fix up and validate component references within this component, that is, turn
     * schema component references into schema components by setting the real pointer
     * in place of the symbolic reference.
     *
     * @param compiler The compiler being used (if any)
     * @return true if the component is valid
     * @throws SchemaException
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Only an UNVALIDATED component is processed. A component that is VALIDATING also returns
        // true here, which ends recursion when base, item or member references lead back to this
        // type; a component that is VALIDATED or INVALID returns true as well.
        if (getFixupStatus() != ValidationStatus.UNVALIDATED) {
            // it has already been done
            return true;
        } else {
            // The status is marked VALIDATING before any recursive fixup, so cyclic references
            // stop at the guard above.
            setFixupStatus(ValidationStatus.VALIDATING);
        }

        TypeReference baseRef;

        // With no base reference, xs:anySimpleType is used as the default. Its target is set
        // directly, so the reference is already resolved and the resolution block below is
        // skipped.
        if (getBaseTypeReference() == null) {
            baseRef = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, compiler.getConfiguration(), this);
            baseRef.setTarget(AnySimpleType.getInstance());
            setBaseTypeReference(baseRef);
        }

        baseRef = getBaseTypeReference();
        if (baseRef != null && !baseRef.isResolved()) {
            // If the reference does not resolve, the result is null and the component becomes
            // INVALID. The third argument is true here, while the item and member lookups below
            // pass false.
            SchemaType typeDef = (SchemaType) PreparedSchema.validateReference(baseRef, compiler, true);
            if (typeDef == null) {
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }
            // The referenced user component is fixed up first, so that a SimpleTypeDefinition base
            // already has its concrete simple type built.
            if (typeDef instanceof UserSchemaComponent) {
                boolean b = ((UserSchemaComponent) typeDef).fixup(compiler);
                if (!b) {
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
                // The reference is retargeted from the definition to its built type, so later
                // getBaseType calls return the UserListType, UserUnionType or UserAtomicType
                // instead of the definition.
                if (typeDef instanceof SimpleTypeDefinition) {
                    SchemaType s = ((SimpleTypeDefinition) typeDef).getSimpleType();
                    if (s != null) {
                        baseRef.setTarget(s);
                    }
                } else if (typeDef.isComplexType()) {
                    // A complex base type is rejected unless this type defines simpleContent, and
                    // even then the complex base must itself have simple content.
                    if (!isSimpleContent) {
                        compiler.error("A simple type cannot have a complex type " + Err.wrap(typeDef.getDescription()) + " as its base type", this);
                        setFixupStatus(ValidationStatus.INVALID);
                        return false;
                    } else if (!((ComplexType) typeDef).isSimpleContent()) {
                        compiler.error("A complex type with simple content " + Err.wrap(typeDef.getDescription()) + " cannot have a type with complex content as its base type", this);
                        setFixupStatus(ValidationStatus.INVALID);
                        return false;
                    }

                    // For a user complex base, the base reference is replaced by that type's
                    // simple content type reference. When that reference is null, the base
                    // reference of this type becomes null.
                    if (typeDef instanceof UserComplexType) {
                        TypeReference ref = ((UserComplexType) typeDef).getSimpleContentTypeReference();
                        if (ref != null) {
                            PreparedSchema.validateReference(ref, compiler, false);
                            if (!ref.isResolved()) {
                                setFixupStatus(ValidationStatus.INVALID);
                                return false;
                            }
                        }
                        setBaseTypeReference(ref);
                    }
                }
            }
        }


        // For a list, the item type is resolved, fixed up if it is a user component, and
        // retargeted to its built simple type. A complex item type is an error.
        if (itemTypeReference != null) {
            SchemaType type = (SchemaType) PreparedSchema.validateReference(itemTypeReference, compiler, false);
            if (type == null) {
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }
            if (type instanceof UserSchemaComponent) {
                boolean r = ((UserSchemaComponent) type).fixup(compiler);
                if (!r) {
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
                if (type instanceof SimpleTypeDefinition) {
                    SchemaType s = ((SimpleTypeDefinition) type).getSimpleType();
                    if (s != null) {
                        itemTypeReference.setTarget(s);
                    }
                } else if (type.isComplexType()) {
                    compiler.error("A list type cannot have a complex type " + Err.wrap(type.getDescription()) + " as its item type", this);
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
            }
        }


        if (members != null) {
            // Only members that are SimpleTypeDefinitions are fixed up and retargeted; other
            // simple members are kept as resolved. A complex member makes the whole union invalid,
            // and the loop stops at the first failing member.
            for (TypeReference memberRef : members) {
                SchemaType typeDef = (SchemaType) PreparedSchema.validateReference(memberRef, compiler, false);
                if (typeDef == null) {
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }

                if (typeDef instanceof SimpleTypeDefinition) {
                    boolean b = ((SimpleTypeDefinition) typeDef).fixup(compiler);
                    if (!b) {
                        setFixupStatus(ValidationStatus.INVALID);
                        return false;
                    }
                    SchemaType s = ((SimpleTypeDefinition) typeDef).getSimpleType();
                    if (s != null) {
                        memberRef.setTarget(s);
                    }
                } else if (typeDef.isComplexType()) {
                    compiler.error("A member of a union type cannot be a complex type " + typeDef.getDescription(), this);
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
            }
        }


        // The concrete type is built only after every reference has been resolved, because
        // makeSimpleTypeObject reads the reference targets directly.
        boolean result = makeSimpleTypeObject(compiler);
        if (result) {
            setFixupStatus(ValidationStatus.VALIDATED);
            return true;
        } else {
            // On a failed build both the fixup status and the validation status are set to
            // INVALID, so validateContent later reports a failure instead of throwing.
            setFixupStatus(ValidationStatus.INVALID);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }
    }

    /**
     * Chooses the variety from the derivation method: list, union, or otherwise restriction. In
     * each case it checks the facets and derivation rules, builds the matching concrete type into
     * simpleType, merges enumeration facets, and registers anonymous results. It returns false
     * after reporting an error through the compiler.
     */
    private boolean makeSimpleTypeObject(SchemaCompiler compiler) throws SchemaException {
        if (getDerivationMethod() == SchemaType.DERIVATION_LIST) {

            // Facets are checked before the item type, so a disallowed facet is reported even when
            // the item type is also unsuitable.
            boolean b = checkFacetsForListType(compiler);
            if (!b) {
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }

            // Assumes fixup has resolved itemTypeReference, which a list derivation is expected to
            // have.
            SimpleType itemType = (SimpleType) itemTypeReference.getTarget();
            if (!itemType.allowsDerivation(SchemaType.DERIVATION_LIST)) {
                compiler.error("The item type of the list type " + getDescription() + " disallows derivation by list", this);
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }

            // A list of lists is rejected, as is an item type whose final settings block
            // derivation by list.
            if (itemType instanceof ListType) {
                compiler.error("The item type of the list type " + getDescription() + " is itself a list type", this);
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }

            // Compared by identity against the built-in singleton instances.
            if (itemType == BuiltInAtomicType.ANY_ATOMIC || itemType == AnySimpleType.getInstance()) {
                compiler.error("The item type of the list type " + getDescription() + " must not be xs:anySimpleType or xs:anyAtomicType", this);
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }

            // The list type copies the base and item references, derivation method, name, local
            // facets, final prohibitions, location and containment details. convertFacetValues
            // runs after setFacetList so that the copied facets are the ones converted.
            UserListType list = new UserListType(getConfiguration());
            list.setBaseTypeReference(getBaseTypeReference());
            list.setItemTypeReference(itemTypeReference);
            list.setDerivationMethod(getDerivationMethod());
            list.setTypeName(getStructuredQName(), getFingerprint());
            list.setFacetList(getLocalFacetList());
            list.convertFacetValues();

            list.setFinalProhibitions(finalProhibitions);
            list.setSystemId(getSystemId());
            list.setLineNumber(getLineNumber());
            list.setGeneratedId(getGeneratedId());
            list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            list.setExtendedTypes(extendedTypes);
            list.setRedefinitionLevel(getRedefinitionLevel());
            list.setSchemaDocumentURI(getSchemaDocumentURI());

            simpleType = list;

        } else if (getDerivationMethod() == SchemaType.DERIVATION_UNION) {

            // A missing member list is replaced by an empty one, so a union declared with no
            // member types reaches the "has no members" error below instead of failing on null.
            if (members == null) {
                members = Collections.emptyList();
            }

            if (members.isEmpty()) {
                compiler.error("The union type " + getDescription() + " has no members", this);
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }

            // Each member target is cast to SimpleType. The first member whose final settings
            // block derivation by union fails the whole type.
            for (TypeReference member : members) {
                SimpleType mem = (SimpleType) member.getTarget();
                if (!mem.allowsDerivation(SchemaType.DERIVATION_UNION)) {
                    compiler.error("The member type " + mem.getDescription() + " of the type " +
                            getDescription() + " disallows derivation by union", this);
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
            }

            boolean b = checkFacetsForUnionType(compiler);
            if (!b) {
                // Unlike the other failures, this path leaves the status alone; fixup then sets
                // INVALID because the result is false.
                return false;
            }

            // The built union shares this definition's members list object rather than copying it.
            UserUnionType union = new UserUnionType(getConfiguration());
            union.setBaseTypeReference(getBaseTypeReference());
            union.setMemberTypeReferences(members);
            union.setDerivationMethod(getDerivationMethod());
            union.setTypeName(getStructuredQName(), getFingerprint());
            union.setFacetList(getLocalFacetList());
            union.convertFacetValues();

            union.setFinalProhibitions(finalProhibitions);
            union.setSystemId(getSystemId());
            union.setLineNumber(getLineNumber());
            union.setGeneratedId(getGeneratedId());
            union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            union.setExtendedTypes(extendedTypes);
            union.setRedefinitionLevel(getRedefinitionLevel());
            union.setSchemaDocumentURI(getSchemaDocumentURI());

            simpleType = union;

        } else {

            // Restriction branch: the base type must allow derivation by restriction before
            // anything else is checked.
            SchemaType base = getBaseType();
            if (!base.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
                compiler.error("The base type of the type " + getDescription() + " disallows derivation by restriction", this);
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }

            // When the base is still a definition, its built type is used if it exists. The method
            // gives up if the base is marked invalid; otherwise the base is built now and its
            // result is used, which may still be null.
            if (base instanceof SimpleTypeDefinition) {
                if (((SimpleTypeDefinition) base).simpleType != null) {
                    base = ((SimpleTypeDefinition) base).simpleType;
                } else if (base.getValidationStatus() == ValidationStatus.INVALID ||
                        (((SimpleTypeDefinition) base).getFixupStatus() == ValidationStatus.INVALID)) {
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                } else {
                    ((SimpleTypeDefinition) base).makeSimpleTypeObject(compiler);
                    base = ((SimpleTypeDefinition) base).simpleType;
                }
            }

            // Only types whose names are in the XML Schema namespace may restrict xs:anySimpleType
            // or xs:anyAtomicType directly. A user type in any other namespace that names either
            // as its base is reported as an error.
            if (base != null && base.getFingerprint() == StandardNames.XS_ANY_SIMPLE_TYPE && !getStructuredQName().hasURI(NamespaceConstant.SCHEMA)) {
                compiler.error("A simple type cannot be derived by restricting xs:anySimpleType", this);
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }

            if (base != null && base.getFingerprint() == StandardNames.XS_ANY_ATOMIC_TYPE && !getStructuredQName().hasURI(NamespaceConstant.SCHEMA)) {
                compiler.error("A simple type cannot be derived by restricting xs:anyAtomicType", this);
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }

            // Each local facet is checked against the base. Any SchemaException or
            // ValidationException from those checks becomes a compiler error, and the type is made
            // invalid.
            if (base instanceof SimpleType) {
                try {
                    checkFacetsForRestrictedType((SimpleType) base, compiler);
                } catch (SchemaException | ValidationException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(ValidationStatus.INVALID);
                    return false;
                }
                // Restricting a list gives another list. The item type is copied from a user list
                // base, or, for any other list base, built as a new reference from the fingerprint
                // of its item type (this path casts the base to ListType).
                if (base instanceof ListType || ((SimpleType) base).isListType()) {
                    boolean b = checkFacetsForListType(compiler);
                    if (!b) {
                        setFixupStatus(ValidationStatus.INVALID);
                        return false;
                    }

                    UserListType list = new UserListType(getConfiguration());
                    list.setBaseTypeReference(getBaseTypeReference());
                    if (base instanceof UserListType) {
                        list.setItemTypeReference(((UserListType) base).getItemTypeReference());
                    } else {
                        list.setItemTypeReference(new TypeReference(((ListType) base).getItemType().getFingerprint(), compiler.getConfiguration(), this));
                    }

                    list.setDerivationMethod(getDerivationMethod());
                    list.setTypeName(getStructuredQName(), getFingerprint());
                    list.setFacetList(getLocalFacetList());
                    list.convertFacetValues();
                    list.setFinalProhibitions(finalProhibitions);
                    list.setSystemId(getSystemId());
                    list.setLineNumber(getLineNumber());
                    list.setGeneratedId(getGeneratedId());
                    list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    list.setExtendedTypes(extendedTypes);
                    list.setRedefinitionLevel(getRedefinitionLevel());
                    list.setSchemaDocumentURI(getSchemaDocumentURI());

                    simpleType = list;
                } else if (base instanceof UserUnionType || ((SimpleType) base).isUnionType()) {
                    boolean b = checkFacetsForUnionType(compiler);
                    if (!b) {
                        setFixupStatus(ValidationStatus.INVALID);
                        return false;
                    }
                    UserUnionType union = new UserUnionType(getConfiguration());
                    union.setBaseTypeReference(getBaseTypeReference());

                    if (base instanceof UserUnionType) {
                        union.setMemberTypeReferences(((UserUnionType) base).getMemberTypeReferences());
                    } else if (base instanceof SimpleTypeDefinition) {
                        union.setMemberTypeReferences(((SimpleTypeDefinition) base).members);
                    }

                    union.setDerivationMethod(getDerivationMethod());
                    union.setTypeName(getStructuredQName(), getFingerprint());
                    union.setFacetList(getLocalFacetList());
                    union.convertFacetValues();
                    union.setFinalProhibitions(finalProhibitions);
                    union.setSystemId(getSystemId());
                    union.setLineNumber(getLineNumber());
                    union.setGeneratedId(getGeneratedId());
                    union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    union.setExtendedTypes(extendedTypes);
                    union.setRedefinitionLevel(getRedefinitionLevel());
                    union.setSchemaDocumentURI(getSchemaDocumentURI());

                    simpleType = union;
                }

            }

            // Reached when the base is not a simple type, or is neither a list nor a union; the
            // result is then atomic. The same property copying as the list and union cases
            // follows.
            if (simpleType == null) {
                // the base type is neither a list nor a union type, so the result is atomic

                UserAtomicType atomic = new UserAtomicType(getConfiguration());
                atomic.setBaseTypeReference(getBaseTypeReference());
                atomic.setDerivationMethod(getDerivationMethod());
                atomic.setTypeName(getStructuredQName(), getFingerprint());
                atomic.setFacetList(getLocalFacetList());
                atomic.convertFacetValues();
                atomic.setFinalProhibitions(finalProhibitions);
                atomic.setSystemId(getSystemId());
                atomic.setLineNumber(getLineNumber());
                atomic.setGeneratedId(getGeneratedId());
                atomic.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                atomic.setExtendedTypes(extendedTypes);
                atomic.setRedefinitionLevel(getRedefinitionLevel());
                atomic.setSchemaDocumentURI(getSchemaDocumentURI());
                simpleType = atomic;
            }
        }

        // Merge the local enumeration facets with those of the base type
        simpleType.mergeEnumerationFacets(compiler);
        // Compute the extended facet list of the new type
        simpleType.getExtendedFacetList();

        // The new type takes over the context component of this definition
        simpleType.setContextComponent(this.getContextComponent());

        // Merging enumerations or computing the extended facet list can mark the built type
        // invalid, and that failure is passed back to this definition.
        if (simpleType.getValidationStatus() == ValidationStatus.INVALID) {
            setFixupStatus(ValidationStatus.INVALID);
            return false;
        }

        setFixupStatus(ValidationStatus.VALIDATED);

        // Add the anonymous type to the superSchema
        if (getName() == null) {
            // Unnamed types are added to the super schema as anonymous types here, because no
            // named lookup would otherwise reach them.
            getConfiguration().getSuperSchema().addAnonymousType(simpleType);
        }
        return true;
    }

    /**
     * Check the facets on this type to ensure that they are valid for a list type
     *
     * @param compiler The SchemaCompiler that is compiling the schema
     * @return true if all facets are valid for a list type; false if not valid
     * @throws SchemaException
     */

    private boolean checkFacetsForListType(SchemaCompiler compiler) throws SchemaException {
        // Only local facets are examined, not inherited ones. The classes are compared exactly, so
        // a subclass of one of these facet classes would not be rejected here.
        List<Facet> facets = getLocalFacetList();
        for (Facet facet : facets) {
            Class facetClass = facet.getClass();
            if (facetClass.equals(MaxExclusiveFacet.class)
                    || facetClass.equals(MaxInclusiveFacet.class)
                    || facetClass.equals(MinExclusiveFacet.class)
                    || facetClass.equals(MinInclusiveFacet.class)
                    || facetClass.equals(TotalDigitsFacet.class)
                    || facetClass.equals(FractionDigitsFacet.class)
                    ) {
                // Only the first disallowed facet is reported; the method returns at once.
                compiler.error("The " + facet.getName() + " facet is not allowed on the list type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Check the facets on this simple type to ensure they are valid for a union type
     *
     * @param compiler The schema compiler which is performing schema validation
     * @return true if the type is valid; false if it is invalid
     * @throws SchemaException
     */

    private boolean checkFacetsForUnionType(SchemaCompiler compiler) throws SchemaException {
        // A whitelist, unlike the blacklist used for lists: on a union, only pattern, enumeration
        // and assertion facets are accepted.
        List<Facet> facets = getLocalFacetList();

        for (Facet facet : facets) {
            Class facetClass = facet.getClass();
            // Facets of these three classes are skipped, and the loop moves on to the next facet.
            if (facetClass.equals(PatternFacet.class) || facetClass.equals(EnumerationFacet.class) || facetClass.equals(AssertionFacet.class)) {
                continue;
            }

            // all other facet types are not allowed
            compiler.error("The " + facet.getName() + " facet is not allowed on the union type " + getDescription(), this);
            // The first facet of any other class, for example a length facet, ends the check with
            // false after one error.
            return false;
        }
        return true;
    }


    /**
     * Check the facets on this type to ensure that they are valid for a restricted type
     *
     * @param base     the base type
     * @param compiler The compiler used to compile the schema
     * @throws SchemaException
     * @throws ValidationException
     */

    private void checkFacetsForRestrictedType(SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Each facet checks itself against this type and the base. Failures are not caught here
        // but propagate as exceptions, which makeSimpleTypeObject turns into compiler errors.
        List<Facet> facets = getLocalFacetList();
        for (Facet facet : facets) {
            facet.checkFacetRestriction(this, base, compiler);
        }
    }

    /**
     * Validate the resolved simple type, if there is one
     *
     * @param compiler the schema compiler
     * @return the result of validating the resolved type; false if the type has not been resolved
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Before a successful build there is nothing to validate, so the result is false rather
        // than an exception.
        if (simpleType != null) {
            return simpleType.validate(compiler);
        }
        return false;
    }

    @Override
    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
        // Forwards to the built type; on an unbuilt definition it throws
        // UnsupportedOperationException with a diagnostic message.
        if (simpleType != null) {
            return simpleType.getTypedValue(value, resolver, rules);
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    /**
     * Ask if the type is a built-in type
     *
     * @return false (a type defined in a schema is not a built-in type)
     */

    @Override
    public boolean isBuiltInType() {
        // A type defined by a schema document is never built-in, whether or not it has been built.
        return false;
    }

    /**
     * Ask whether this simple type is namespace-sensitive. Not available on an
     * unresolved definition.
     *
     * @throws UnsupportedOperationException always
     */

    @Override
    public boolean isNamespaceSensitive() {
        // This definition never answers this question itself; callers must ask the built simple
        // type instead.
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    /**
     * Validate that a primitive atomic value is a valid instance of the type. Checks
     * whether the value is in the lexical space of the type.
     *
     * @param primitiveValue the value to be checked
     * @param nsResolver     used to resolve QNames in the value
     * @param rules          the conversion rules
     * @return null if validation succeeds; or a ValidationFailure describing the validation failure
     * if validation fails.
     */

    @Override
    public ValidationFailure validateContent(CharSequence primitiveValue, NamespaceResolver nsResolver, ConversionRules rules) {
        // There are three outcomes: forward to the built type, return a failure if this definition
        // was marked invalid, or throw if it is simply unbuilt.
        if (simpleType != null) {
            return simpleType.validateContent(primitiveValue, nsResolver, rules);
        } else if (getValidationStatus() == ValidationStatus.INVALID) {
            return new ValidationFailure("Cannot validate value, because simple type definition is invalid");
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Only the built type is serialized; the definition itself has no serialized form.
        if (simpleType == null) {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
        simpleType.serialize(serializer);
    }

    @Override
    protected void serializeVariety(SchemaModelSerializer serializer) {
        // Always throws, since the variety belongs to the built list, union or atomic type.
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    /**
     * Generate the message to be displayed when an unresolved SimpleTypeDefinition
     * is passed to a routine that is only available for the resolved form
     *
     * @return the message
     */

    private String getUnresolvedMessage() {
        // The message combines this object's toString output, its description, its fingerprint and
        // the Clark-notation name that the name pool holds for that fingerprint.
        return "SimpleTypeDefinition " + this + " should have been resolved by now (" +
                getDescription() + ") #" +
                getFingerprint() + ": " + getNamePool().getClarkName(getFingerprint());
    }

}
