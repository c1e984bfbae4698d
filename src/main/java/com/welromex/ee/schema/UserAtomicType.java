package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.ValidationContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * The type object is an atomic type. The class is instantiated directly to represent user-defined
 * atomic types.
 */
public class UserAtomicType extends UserSimpleType implements AtomicType {

    /**
     * Null until isNamespaceSensitive first computes the answer, after which the cached Boolean is
     * returned.
     */
    private Boolean namespaceSensitive;

    /**
     * Counts validations done by the string converter while compilation is still possible.
     * Compilation is attempted once this count exceeds thresholdForCompilation.
     */
    private int counter = 0;
    private int thresholdForCompilation = 100;
    private boolean uncompilable = false;
    private AtomicTypeValidator compiledValidator;
    /**
     * The exact rules object the compiled validator was built with. The compiled validator is
     * reused only when the same instance is passed in again.
     */
    private ConversionRules compiledConversionRules;
    private StringConverter stringConverter;

    /**
     * These sets list the facet classes allowed for each family of primitive types. validate()
     * checks them by exact class, so a subclass of a listed facet is not accepted.
     */
    private static final Set<Class> STRING_FACETS = new HashSet<Class>(16);
    private static final Set<Class> BOOLEAN_FACETS = new HashSet<Class>(16);
    private static final Set<Class> ORDERED_FACETS = new HashSet<Class>(16);
    private static final Set<Class> CALENDAR_FACETS = new HashSet<Class>(16);
    private static final Set<Class> DECIMAL_FACETS = new HashSet<Class>(16);

    static {
        STRING_FACETS.add(LengthFacet.class);
        STRING_FACETS.add(MinLengthFacet.class);
        STRING_FACETS.add(MaxLengthFacet.class);
        STRING_FACETS.add(PatternFacet.class);
        STRING_FACETS.add(EnumerationFacet.class);
        STRING_FACETS.add(EnumerationFacetSet.class);
        STRING_FACETS.add(WhitespaceFacet.class);
        STRING_FACETS.add(AssertionFacet.class);
        STRING_FACETS.add(PreprocessFacet.class);
        BOOLEAN_FACETS.add(PatternFacet.class);
        BOOLEAN_FACETS.add(WhitespaceFacet.class);
        BOOLEAN_FACETS.add(AssertionFacet.class);
        BOOLEAN_FACETS.add(PreprocessFacet.class);
        ORDERED_FACETS.add(PatternFacet.class);
        ORDERED_FACETS.add(EnumerationFacet.class);
        ORDERED_FACETS.add(EnumerationFacetSet.class);
        ORDERED_FACETS.add(WhitespaceFacet.class);
        ORDERED_FACETS.add(MinInclusiveFacet.class);
        ORDERED_FACETS.add(MaxInclusiveFacet.class);
        ORDERED_FACETS.add(MinExclusiveFacet.class);
        ORDERED_FACETS.add(MaxExclusiveFacet.class);
        ORDERED_FACETS.add(AssertionFacet.class);
        ORDERED_FACETS.add(PreprocessFacet.class);
        CALENDAR_FACETS.add(PatternFacet.class);
        CALENDAR_FACETS.add(EnumerationFacet.class);
        CALENDAR_FACETS.add(EnumerationFacetSet.class);
        CALENDAR_FACETS.add(WhitespaceFacet.class);
        CALENDAR_FACETS.add(MinInclusiveFacet.class);
        CALENDAR_FACETS.add(MaxInclusiveFacet.class);
        CALENDAR_FACETS.add(MinExclusiveFacet.class);
        CALENDAR_FACETS.add(MaxExclusiveFacet.class);
        CALENDAR_FACETS.add(ExplicitTimezoneFacet.class);
        CALENDAR_FACETS.add(AssertionFacet.class);
        CALENDAR_FACETS.add(PreprocessFacet.class);
        DECIMAL_FACETS.add(TotalDigitsFacet.class);
        DECIMAL_FACETS.add(FractionDigitsFacet.class);
        DECIMAL_FACETS.add(PatternFacet.class);
        DECIMAL_FACETS.add(EnumerationFacet.class);
        DECIMAL_FACETS.add(EnumerationFacetSet.class);
        DECIMAL_FACETS.add(WhitespaceFacet.class);
        DECIMAL_FACETS.add(MinInclusiveFacet.class);
        DECIMAL_FACETS.add(MaxInclusiveFacet.class);
        DECIMAL_FACETS.add(MinExclusiveFacet.class);
        DECIMAL_FACETS.add(MaxExclusiveFacet.class);
        DECIMAL_FACETS.add(AssertionFacet.class);
        DECIMAL_FACETS.add(PreprocessFacet.class);
    }

