package com.welromex.ee.schema;

import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * The abstract base of the user-defined simple types: atomic, list and union types, and the
 * simple type definitions read from schema documents before they are resolved to one of these.
 * It holds the facets of the type (those declared on it, and the extended list that adds the
 * facets inherited from the base type), applies whitespace processing and the saxon:preprocess
 * facet, checks values against the facets, and implements the rules for derivation of simple
 * types (XML Schema Part 1, 3.16.6).
 */
public abstract class UserSimpleType extends UserDefinedType implements SimpleType, SerializableSchemaComponent {

    private List<Facet> localFacets = Collections.emptyList();
    private List<Facet> extendedFacets;
    private SchemaComponent contextComponent;
    private boolean elaborated = false;

    /**
     * A simple type is always simple
     *
     * @return true
     */

    @Override
    public boolean isSimpleType() {
        return true;
    }

    /**
     * Ask whether this is a list type; true only for list types
     *
     * @return false unless overridden
     */

    @Override
    public boolean isListType() {
        return false;
    }

    /**
     * Ask whether this is a union type; true only for union types
     *
     * @return false unless overridden
     */

    @Override
    public boolean isUnionType() {
        return false;
    }

    /**
     * Ask whether this is an ID type: a type derived from xs:ID
     *
     * @return true if the base type is an ID type
     * @throws MissingComponentException if the base type is missing
     */

    @Override
    public boolean isIdType() throws MissingComponentException {
        SchemaType t = resolved(this);
        return t != this ? t.isIdType() : resolved(getBaseType()).isIdType();
    }

    /**
     * Ask whether this is an IDREF or IDREFS type: a type derived from one of them
     *
     * @return true if the base type is an IDREF type
     * @throws MissingComponentException if the base type is missing
     */

    @Override
    public boolean isIdRefType() throws MissingComponentException {
        SchemaType t = resolved(this);
        return t != this ? t.isIdRefType() : resolved(getBaseType()).isIdRefType();
    }

    /**
     * Get the name of this type as an EQName, Q{uri}local
     *
     * @return the EQName, or null if the type has no name
     */

    @Override
    public String getEQName() {
        StructuredQName name = getStructuredQName();
        return name == null ? null : name.getEQName();
    }

    /**
     * Set the facets declared on this type (not those inherited from the base type)
     *
     * @param facets the local facets
     */

    public void setFacetList(List<Facet> facets) {
        this.localFacets = facets;
        this.extendedFacets = null;
    }

    /**
     * Get the facets declared on this type
     *
     * @return the local facets, not including those inherited from the base type
     */

    public List<Facet> getLocalFacetList() {
        return localFacets;
    }

    /**
     * Get all the facets that apply to values of this type: the local facets (several pattern
     * facets of this derivation step being joined as alternatives into one), followed by the facets
     * of the base type that are not replaced by local facets of the same kind. Pattern and
     * assertion facets of the base type always apply.
     *
     * @return the facets that a value of this type must satisfy
     */

    public List<Facet> getExtendedFacetList() {
        if (extendedFacets == null) {
            extendedFacets = addInheritedFacets(joinPatterns(localFacets));
        }
        return extendedFacets;
    }

