package com.welromex.ee.schema;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * This is an abstract class from which all SimpleType and ComplexType components are derived.
 * It implements the net.sf.saxon.type.SchemaType interface, so that all the information
 * about a type (simple or complex) can be obtained through SchemaType methods.
 */
public abstract class UserDefinedType extends SchemaStructure implements UserSchemaComponent, SchemaType {

    /**
     * Name of the containing element declaration or attribute declaration (for local types)
     */

    private StructuredQName containingDeclarationName;

    /**
     * Indicator (for local types) whether the containing declaration is an element declaration
     */

    private boolean containingDeclarationIsElement = true;

    /**
     * Restriction is the default until a derivation method is set.
     */
    private int derivation = SchemaType.DERIVATION_RESTRICTION;

    /**
     * Fingerprint of the type
     */

    private int fingerprint = -1;

    /**
     * Stays null for an anonymous type. Methods that dereference it, such as getName and
     * getDisplayName, need a named type.
     */
    private StructuredQName qName = null;

    private TypeReference baseTypeReference;

    /**
     * A bit set of blocked derivation methods. Zero allows every method.
     */
    protected int finalProhibitions = 0;

    /**
     * Created lazily by registerExtensionType. Null means no extension types have been registered.
     */
    protected Set<UserComplexType> extendedTypes;

     /**
     * Get the local name of the type
     *
     * @see #isAnonymousType
     */
    @Override
    public String getName() {
       return getStructuredQName().getLocalPart();
    }

    /**
     * Get the target namespace of the type
     * @return the target namespace
     */

    @Override
    public String getTargetNamespace() {
        return getStructuredQName().getURI();
    }

    /**
     * Return true if the component is external as defined by the XSD specification
     */

    public boolean isExternalType() {
        return false;
    }

    /**
     * Get fingerprint, allocated from the name pool. This identifies
     * the name of the type for the purposes of matching and display.
     */

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the name of this type as a structured QName.
     * @return null if the object is anonymous
     */

    @Override
    public StructuredQName getStructuredQName() {
        return qName;
    }

    /**
     * Get the name of this type as an EQName. Always returns null.
     */

    @Override
    public String getEQName() {
        return null;
    }

    /**
     * Ask if the type is anonymous
     *
     * @return true if the type is anonymous
     */

    @Override
    public boolean isAnonymousType() {
        // The fingerprint is tested first, so an unnamed type with a null name never reaches
        // getTargetNamespace. A generated name in the reserved anonymous-type namespace also
        // counts as anonymous.
        return fingerprint == -1 || getTargetNamespace().equals("http://ns.welromex.com/anonymous-type");
    }

    /**
     * Set the name of the type
     * @param name the name of the type (null if anonymous)
     * @param fingerprint the type's fingerprint identifying the name within a name pool
     */

    public void setTypeName(StructuredQName name, int fingerprint) {
        // The name and fingerprint must describe the same name. A fingerprint of -1 marks the type
        // as anonymous.
        this.qName = name;
        this.fingerprint = fingerprint;
    }

    /**
     * Get the reference to the base type from which this type is derived
     *
     * @return a reference to the base type
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the fingerprint of the base type
     *
     * @return the fingerprint of the base type, or -1 if there is no base type reference
     */

    public int getBaseTypeFingerprint() {
        // Returns -1 when no base reference has been set.
        return (baseTypeReference == null ? -1 : baseTypeReference.getTargetFingerprint());
    }

    /**
     * Get the display name of the type
     * @return the name of the type
     */

    @Override
    public String getDisplayName() {
        return getStructuredQName().getDisplayName();
    }

    /**
     * Return true if the components are complex (complex type only)
     */

    @Override
    public final boolean isComplexType() {
        return !isSimpleType();
    }

    /**
     * Get the bitwise combination of the BLOCK attributes; always zero
     */