    /**
     * Create a AtomicType
     *
     * @param config the Saxon Configuration
     */

    public UserAtomicType(EnterpriseConfiguration config) {
        setConfiguration(config);
        // The configured threshold replaces the default of 100. It can later be raised to
        // Integer.MAX_VALUE when compilation fails.
        thresholdForCompilation = config.getConfigurationProperty(Feature.THRESHOLD_FOR_COMPILING_TYPES);
    }

    /**
     * Test whether this SimpleType is an atomic type
     *
     * @return true if this is an atomic type
     */

    @Override
    public boolean isAtomicType() {
        return true;
    }

    /**
     * Ask whether this type is a plain type (a direct or indirect restriction of
     * xs:anySimpleType). This is the opposite of being a list or union type.
     *
     * @return true if this type is a plain type
     */

    @Override
    public boolean isPlainType() {
        return true;
    }

    /**
     * Determine whether this type is an ID type. This is true if the base type is an ID type.
     *
     * @return true if the type is an ID type
     */

    @Override
    public boolean isIdType() throws MissingComponentException {
        return getBaseType().isIdType();
    }

    /**
     * Determine whether this type is an IDREF type. This is true if the base type is an IDREF type.
     *
     * @return true if the type is an IDREF or IDREFS type
     */

    @Override
    public boolean isIdRefType() throws MissingComponentException {
        return getBaseType().isIdRefType();
    }

    /**
     * Determine whether the atomic type is a built-in type.
     *
     * @return true if the type is a built-in type
     */

    @Override
    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Get the one-letter code for the primitive type: used in diagnostics.
     *
     * @return one of the codes returned by AtomicValue#getAlphaCode
     */

    @Override
    public String getAlphaCode() {
        return ((AtomicType) getBuiltInBaseType()).getAlphaCode();
    }

    /**
     * Get the name of this type as a QName
     *
     * @return a StructuredQName representing the name of the type
     */

    @Override
    public StructuredQName getTypeName() {
        if (isAnonymousType()) {
            return null;
        }
        return getStructuredQName();
    }

    /**
     * Ask whether this type is a primitive type. Primitive types are the types which have
     * fingerprints. The only subtlety here is that xs:anyAtomicType is not considered primitive; nor
     * are the other built-in supertypes such as xs:numeric.
     *
     * @return true if the type is a built-in primitive type (including xs:error)
     */

    @Override
    public boolean isPrimitiveType() {
        return false;
    }

    /**
     * @return the UType: a value that encodes the type in a bit-significant way
     */
    @Override
    public UType getUType() {
        return getPrimitiveItemType().getUType();
    }
    
    /**
     * Ask whether instances of this type are ordered, given that they belong to an ordered
     * primitive type.
     *
     * @param optimistic
     *         if true, we are seeking a partial ordering that might or might
     *         not be true, depending on the actual values; if false, we seek a guaranteed
     *         total ordering.
     */
    @Override
    public boolean isOrdered(boolean optimistic) {
        return getPrimitiveItemType().isOrdered(optimistic);
    }

    /**
     * Ask whether this type is abstract, that is, whether there are
     * any instances of the type other than instances of its subtypes.
     * For an atomic type this is always false.
     */
    @Override
    public boolean isAbstract() {
        return false;
    }

    /**
     * Get a converter object that can be used to convert strings to values of this type.
     *
     * @param rules the conversion rules
     * @return a converter that implements the conversion
     */

