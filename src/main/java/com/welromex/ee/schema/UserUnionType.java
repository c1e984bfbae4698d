package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

/**
 * A user-defined union type. A string is valid if it is valid against one of the member types,
 * tried in order; the first member that accepts it gives the typed value, which must then satisfy
 * the facets of the union (pattern, enumeration and assertion).
 */
public class UserUnionType extends UserSimpleType implements UnionType {

    private List<TypeReference> memberTypeReferences = Collections.emptyList();

    /**
     * Create a union type
     *
     * @param config the configuration
     */

    public UserUnionType(EnterpriseConfiguration config) {
        setConfiguration(config);
        setDerivationMethod(DERIVATION_UNION);
    }

    /**
     * Set the references to the member types, in order
     *
     * @param members the member type references
     */

    public void setMemberTypeReferences(List<TypeReference> members) {
        memberTypeReferences = members;
    }

    /**
     * Get the references to the member types
     *
     * @return the member type references, in order
     */

    public List<TypeReference> getMemberTypeReferences() {
        return memberTypeReferences;
    }

    /**
     * Get the member types, in order. A reference not yet resolved is looked up by name in the
     * schema components of the configuration.
     *
     * @return the member types
     * @throws MissingComponentException if a member type cannot be found
     */

    public List<SimpleType> getMemberTypes() throws MissingComponentException {
        List<SimpleType> members = new ArrayList<>(memberTypeReferences.size());
        for (TypeReference ref : memberTypeReferences) {
            if (!ref.isResolved()) {
                SchemaType t = getConfiguration().getSchemaType(ref.getTargetComponentName());
                if (t != null) {
                    ref.setTarget(t);
                }
            }
            members.add((SimpleType) ref.getTarget());
        }
        return members;
    }

    @Override
    public boolean isAtomicType() {
        return false;
    }

    @Override
    public boolean isUnionType() {
        return true;
    }

    @Override
    public boolean isBuiltInType() {
        return false;
    }

    @Override
    public Genre getGenre() {
        return Genre.ATOMIC;
    }

    /**
     * Ask whether this is a plain union, whose members are all atomic types or plain unions
     *
     * @return true if no member is a list type
     */

    @Override
    public boolean isPlainType() {
        try {
            for (SimpleType m : getMemberTypes()) {
                if (!(m instanceof AtomicType || (m instanceof UnionType && ((UnionType) m).isPlainType()))) {
                    return false;
                }
            }
            return true;
        } catch (MissingComponentException e) {
            return false;
        }
    }