    private static List<Facet> joinPatterns(List<Facet> facets) {
        List<PatternFacet> patterns = new ArrayList<>();
        for (Facet f : facets) {
            if (f instanceof PatternFacet) {
                patterns.add((PatternFacet) f);
            }
        }
        if (patterns.size() < 2) {
            return facets;
        }
        List<Facet> result = new ArrayList<>(facets.size());
        try {
            for (Facet f : facets) {
                if (f == patterns.get(0)) {
                    result.add(PatternFacet.makeDisjunction(patterns));
                } else if (!(f instanceof PatternFacet)) {
                    result.add(f);
                }
            }
        } catch (SchemaException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * Add to the facets of this type the facets inherited from the base type
     *
     * @param localFacets the facets of this type
     * @return the facets of this type followed by those inherited from the base type
     */

    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        if (getDerivationMethod() != DERIVATION_RESTRICTION) {
            return localFacets;
        }
        SchemaType base = resolved(getBaseType());
        if (!(base instanceof UserSimpleType)) {
            return localFacets;
        }
        List<Facet> result = new ArrayList<>(localFacets);
        for (Facet f : ((UserSimpleType) base).getExtendedFacetList()) {
            if (f instanceof PatternFacet || f instanceof AssertionFacet || !hasFacetOfKind(localFacets, f)) {
                result.add(f);
            }
        }
        return result;
    }

    private static boolean hasFacetOfKind(List<Facet> facets, Facet facet) {
        for (Facet f : facets) {
            if (f.getName().equals(facet.getName())) {
                return true;
            }
        }
        return false;
    }

    private static SchemaType resolved(SchemaType type) {
        if (type instanceof SimpleTypeDefinition && ((SimpleTypeDefinition) type).getSimpleType() != null) {
            return ((SimpleTypeDefinition) type).getSimpleType();
        }
        return type;
    }

    /**
     * Get the facet of a given class that applies to this type. Asking for
     * EnumerationFacet gives the EnumerationFacetSet into which the enumerations are merged.
     *
     * @param facetClass the class of facet required
     * @return the facet (local or inherited) of that class, or null if there is none
     */

    public Facet getFacet(Class<? extends Facet> facetClass) {
        for (Facet f : getExtendedFacetList()) {
            if (f.getClass() == facetClass || (facetClass == EnumerationFacet.class && f instanceof EnumerationFacetSet)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Convert the values of the local range facets to the value space of the base type. If a value
     * cannot be converted the type is marked invalid.
     */

    public void convertFacetValues() {
        try {
            convertFacetValues(null);
        } catch (SchemaException e) {
            throw new IllegalStateException(e);
        }
    }

    private void convertFacetValues(SchemaCompiler compiler) throws SchemaException {
        SchemaType base = resolved(getBaseType());
        if (!(base instanceof SimpleType)) {
            return;
        }
        for (Facet f : localFacets) {
            if (f instanceof ValueRangeFacet && ((ValueRangeFacet) f).requiredValue == null) {
                try {
                    ((ValueRangeFacet) f).convertToTargetType((SimpleType) base, getConfiguration());
                } catch (SchemaException e) {
                    if (compiler != null) {
                        compiler.error("The value of the " + f.getName() + " facet of the type " + getDescription() +
                                               " is not valid for the base type " + base.getDescription() + ": " + e.getMessage(), this);
                    }
                    setValidationStatus(ValidationStatus.INVALID);
                }
            }
        }
    }

    /**
     * Merge the enumeration facets declared on this type into a single EnumerationFacetSet, whose
     * values are typed by the base type. A value that is not valid for the base type is reported
     * and the type is marked invalid.
     *
     * @param compiler the schema compiler, to which errors are reported
     * @throws SchemaException if the error listener rejects a reported error
     */

    public void mergeEnumerationFacets(SchemaCompiler compiler) throws SchemaException {
        List<Facet> merged = new ArrayList<>(localFacets.size());
        EnumerationFacetSet set = null;
        SimpleType base = (SimpleType) resolved(getBaseType());
        ConversionRules rules = getConfiguration().getConversionRules().copy();
        if (compiler.getPreparedSchema() != null) {
            rules.setNotationSet(compiler.getPreparedSchema());
        }
        for (Facet f : localFacets) {
            if (f instanceof EnumerationFacet) {
                EnumerationFacet e = (EnumerationFacet) f;
                if (set == null) {
                    set = new EnumerationFacetSet();
                    set.setMessage(e.getMessage());
                    merged.add(set);
                }
                try {
                    set.addEnumerationValue(base.getTypedValue(e.getValue(), e.getNamespaceContext(), rules), e.getValue());
                } catch (ValidationException err) {
                    compiler.error("Enumeration value " + Err.wrap(e.getValue(), Err.VALUE) +
                                           " is not valid for the base type " + base.getDescription() + ": " + err.getMessage(), this);
                    setValidationStatus(ValidationStatus.INVALID);
                    return;
                }
            } else {
                merged.add(f);
            }
        }
        if (set != null) {
            setFacetList(merged);
        }
    }

    /**
     * Check an atomic value against a list of facets
     *
     * @param value        the value, already valid against the built-in base type
     * @param lexicalValue the lexical form of the value, after whitespace processing, which
     *                     pattern facets are matched against; if null, the string value is used
     * @param facets       the facets to be checked
     * @param rules        the conversion rules
     * @return null if the value satisfies every facet; otherwise a failure naming the first
     *         facet it breaks
     */

    public ValidationFailure checkAgainstFacets(AtomicValue value, CharSequence lexicalValue, List<Facet> facets, ConversionRules rules) {
        CharSequence lexical = lexicalValue == null
                ? value.getStringValueCS()
                : Whitespace.applyWhitespaceNormalization(getWhitespaceAction(), lexicalValue);
        for (Facet f : facets) {
            boolean ok;
            if (f instanceof PatternFacet) {
                ok = ((PatternFacet) f).getRegularExpression().matches(lexical);
            } else if (f instanceof AssertionFacet) {
                ok = ((AssertionFacet) f).testAtomicValue(value, rules);
            } else {
                ok = f.testAtomicValue(value);
            }
            if (!ok) {
                return makeValidationFailure(value, this, f);
            }
        }
        return null;
    }

    /**
     * Make the failure reported when a value breaks a facet. The message names the facet and its
     * value; a message given for the facet in the schema (saxon:message) replaces the text of an
     * assertion failure, and is added to the text for other facets.
     *
     * @param value the value that breaks the facet
     * @param type  the type whose facet it is
     * @param facet the facet that is broken
     * @return the validation failure
     */

    public static ValidationFailure makeValidationFailure(AtomicSequence value, SimpleType type, Facet facet) {
        String message;
        if (facet instanceof AssertionFacet && facet.getMessage() != null) {
            message = facet.getMessage();
        } else {
            String kind = facet instanceof AssertionFacet ? "does not satisfy the assertion"
                    : facet instanceof EnumerationFacetSet ? "does not match any of the values in the enumeration facet"
                    : "contravenes the " + facet.getName() + " facet";
            message = "Value " + Err.wrap(value.getStringValueCS(), Err.VALUE) + " " + kind + " " +
                    Err.wrap(facet.getValue(), Err.VALUE) + " of the type " + type.getDescription();
            if (facet.getMessage() != null) {
                message += ". " + facet.getMessage();
            }
        }
        ValidationFailure vf = new ValidationFailure(message);
        vf.setConstraintReference(2, facet.getConstraintName(), "1");
        vf.setSchemaType(type);
        return vf;
    }

    /**
     * Get the built-in type from which this type is derived, following base types (and, for a
     * restriction of a complex type with simple content, its content type)
     *
     * @return the nearest built-in ancestor type
     */

    @Override
    public SchemaType getBuiltInBaseType() {
        SchemaType t = this;
        while (t instanceof UserDefinedType) {
            if (t instanceof ComplexType) {
                try {
                    t = ((ComplexType) t).getSimpleContentType();
                } catch (MissingComponentException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                t = resolved(t.getBaseType());
            }
        }
        return t;
    }

    /**
     * Get the whitespace action of the type: that of its whiteSpace facet, or else that of the
     * base type. List types collapse whitespace; union types leave it to their member types.
     *
     * @return one of {@link Whitespace#PRESERVE}, {@link Whitespace#REPLACE}, {@link Whitespace#COLLAPSE}
     */

    @Override
    public int getWhitespaceAction() {
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof WhitespaceFacet) {
                return ((WhitespaceFacet) f).getWhitespaceAction();
            }
        }
        if (isListType()) {
            return Whitespace.COLLAPSE;
        }
        if (isUnionType()) {
            return Whitespace.PRESERVE;
        }
        SchemaType base = resolved(getBaseType());
        if (base instanceof ComplexType) {
            try {
                base = ((ComplexType) base).getSimpleContentType();
            } catch (MissingComponentException e) {
                throw new IllegalStateException(e);
            }
        }
        return base instanceof SimpleType ? ((SimpleType) base).getWhitespaceAction() : Whitespace.PRESERVE;
    }

    private PreprocessFacet getPreprocessFacet() {
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                return (PreprocessFacet) f;
            }
        }
        return null;
    }

    /**
     * Apply the saxon:preprocess facet, if there is one, to a lexical form before validation
     *
     * @param input the lexical form as supplied
     * @return the lexical form to be validated
     * @throws ValidationException if the preprocess action fails
     */

    @Override
    public CharSequence preprocess(CharSequence input) throws ValidationException {
        PreprocessFacet p = getPreprocessFacet();
        return p == null ? input : p.preprocess(input);
    }

    /**
     * Apply the reverse of the saxon:preprocess facet, if there is one, to a canonical form
     *
     * @param input the canonical lexical form
     * @return the form to be presented
     * @throws ValidationException if the reverse action fails
     */

    @Override
    public CharSequence postprocess(CharSequence input) throws ValidationException {
        PreprocessFacet p = getPreprocessFacet();
        return p == null ? input : p.postprocess(input);
    }

    /**
     * Get the typed value of a node annotated with this type
     *
     * @param node the node
     * @return the typed value, computed from the string value of the node
     * @throws XPathException if the string value is not valid for the type
     */

    @Override
    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        return getTypedValue(node.getStringValueCS(),
                             isNamespaceSensitive() ? new InscopeNamespaceResolver(node) : null,
                             getConfiguration().getConversionRules());
    }