    @Override
    public StringConverter getStringConverter(ConversionRules rules) {
        // The cache ignores the rules argument. Once a converter is cached, it is returned for
        // every later rules object, even though it was built from the first cacheable rules.
        if (stringConverter == null) {
                ItemType prim = getPrimitiveItemType();
                StringConverter result;
                // For an xs:string primitive, the choice depends on whether the built-in base is
                // exactly xs:string or a built-in subtype of it. Any other primitive is parsed by
                // the primitive's converter and then down-cast to this type, which applies the
                // facets.
                if (((AtomicType)prim).getFingerprint() == StandardNames.XS_STRING) {
                    if (this.getBuiltInBaseType() == BuiltInAtomicType.STRING) {
                        result = new StringConverter.StringToStringSubtype(rules, this);
                    } else {
                        result = new StringConverter.StringToDerivedStringSubtype(rules, this);
                    }
                } else {
                    StringConverter first = getPrimitiveItemType().getStringConverter(rules);
                    Converter.DownCastingConverter second = new Converter.DownCastingConverter(this, rules);
                    result = new StringConverter.StringToNonStringDerivedType(first, second);
                }
                // a converter that depends on validation parameters is not cached
                if (rules instanceof ValidationContext && ((ValidationContext)rules).hasValidationParams()) {
                    return result;
                }
                stringConverter = result;
        }
        return stringConverter;
    }

    /**
     * Validate this type definition, checking that every facet is applicable to the primitive type
     *
     * @param compiler the schema compiler, used for reporting errors
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) {
            return false;
        }
        // The base reference is redirected from the schema-document definition to its SimpleType.
        // This has to happen before getPrimitiveItemType, which casts the base type to ItemType.
        if (getBaseType() instanceof SimpleTypeDefinition) {
            SimpleType simpleType = ((SimpleTypeDefinition) getBaseType()).getSimpleType();
            getBaseTypeReference().setTarget(simpleType);
        }
        AtomicType prim = getPrimitiveItemType();
        // This stays null for a primitive not handled by the switch. Any facet on such a type is
        // then reported as not applicable, while a type with no facets passes.
        Set<Class> allowed = null;
        switch (prim.getFingerprint()) {
        case StandardNames.XS_STRING:
        case StandardNames.XS_HEX_BINARY:
        case StandardNames.XS_BASE64_BINARY:
        case StandardNames.XS_ANY_URI:
        case StandardNames.XS_QNAME:
        case StandardNames.XS_NOTATION:
            allowed = STRING_FACETS;
            break;
        case StandardNames.XS_BOOLEAN:
            allowed = BOOLEAN_FACETS;
            break;
        case StandardNames.XS_FLOAT:
        case StandardNames.XS_DOUBLE:
        case StandardNames.XS_DURATION:
        case StandardNames.XS_YEAR_MONTH_DURATION:
        case StandardNames.XS_DAY_TIME_DURATION:
            allowed = ORDERED_FACETS;
            break;
        case StandardNames.XS_DATE_TIME:
        case StandardNames.XS_TIME:
        case StandardNames.XS_DATE:
        case StandardNames.XS_G_YEAR_MONTH:
        case StandardNames.XS_G_YEAR:
        case StandardNames.XS_G_MONTH_DAY:
        case StandardNames.XS_G_DAY:
        case StandardNames.XS_G_MONTH:
            allowed = CALENDAR_FACETS;
            break;
        case StandardNames.XS_DECIMAL:
        case StandardNames.XS_INTEGER:
            allowed = DECIMAL_FACETS;
        }
        // Checking stops at the first facet that is not allowed. Only that one error is reported,
        // and false is returned.
        for (Facet fac : getExtendedFacetList()) {
            if (allowed == null || !allowed.contains(fac.getClass())) {
                compiler.error("The " + fac.getName() + " facet is not applicable to types derived from "
                                       + prim.getDisplayName() + " (cos-applicable-facets)", this);
                return false;
            }
        }
        return true;
    }

    /**
     * Determine whether a given item conforms to this type
     *
     * @param item The item to be tested
     * @param th TypeHierarchy
     * @return true if the item is an instance of this type; false otherwise
     */