    @Override
    public boolean isIdType() throws MissingComponentException {
        for (SimpleType m : getMemberTypes()) {
            if (m.isIdType()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isIdRefType() throws MissingComponentException {
        for (SimpleType m : getMemberTypes()) {
            if (m.isIdRefType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A union is namespace-sensitive if any member is
     *
     * @return true if some member type needs a namespace context
     */

    @Override
    public boolean isNamespaceSensitive() {
        try {
            for (SimpleType m : getMemberTypes()) {
                if (m.isNamespaceSensitive()) {
                    return true;
                }
            }
            return false;
        } catch (MissingComponentException e) {
            return true;
        }
    }

    @Override
    public boolean containsListType() throws MissingComponentException {
        for (SimpleType m : getMemberTypes()) {
            if (m.isListType() || (m instanceof UnionType && ((UnionType) m).containsListType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the atomic types in the transitive membership of the union (list members excluded)
     *
     * @return the plain member types
     * @throws MissingComponentException if a member type is missing
     */

    @Override
    public Iterable<PlainType> getPlainMemberTypes() throws MissingComponentException {
        Set<PlainType> result = new LinkedHashSet<>();
        for (SimpleType m : getMemberTypes()) {
            if (m instanceof UnionType) {
                for (PlainType p : ((UnionType) m).getPlainMemberTypes()) {
                    result.add(p);
                }
            } else if (m instanceof PlainType) {
                result.add((PlainType) m);
            }
        }
        return result;
    }

    @Override
    public SequenceType getResultTypeOfCast() {
        boolean list;
        try {
            list = containsListType();
        } catch (MissingComponentException e) {
            list = true;
        }
        return SequenceType.makeSequenceType(this, list ? StaticProperty.ALLOWS_ZERO_OR_MORE : StaticProperty.ALLOWS_ZERO_OR_ONE);
    }

    /**
     * Test whether an item is an instance of this union: an atomic value that is an instance of
     * one of the plain member types and satisfies the facets of the union
     */

    @Override
    public boolean matches(Item item, TypeHierarchy th) {
        if (!(item instanceof AtomicValue)) {
            return false;
        }
        try {
            for (PlainType m : getPlainMemberTypes()) {
                if (m.matches(item, th)) {
                    return checkAgainstFacets((AtomicValue) item, getConfiguration().getConversionRules()) == null;
                }
            }
        } catch (MissingComponentException e) {
            return false;
        }
        return false;
    }

    /**
     * Check an atomic value against the facets of the union
     *
     * @param value the value
     * @param rules the conversion rules
     * @return null if the value satisfies the facets, or a failure naming the facet it breaks
     */

    @Override
    public ValidationFailure checkAgainstFacets(AtomicValue value, ConversionRules rules) {
        return checkAgainstFacets(value, null, getExtendedFacetList(), rules);
    }

    private ValidationFailure checkUnionFacets(CharSequence lexical, AtomicSequence value, ConversionRules rules) {
        for (Facet f : getExtendedFacetList()) {
            boolean ok;
            if (f instanceof PatternFacet) {
                ok = ((PatternFacet) f).getRegularExpression().matches(lexical);
            } else if (f instanceof AssertionFacet) {
                ok = ((AssertionFacet) f).testListValue(value, rules);
            } else if (value instanceof AtomicValue) {
                ok = f.testAtomicValue((AtomicValue) value);
            } else {
                ok = f.testListValue(value);
            }
            if (!ok) {
                return makeValidationFailure(value, this, f);
            }
        }
        return null;
    }

    /**
     * Validate a string against the union, returning the typed value or a failure
     *
     * @return the typed value (an AtomicSequence) or a ValidationFailure
     */

    private Object validateAndType(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        List<SimpleType> members;
        try {
            members = getMemberTypes();
        } catch (MissingComponentException e) {
            return new ValidationFailure(e.getMessage());
        }
        for (SimpleType m : members) {
            if (m.isNamespaceSensitive() && resolver == null) {
                continue;
            }
            if (m.validateContent(value, resolver, rules) == null) {
                AtomicSequence result;
                try {
                    result = m.getTypedValue(value, resolver, rules);
                } catch (ValidationException e) {
                    return e.getValidationFailure();
                }
                ValidationFailure vf = checkUnionFacets(value, result, rules);
                return vf == null ? result : vf;
            }
        }
        ValidationFailure vf = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                                                             " does not match any of the member types of the union type " + getDescription());
        vf.setConstraintReference(2, "cvc-datatype-valid", "2.3");
        vf.setSchemaType(this);
        return vf;
    }

    /**
     * Validate a string against the union
     *
     * @return null if the string is valid, or a failure explaining why not
     */

    @Override
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        Object result = validateAndType(value, nsResolver, rules);
        return result instanceof ValidationFailure ? (ValidationFailure) result : null;
    }

    /**
     * Get the typed value of a string: the value given by the first member type that accepts it
     *
     * @throws ValidationException if no member type accepts the string, or the value breaks a
     *                             facet of the union
     */

    @Override
    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        Object result = validateAndType(value, resolver, rules);
        if (result instanceof ValidationFailure) {
            throw ((ValidationFailure) result).makeException();
        }
        return (AtomicSequence) result;
    }

    @Override
    public AtomicType getPrimitiveItemType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    @Override
    public int getPrimitiveType() {
        return StandardNames.XS_ANY_ATOMIC_TYPE;
    }

    /**
     * Get the UType: the union of the UTypes of the member types
     */

    @Override
    public UType getUType() {
        UType u = UType.VOID;
        try {
            for (SimpleType m : getMemberTypes()) {
                u = u.union(m instanceof ItemType ? ((ItemType) m).getUType() : UType.ANY_ATOMIC);
            }
        } catch (MissingComponentException e) {
            return UType.ANY_ATOMIC;
        }
        return u;
    }

    @Override
    public PlainType getAtomizedItemType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    @Override
    public boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    @Override
    public String getAlphaCode() {
        return BuiltInAtomicType.ANY_ATOMIC.getAlphaCode();
    }

    /**
     * Validate the union: its member types must be valid simple types that allow derivation by
     * union
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) {
            return false;
        }
        for (SimpleType m : getMemberTypes()) {
            if (m instanceof UserSchemaComponent && !((UserSchemaComponent) m).validate(compiler)) {
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
            if (getDerivationMethod() == DERIVATION_UNION && !m.allowsDerivation(DERIVATION_UNION)) {
                compiler.error("The member type " + m.getDescription() + " of the union type " + getDescription() +
                                       " does not allow derivation by union", this);
                setValidationStatus(ValidationStatus.INVALID);
                return false;
            }
        }
        return true;
    }

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        for (SimpleType m : getMemberTypes()) {
            if (m instanceof UserSimpleType) {
                ((UserSimpleType) m).elaborate(compiler);
            }
        }
        super.elaborate(compiler);
    }

    /**
     * Write the variety "union" and the member types
     */

    @Override
    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");
        StringBuilder sb = new StringBuilder();
        for (SimpleType m : getMemberTypes()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(serializer.getTypeLink(m));
        }
        serializer.emitAttribute("memberTypes", sb.toString());
    }

    @Override
    public String toString() {
        return getStructuredQName() == null ? getDescription() : getStructuredQName().getEQName();
    }
}