    @Override
    public int getBlock() {
        return 0;
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Gets the type from which this one is derived by restriction or extension.
     * If no base type reference is set, returns xs:anySimpleType for a simple type or xs:anyType otherwise
     */

    @Override
    public SchemaType getBaseType() {
        // With no base reference, the base is xs:anySimpleType for a simple type and xs:anyType
        // for a complex one.
        if (baseTypeReference == null) {
                if (isSimpleType()) {
                    return AnySimpleType.getInstance();
                } else {
                    return AnyType.getInstance();
                }
        } else {
            try {
                return (SchemaType)baseTypeReference.getTarget();
            } catch (MissingComponentException e) {
                // An unresolved base becomes an unchecked IllegalStateException, so callers of
                // getBaseType never see MissingComponentException.
                throw new IllegalStateException(e);
            }
        }
    }


    public void setBaseTypeReference(TypeReference baseType) {
        this.baseTypeReference = baseType;
    }


    /**
     * Get the method of derivation of this type:
     * one of derivation_restriction, derivation_extension,
     * derivation_list or derivation_union.
     */

    @Override
    public int getDerivationMethod() {
        return derivation;
    }

    /**
     * Determine whether the type allows derivation by the given method
     */

    @Override
    public boolean allowsDerivation(int derivation) {
        // This is a bitwise test. For example, finalProhibitions set to RESTRICTION|EXTENSION
        // blocks those two methods and still allows LIST.
        return (finalProhibitions & derivation) == 0;
    }

    @Override
    public int getFinalProhibitions() {
        return finalProhibitions;
    }

    /**
     * Set the derivation method to a string
     *
     * @param method "restriction", "list", "union", or "extension", corresponding to SchemaType.DERIVATION_
     * @throws net.sf.saxon.type.SchemaException if the method name is invalid
     */

    public void setDerivationMethodName(String method) throws SchemaException {
        // Names are matched exactly and are case-sensitive. Any other string, including
        // "Restriction", throws.
        if (method.equals("restriction")) {
            derivation = SchemaType.DERIVATION_RESTRICTION;
        } else if (method.equals("union")) {
            derivation = SchemaType.DERIVATION_UNION;
        } else if (method.equals("list")) {
            derivation = SchemaType.DERIVATION_LIST;
        } else if (method.equals("extension")) {
            derivation = SchemaType.DERIVATION_EXTENSION;
        } else {
            throw new SchemaException("Unknown derivation method: " + method);
        }
    }

    /**
     * Set the derivation method
     *
     * @param method one of DERIVATION_RESTRICTION, DERIVATION_EXTENSION, DERIVATION_LIST, DERIVATION_UNION
     */

    public void setDerivationMethod(int method) {
        derivation = method;
    }


    /**
     * Set the final properties
     *
     * @param finalValue the set of prohibitions on derivation, as a bit-significant integer containing
     *                   some combination of SchemaType.DERIVATION_RESTRICTION, SchemaType.DERIVATION_EXTENSION, SchemaType.DERIVATION_LIST,
     *                   SchemaType.DERIVATION_UNION.
     */

    public void setFinalProhibitions(int finalValue) {
        this.finalProhibitions = finalValue;
    }


    /**
     * Check that the derivation of the given type from this type is allowed
     *
     * @param derivedType the type to be tested
     * @param block       the blocked derivation methods
     * @throws net.sf.saxon.type.SchemaException unless the derivation is allowed
     */

    @Override
    public void checkTypeDerivationIsOK(SchemaType derivedType,
                                             int block)
            throws SchemaException {
        // The cast throws ClassCastException when this type is not a ComplexType.
        UserComplexType.checkTypeDerivation((ComplexType) this, derivedType, block);
    }


    /**
     * Set the name of the containing element or attribute declaration, and whether this is an element declaration.
     * This is used on anonymous types only.
     *
     * @param declarationName      the name of the containing element declaration
     * @param isElement            true if the containing component is an element declaration, false if it is
     *                             an attribute declaration
     */


    public void setContainingDeclaration(StructuredQName declarationName, boolean isElement) {
        this.containingDeclarationName = declarationName;
        this.containingDeclarationIsElement = isElement;
    }


    /**
     * Get a description of this type for use in diagnostics: the expanded name for a named type,
     * otherwise the containing declaration or the location of the type.
     *
     * @return A string describing the type
     */
    @Override
    public String getDescription() {
        int fingerprint = getFingerprint();
        NamePool pool = getNamePool();
        // An anonymous type is described by its containing declaration, such as "of element item".
        // Otherwise it is described by the last path segment of its system id plus its line
        // number; for example, "file:/s/types.xsd" at line 12 gives "at types.xsd#12".
        if (fingerprint == -1 || getStructuredQName().hasURI("http://ns.welromex.com/anonymous-type")) {
            if (containingDeclarationName != null) {
                return "of " + (containingDeclarationIsElement ? "element " : "attribute ") + containingDeclarationName.getDisplayName();
            } else {
                String sysId = getSystemId();
                if (sysId == null) {
                    return pool.getEQName(fingerprint);
                } else {
                    int lastSlash = sysId.lastIndexOf('/');
                    String module = lastSlash < 0 ? sysId : sysId.substring(lastSlash + 1);
                    return "at " + module + "#" + getLineNumber();
                }
            }
        } else {
            return getStructuredQName().getEQName();
        }
    }

    /**
     * Display the type definition
     */

    @Override
    public String toString() {
        return (isComplexType() ? "ComplexType " : "SimpleType ") + getDescription();
    }

    /**
     * Get the name of the element or attribute declaration in which this local type is used, if any
     *
     * @return the name of the containing declaration
     */

    public StructuredQName getContainingDeclarationName() {
        return this.containingDeclarationName;
    }

    /**
     * Ask whether the containing declaration is an element or an attribute
     *
     * @return true if the containing component is an element declaration, false
     *         if it is an attribute declaration
     */

    public boolean containingDeclarationIsElement() {
        return this.containingDeclarationIsElement;
    }


    @Override
    public boolean isSameType(SchemaType other) {
        // Two user-defined types are the same only if their fingerprints match and they also share
        // a location. This keeps apart distinct types that carry the same fingerprint.
        if (this == other) {
            return true;
        }
        if (other instanceof UserDefinedType) {
            return getFingerprint() == other.getFingerprint() && hasSameLocation((UserDefinedType) other);
        } else {
            return getFingerprint() == other.getFingerprint();
        }
    }

    public static boolean isSameURI(String s1, String s2) {
        return s1 != null && s2 != null &&
               (s1.equals(s2) || (s1.startsWith("file:///") ? "file:/" + s1.substring(8) : s1)
                       .equals(s2.startsWith("file:///") ? "file:/" + s2.substring(8) : s2));
    }

    protected void registerExtensionType(UserComplexType derived) {
        // The set is created on first registration. Adding the same derived type twice leaves one
        // entry.
        if (extendedTypes == null) {
          extendedTypes = new HashSet<UserComplexType>(5);
        }
        extendedTypes.add(derived);
    }

    public Set<UserComplexType> getExtensionTypes() {
        if (extendedTypes == null) {
          // Returns an empty set when nothing is registered. Otherwise the stored set itself is
          // returned, so later registrations show through it.
          return Collections.emptySet();
        }
        return extendedTypes;
    }

    public void setExtendedTypes(Set<UserComplexType> types) {
         // Replaces the stored set outright. A null argument is read back by getExtensionTypes as
         // empty.
         extendedTypes = types;
    }
}