    @Override
    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof AtomicValue &&
                Type.isSubType(((AtomicValue)item).getItemType(), this);
    }

    /**
     * Determine whether a type is compilable
     * @return true if the type can be compiled to bytecode
     */

    public boolean isCompilable() {
        // Namespace-sensitive bases and preprocess facets rule out bytecode compilation. In those
        // cases validation always goes through the string converter.
        BuiltInAtomicType base = (BuiltInAtomicType)getBuiltInBaseType();
        if (base.isNamespaceSensitive()) {
            return false;
        }
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validate a string against this type. Once the type has been used often enough,
     * a bytecode validator is compiled and used where possible.
     */

    @Override
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        // A compiled validator is used only for the rules instance it was built with. A call with
        // a different rules object falls through, and because the counter is already past the
        // threshold, compilation runs again and replaces the stored validator and rules.
        if (compiledValidator != null) {
            if (rules == compiledConversionRules) {
                return compiledValidator.validate(value);
            }
        } else if (!uncompilable) {
            // This is evaluated only while no compiled validator exists. Once true, the flag stays
            // set unless setUncompilable clears it.
            uncompilable = !isCompilable();
        }
        if (!uncompilable) {
            counter++;
            // With the default threshold of 100, the 101st validation through the converter
            // triggers compilation.
            if (counter > thresholdForCompilation) {
                Configuration config = getConfiguration();
                if (config.isLicensedFeature(1)
                        && config.getBooleanProperty(Feature.GENERATE_BYTE_CODE)) {
                    try {
                        CompilerService compilerService = new CompilerService(config, 50);
                        compiledValidator = compilerService.compileAtomicValidator(this, rules);
                        compiledConversionRules = rules;
                        if (compiledValidator != null) {
                            if (config.getBooleanProperty(Feature.DEBUG_BYTE_CODE)) {
                                config.getLogger().info("Compiled bytecode for type " + getDescription());
                            }
                            // The value that triggered compilation is validated by the new
                            // bytecode, not by the converter.
                            return compiledValidator.validate(value);
                        }
                    } catch (CannotCompileException e) {
                        // Both flags are set so that this type never attempts compilation again.
                        // The current value then goes through the converter below.
                        thresholdForCompilation = Integer.MAX_VALUE;
                        uncompilable = true;
                    }
                } else {
                    // When the feature is unlicensed or bytecode generation is off, compilation is
                    // abandoned for this type. It is not retried on later calls.
                    uncompilable = true;
                }
            }
        }

        StringConverter converter = getStringConverter(rules);
        // QName and NOTATION content needs in-scope namespaces to resolve prefixes, so a null
        // resolver is rejected here. Validation then uses the converter returned by
        // setNamespaceResolver.
        if (isNamespaceSensitive()) {
            if (nsResolver == null) {
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            } else {
                converter = (StringConverter) converter.setNamespaceResolver(nsResolver);
            }
        }
        return converter.validate(value);
    }

    /**
     * Convert a string to a typed value of this type
     */
    @Override
    public AtomicValue getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
        // Unlike validateContent, this method does not reject a null resolver; it is passed on to
        // the converter.
        StringConverter converter = getStringConverter(rules);
        assert converter != null;
        if (isNamespaceSensitive()) {
            converter = (StringConverter) converter.setNamespaceResolver(resolver);
        }
        ConversionResult result = converter.convertString(value);
        return result.asAtomic();
    }

    /**
     * Get the primitive type from which this type is derived
     *
     * @return the primitive item type
     */

    @Override
    public AtomicType getPrimitiveItemType() {
        // If the base is not an ItemType, the cast throws. This type is then its own primitive
        // when it derives directly from xs:anySimpleType or when its fingerprint is a primitive
        // one. Otherwise the failure is logged and rethrown.
        try {
            ItemType baseType = (ItemType)getBaseType();
            if (baseType.isPlainType()) {
                return (AtomicType)baseType.getPrimitiveItemType();
            } else {
                // A base that is not plain (a list or union) makes this type its own primitive.
                return this;
            }
        } catch (ClassCastException err) {
            if (getBaseType() == AnySimpleType.getInstance()) {
                return this;
            }
            if (Type.isPrimitiveAtomicType(getFingerprint())) {
                return this;
            }
            getConfiguration().getStandardErrorOutput().println("Internal failure on type " + getDescription());
            throw err;
        }
    }

    /**
     * @return the fingerprint of the primitive type
     */
    @Override
    public int getPrimitiveType() {
        SchemaType baseType = getBaseType();
        if (baseType.isAtomicType()) {
            return ((AtomicType)baseType).getPrimitiveType();
        } else {
            return getFingerprint();
        }
    }

    /**
     * Check whether this type uses namespace-sensitive content
     *
     * @return true if the type uses namespace-sensitive content
     */

    @Override
    public boolean isNamespaceSensitive() {
        // A MissingComponentException while walking the chain returns true without caching the
        // result, so a later call walks the chain again.
        Boolean sensitive = namespaceSensitive;
        if (sensitive == null) {
            SimpleType base = this;
            int fingerprint = base.getFingerprint();
            // walk up the base types until a built-in type is reached
            while (fingerprint > 1023) {
                SchemaType next = base.getBaseType();
                if (next instanceof ComplexType) {
                    try {
                        base = ((ComplexType) next).getSimpleContentType();
                    } catch (MissingComponentException e) {
                        return true;
                    }
                } else {
                    base = (SimpleType) next;
                }
                fingerprint = base.getFingerprint();
            }

            // The answer is true only when the built-in ancestor reached is xs:QName or
            // xs:NOTATION.
            namespaceSensitive = sensitive = (fingerprint == StandardNames.XS_QNAME ||
                                                      fingerprint == StandardNames.XS_NOTATION);
        }
        return sensitive;
    }


    /**
     * Get the item type of the atomic values that will be produced when an item
     * of this type is atomized
     *
     * @return the item type of the atomic values produced by atomization
     */
    @Override
    public AtomicType getAtomizedItemType() {
        return this;
    }

    /**
     * Ask whether values of this type are atomizable
     *
     * @return true unless it is known that these items will be elements with element-only
     *         content, in which case return false
     * @param th TypeHierarchy
     */

    @Override
    public boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    public String getSharedInstance(String value) {
        EnumerationFacetSet facet = (EnumerationFacetSet) getFacet(EnumerationFacet.class);
        // Without an enumeration facet, the input string itself is returned.
        if (facet == null) {
            return value;
        } else {
            return facet.getSharedInstance(value);
        }
    }

    /**
     * Return the expanded QName as a string.
     */

    @Override
    public String toString() {
        return getStructuredQName().getEQName();
    }

    /**
     * Return the name of the type for export, using the nearest named type if this type is anonymous.
     */

    @Override
    public String toExportString() {
        if (isAnonymousType()) {
            // An anonymous type has no exportable name, so it is exported under its nearest named
            // ancestor.
            return ((AtomicType) getNearestNamedType()).toExportString();
        } else {
            return toString();
        }
    }

    /**
     * Get a hashCode reflecting equality (that is, the same hashCode
     * value can be expected for two types that are deemed equal by
     * the equals() method)
     *
     * @return a hashCode reflecting equality
     */
    @Override
    public int hashCode() {
        return getFingerprint();
    }

    /**
     * Check that a given atomic value is valid against this atomic type.
     *
     * @param primValue    the atomic value (whose primitive type must match the primitive
     *                     type of this atomic type) (or null if using non-primitive value)
     * @param lexicalValue the original input value of the attribute (representing the same
     *                     value as primValue, but not necessarily in its canonical form). (or null if using primitive)
     * @return null if validation succeeds, or a ValidationFailure if validation
     *         fails.
     */
    @Override
    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, ConversionRules rules) {
        // A non-primitive built-in base, such as a built-in subtype of xs:decimal, applies its own
        // built-in constraints first. Its failure is returned before any facet of this type is
        // checked.
        BuiltInAtomicType base = (BuiltInAtomicType)getBuiltInBaseType();
        if (!base.isPrimitiveType()) {
            ValidationFailure vf = base.validate(primValue, lexicalValue, rules);
            if (vf != null) {
                return vf;
            }
        }
        // Facets are checked only after the built-in base check has passed.
        return checkAgainstFacets(primValue, lexicalValue, getExtendedFacetList(), rules);
    }

    /**
     * Serialize the variety of this type and the name of its primitive type.
     *
     * @param serializer provides the internal export logic.
     * @throws net.sf.saxon.trans.XPathException if any failure occurs.
     */
    @Override
    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "atomic");
        // The primitive type name is prefixed with "#".
        serializer.emitAttribute("primitiveType", "#" + getPrimitiveItemType().getName());
    }

    /**
     * If this is a plain union type, get the plain types in the transitive
     * membership
     *
     * @return for a plain union, the member types (they are necessarily atomic
     *         types); for all other types, the type itself
     */
    @Override
    public Set<? extends PlainType> getPlainMemberTypes() {
        // An atomic type is its only plain member.
        return Collections.singleton(this);
    }

    /**
     * Setting this to true stops all further compilation attempts. Setting it to false does not
     * lower a threshold that was raised after a failed compile.
     */
    public void setUncompilable(boolean flag) {
        uncompilable = flag;
    }
}