    /**
     * Check that an expression producing the content of an element or attribute of this type is
     * suitable: a simple type allows no element children
     *
     * @param expression the expression that computes the content
     * @param kind       the kind of node (element or attribute) being constructed
     * @throws XPathException if the expression cannot deliver valid content
     */

    @Override
    public void analyzeContentExpression(Expression expression, int kind) throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, kind);
    }

    /**
     * Check that this type is validly derived from a given type
     *
     * @param base  the type from which derivation is tested
     * @param block the derivation methods that are blocked
     * @throws SchemaException if the derivation is not allowed
     */

    @Override
    public void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        String reason = isTypeDerivationOK(this, base, block);
        if (reason != null) {
            throw new SchemaException(reason);
        }
    }

    /**
     * Test whether a simple type is validly derived from a given type, following the rule
     * "Type Derivation OK (Simple)" of XML Schema Part 1 (3.16.6.3)
     *
     * @param derived the simple type being tested
     * @param base    the type from which it should be derived
     * @param block   the derivation methods that are blocked
     * @return null if the derivation is allowed, or a message giving the reason it is not
     */

    public static String isTypeDerivationOK(SimpleType derived, SchemaType base, int block) {
        derived = (SimpleType) resolved(derived);
        base = resolved(base);
        if (derived == base || derived.isSameType(base)) {
            return null;
        }
        if ((block & DERIVATION_RESTRICTION) != 0) {
            return "Derivation by restriction is blocked";
        }
        SchemaType derivedBase = resolved(derived.getBaseType());
        if (derivedBase == null) {
            return "Type " + derived.getDescription() + " is not derived from " + base.getDescription();
        }
        if ((derivedBase.getFinalProhibitions() & DERIVATION_RESTRICTION) != 0) {
            return "The base type of " + derived.getDescription() + " does not allow derivation by restriction";
        }
        if (derivedBase == base || derivedBase.isSameType(base)) {
            return null;
        }
        if (derivedBase != AnyType.getInstance() && derivedBase instanceof SimpleType &&
                isTypeDerivationOK((SimpleType) derivedBase, base, block) == null) {
            return null;
        }
        if ((derived.isListType() || derived.isUnionType()) && base == AnySimpleType.getInstance()) {
            return null;
        }
        if (base instanceof UserUnionType && ((UserUnionType) base).getExtendedFacetList().isEmpty()) {
            try {
                for (SimpleType member : ((UserUnionType) base).getMemberTypes()) {
                    if (isTypeDerivationOK(derived, member, block) == null) {
                        return null;
                    }
                }
            } catch (MissingComponentException e) {
                return e.getMessage();
            }
        } else if (base instanceof UnionType && !(base instanceof UserUnionType)) {
            try {
                for (PlainType member : ((UnionType) base).getPlainMemberTypes()) {
                    if (member instanceof SchemaType && isTypeDerivationOK(derived, (SchemaType) member, block) == null) {
                        return null;
                    }
                }
            } catch (MissingComponentException e) {
                return e.getMessage();
            }
        }
        return "Type " + derived.getDescription() + " is not validly derived from " + base.getDescription();
    }

    /**
     * Code exported for JavaScript cannot test schema-defined types
     *
     * @param knownToBe     a type that the item is already known to belong to
     * @param targetVersion the version of the JavaScript platform
     * @return never returns normally
     * @throws XPathException always, since the JavaScript platform has no schema types
     */

    public String generateJavaScriptItemTypeTest(ItemType knownToBe, int targetVersion) throws XPathException {
        throw new XPathException("The schema-defined type " + getDescription() + " cannot be used in code exported for JavaScript", "SXJS0001");
    }

    /**
     * Code exported for JavaScript cannot convert values to schema-defined types
     *
     * @param errorCode     the error code to be used on failure
     * @param targetVersion the version of the JavaScript platform
     * @return never returns normally
     * @throws XPathException always, since the JavaScript platform has no schema types
     */

    public String generateJavaScriptItemTypeAcceptor(String errorCode, int targetVersion) throws XPathException {
        throw new XPathException("The schema-defined type " + getDescription() + " cannot be used in code exported for JavaScript", "SXJS0001");
    }

    /**
     * Set the component in which this (anonymous) type is defined: the element or attribute
     * declaration, or the complex type
     *
     * @param component the containing component
     */

    public void setContextComponent(SchemaComponent component) {
        this.contextComponent = component;
    }

    /**
     * Get the component in which this type is defined, for an anonymous type
     *
     * @return the containing component, or null
     */

    public SchemaComponent getContextComponent() {
        return contextComponent;
    }

    /**
     * Look for circular definitions: a type that is its own base type, list item type or union
     * member, directly or indirectly
     *
     * @param stack    the components being walked over
     * @param compiler the schema compiler
     * @throws SchemaException if a cycle is found and the error listener rejects the error
     */

    @Override
    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        if (stack.contains(this)) {
            compiler.error("The definition of the simple type " + getDescription() + " is circular", this);
            setValidationStatus(ValidationStatus.INVALID);
            return;
        }
        stack.push(this);
        try {
            List<TypeReference> refs = new ArrayList<>();
            if (getBaseTypeReference() != null) {
                refs.add(getBaseTypeReference());
            }
            if (this instanceof UserListType && ((UserListType) this).getItemTypeReference() != null) {
                refs.add(((UserListType) this).getItemTypeReference());
            }
            if (this instanceof UserUnionType) {
                refs.addAll(((UserUnionType) this).getMemberTypeReferences());
            }
            for (TypeReference ref : refs) {
                SchemaComponent target = ref.isResolved() ? ref.getTarget()
                        : compiler.getPreparedSchema() == null ? null
                        : compiler.getPreparedSchema().getType(ref.getTargetComponentName());
                if (target instanceof UserSimpleType) {
                    ((UserSimpleType) target).lookForCycles(stack, compiler);
                }
            }
        } finally {
            stack.pop();
        }
    }

    /**
     * Validate this type definition: the base type (and item type of a list) must be valid, and
     * the base type must allow derivation by restriction
     *
     * @param compiler the schema compiler, to which errors are reported
     * @return true if the type is valid
     * @throws SchemaException if the error listener rejects a reported error
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getValidationStatus() == ValidationStatus.INVALID) {
            return false;
        }
        if (getValidationStatus() != ValidationStatus.UNVALIDATED) {
            return true;
        }
        setValidationStatus(ValidationStatus.VALIDATING);
        SchemaType base = resolved(getBaseType());
        if (base instanceof UserSchemaComponent && !((UserSchemaComponent) base).validate(compiler)) {
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }
        if (getDerivationMethod() == DERIVATION_RESTRICTION && base != AnySimpleType.getInstance() &&
                !base.allowsDerivation(DERIVATION_RESTRICTION)) {
            compiler.error("The base type " + base.getDescription() + " of the type " + getDescription() +
                                   " does not allow derivation by restriction (st-props-correct.3)", this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }
        if (this instanceof ListType) {
            SimpleType item = ((ListType) this).getItemType();
            if (item instanceof UserSchemaComponent && !((UserSchemaComponent) item).validate(compiler)) {
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
        }
        completeFacets(compiler);
        if (getValidationStatus() == ValidationStatus.INVALID) {
            return false;
        }
        setValidationStatus(ValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Convert the values of the local facets to the value space of the base type, and merge the
     * enumerations into one set, where that was not done when the type was built (as for a type
     * loaded from an exported schema component model)
     *
     * @param compiler the schema compiler, to which errors are reported
     * @throws SchemaException if the error listener rejects a reported error
     */

    private void completeFacets(SchemaCompiler compiler) throws SchemaException {
        convertFacetValues(compiler);
        for (Facet f : localFacets) {
            if (f instanceof EnumerationFacet) {
                mergeEnumerationFacets(compiler);
                break;
            }
        }
    }

    /**
     * Complete the type once the schema is known to be complete (for a simple type definition
     * read from a schema document, the type it resolves to is completed): the base type is elaborated
     * first, so that the facets this type inherits are complete; then the values of the local
     * facets are converted to the value space of the base type (enumerations being merged into
     * one set) if that has not been done when the type was built, and the extended facet list is
     * computed
     *
     * @param compiler the schema compiler
     * @throws SchemaException if elaboration of the base type fails
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        if (elaborated) {
            return;
        }
        elaborated = true;
        if (this instanceof SimpleTypeDefinition) {
            UserSimpleType resolvedType = ((SimpleTypeDefinition) this).getSimpleType();
            if (resolvedType != null) {
                resolvedType.elaborate(compiler);
            }
            return;
        }
        SchemaType base = resolved(getBaseType());
        if (base instanceof UserSimpleType) {
            ((UserSimpleType) base).elaborate(compiler);
        }
        completeFacets(compiler);
        extendedFacets = null;
        getExtendedFacetList();
    }

    /**
     * Write this type to a schema model serializer: a simpleType element with its identity,
     * name, base type, final prohibitions and variety, and the local facets as children
     *
     * @param serializer the schema model serializer
     * @throws XPathException if writing fails
     */

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("simpleType");
        serializer.emitAttribute("id", serializer.getId(this, true));
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        serializer.emitAttribute("base", serializer.getTypeLink(resolved(getBaseType())));
        if (getFinalProhibitions() != 0) {
            serializer.emitAttribute("final", finalString(getFinalProhibitions()));
        }
        if (getSystemId() != null) {
            serializer.emitAttribute("module", getSystemId());
            serializer.emitAttribute("line", getLineNumber() + "");
        }
        serializeVariety(serializer);
        for (Facet f : localFacets) {
            f.serializeFacet(serializer);
        }
        serializer.endElement();
    }

    private static String finalString(int prohibitions) {
        StringBuilder sb = new StringBuilder();
        if ((prohibitions & DERIVATION_RESTRICTION) != 0) {
            sb.append("restriction ");
        }
        if ((prohibitions & DERIVATION_LIST) != 0) {
            sb.append("list ");
        }
        if ((prohibitions & DERIVATION_UNION) != 0) {
            sb.append("union ");
        }
        if ((prohibitions & DERIVATION_EXTENSION) != 0) {
            sb.append("extension ");
        }
        return sb.toString().trim();
    }

    /**
     * Write the variety of the type (atomic, list or union) and the components it depends on, as
     * attributes of the simpleType element
     *
     * @param serializer the schema model serializer
     * @throws XPathException if writing fails
     */

    protected abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;

    /**
     * Get this type as a function item, with the properties of a Simple Type Definition in the
     * XSD component model: name, target namespace, base type definition, final, context,
     * variety, facets, and the primitive type, item type or member types according to the
     * variety
     *
     * @return the function item representing the type
     */

    @Override
    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Simple Type Definition");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    return isAnonymousType() ? EmptySequence.getInstance() : new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return isAnonymousType() ? EmptySequence.getInstance() : new AnyURIValue(getTargetNamespace());
                case "base type definition":
                    return SerializableSchemaComponent.componentAsFunction(resolved(getBaseType()));
                case "final": {
                    List<StringValue> list = new ArrayList<>();
                    for (String s : finalString(getFinalProhibitions()).split(" ")) {
                        if (!s.isEmpty()) {
                            list.add(new StringValue(s));
                        }
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "context":
                    return contextComponent == null ? EmptySequence.getInstance()
                            : SerializableSchemaComponent.componentAsFunction(contextComponent);
                case "variety":
                    return new StringValue(isListType() ? "list" : isUnionType() ? "union" : "atomic");
                case "facets": {
                    List<Function> list = new ArrayList<>();
                    for (Facet f : getExtendedFacetList()) {
                        list.add(f.getFacetAsFunctionItem());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "primitive type definition":
                    return this instanceof AtomicType
                            ? SerializableSchemaComponent.componentAsFunction((SchemaType) ((AtomicType) this).getPrimitiveItemType())
                            : EmptySequence.getInstance();
                case "item type definition":
                    return this instanceof ListType
                            ? SerializableSchemaComponent.componentAsFunction(((ListType) this).getItemType())
                            : EmptySequence.getInstance();
                case "member type definitions": {
                    if (!(this instanceof UserUnionType)) {
                        return EmptySequence.getInstance();
                    }
                    List<Function> list = new ArrayList<>();
                    for (SimpleType member : ((UserUnionType) this).getMemberTypes()) {
                        list.add(SerializableSchemaComponent.componentAsFunction(member));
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
