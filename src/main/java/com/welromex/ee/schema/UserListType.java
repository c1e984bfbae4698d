package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * An instance of this class represents a user-defined list type
 */

public class UserListType extends UserSimpleType implements ListType {

    private TypeReference itemType = null;

    public UserListType(EnterpriseConfiguration config) {
        this.setConfiguration(config);
    }

    @Override
    public boolean isAtomicType() {
        return false;
    }

    /**
     * Determine whether this type is an ID type.
     * For a list type, this is determined by the item type.
     *
     * @return true if the item type is an ID type
     */
    @Override
    public boolean isIdType() throws MissingComponentException {
        return getItemType().isIdType();
    }

    /**
     * Determine whether this type is an IDREF or IDREFS type.
     * For a list type, this is determined by the item type.
     *
     * @return true if the item type is an IDREF type
     */
    @Override
    public boolean isIdRefType() throws MissingComponentException {
        return getItemType().isIdRefType();
    }

    /**
     * Ask whether this type is a built-in type or a user-defined type
     *
     * @return true if the type is a built-in type
     */
    @Override
    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Ask whether this type is a list type
     *
     * @return true if the type is a list type
     */
    @Override
    public boolean isListType() {
        return true;
    }

    @Override
    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        localFacets = super.addInheritedFacets(localFacets);

        // if none of the facets is a length or minLength facet, and the type is derived
        // from a built-in list type, then add an implicit minimum length of 1.
        for (int i = 0; i < localFacets.size(); i++) {
            Facet f = localFacets.get(i);
            if (f instanceof LengthFacet || f instanceof MinLengthFacet) {
                // An explicit length or minLength facet already bounds the item count, so no
                // implicit minimum is added.
                return localFacets;
            }
        }

        // Walks the whole base-type chain, not just the immediate base, so a list derived through
        // several user list types still picks up the implicit minLength of 1 from a built-in list
        // ancestor.
        SchemaType base = this;
        while (base != null) {
            base = base.getBaseType();
            if (base instanceof BuiltInListType) {
                // Copies before adding, so the list returned by the superclass is left unchanged.
                List<Facet> extendedFacets = new ArrayList<Facet>(localFacets);
                MinLengthFacet minLength = new MinLengthFacet();
                minLength.setNumericValue(1);
                extendedFacets.add(minLength);
                return extendedFacets;
            }
        }
        // Reached when no ancestor is a built-in list type; the facets are returned as merged by
        // the superclass.
        return localFacets;
    }

    /**
     * Complete processing of this type definition. This operation will have been
     * delegated to (invoked on) another object from within the
     * {@link SchemaCompiler#makeSchemaObjects(List)}
     * method. When this method is called, the global schema structure will be known
     * to be complete: in particular, it will be known that all references by name have
     * been resolved.
     * @param compiler the schema compiler
     * @throws SchemaException if elaboration of the item type or the base processing fails
     */
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // The item type is elaborated first so that its facets are complete before the list's own
        // processing in the superclass runs.
        SimpleType st = (SimpleType) itemType.getTarget();
        if (st instanceof UserSimpleType) {
            ((UserSimpleType)st).elaborate(compiler);
        }
        super.elaborate(compiler);
    }

    /**
     * Get the reference to the item type of the list.
     * @return the reference to the item type
     */

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    /**
     * Return the object representing the item type of the list.
     * @return The item type
     */

    @Override
    public SimpleType getItemType() throws MissingComponentException {
        return (SimpleType) itemType.getTarget();
    }

    /**
     * Say what type is to be used as itemType
     * @param type the item type
     */

    public void setItemTypeReference(TypeReference type) {
        itemType = type;
    }

    /**
     * Validate that a string is a valid instance of this list type.
     *
     * @param value        the value to be validated, in its string form
     * @param nsResolver   the namespace resolver used for namespace-sensitive content
     * @param rules        the conversion rules for the configuration
     * @return if validation succeeded, return null; if validation failed,
     * return a ValidationFailure object indicating the nature of the failure.
     */

    @Override
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        // A missing item type is reported as a validation failure rather than thrown, since this
        // method reports errors through its return value.
        SimpleType itemType = null;
        try {
            itemType = getItemType();
        } catch (MissingComponentException e) {
            return new ValidationFailure(e.getMessage());
        }

        // Tokens are split on whitespace, so leading, trailing and repeated spaces produce no
        // empty items; for example "1  2 " gives two tokens and a count of 2.
        Whitespace.Tokenizer iter = new Whitespace.Tokenizer(value);
        StringValue val;
        int count = 0;
        while ((val = iter.next()) != null) {
            ValidationFailure err = itemType.validateContent(
                    val.getStringValueCS(), nsResolver, rules);
            if (err != null) {
                // The first invalid token ends validation; list facets are checked only when every
                // item is valid.
                return err;
            }
            count++;
        }

        // The token count is passed in so the length facets can be tested without tokenizing
        // again.
        return checkAgainstListFacets(value, nsResolver, rules, count);

    }



    /**
     * Checks list-level facets in order and returns the first failure, or null if all pass. The
     * count is the number of list items, not the string length.
     */
    public ValidationFailure checkAgainstListFacets(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules, int count) {
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PatternFacet) {
                // The pattern is matched against the whitespace-collapsed string of the whole
                // list, not against each item, so "a   b" is tested as "a b".
                boolean match = f.testAtomicValue(StringValue.makeStringValue(
                       Whitespace.collapseWhitespace(value)));
                if (!match) {
                    ValidationFailure vf = new ValidationFailure("List " + Err.wrap(value) +
                        " contravenes the pattern facet " + Err.wrap(f.getValue()));
                    vf.setConstraintReference(2, "cvc-pattern-valid", "1");
                    return vf;
                }
            } else if (f instanceof EnumerationFacetSet) {
                try {
                    // The typed value comes from the base type, so the enumeration is compared
                    // against the values as the base type would type them.
                    SimpleType baseType = (SimpleType)getBaseType();
                    AtomicSequence typedValue = baseType.getTypedValue(value, nsResolver, rules);
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        String message = "List " + Err.wrap(value) +
                                         " does not match any of the values in the enumeration facet " + Err.wrap(f.getValue());
                        // A user-supplied message is appended to the generated text here; for
                        // assertions it replaces the generated text instead.
                        if (f.getMessage() != null) {
                                message += ". " + f.getMessage();
                        }
                            ValidationFailure vf = new ValidationFailure(message);
                        vf.setConstraintReference(2, "cvc-enumeration-valid", "1");
                        return vf;
                    }
                } catch (XPathException e) {
                    ValidationFailure vf = new ValidationFailure("List " + Err.wrap(value) +
                                                                 " cannot be compared against the enumeration facet " + Err.wrap(f.getValue()) +
                                                                 ": " + e.getMessage());
                    vf.setConstraintReference(2, "cvc-enumeration-valid", "1");
                    return vf;
                }
            } else if (f instanceof AssertionFacet) {
                try {
                    SimpleType baseType = (SimpleType) getBaseType();
                    AtomicSequence typedValue = baseType.getTypedValue(value, nsResolver, rules);
                    boolean match = ((AssertionFacet) f).testListValue(typedValue, rules);

                    if (!match) {
                        String message = f.getMessage();
                        if (message == null) {
                            message = "List " + Err.wrap(value) +
                                    " does not satisfy the assertion " + Err.wrap(f.getValue());
                        }
                        ValidationFailure vf = new ValidationFailure(message);
                        vf.setConstraintReference(2, "cvc-assertions-valid", "1");
                        return vf;
                    }
                } catch (XPathException e) {
                    ValidationFailure vf = new ValidationFailure("List " + Err.wrap(value) +
                            " cannot be compared against the assertion facet " + Err.wrap(f.getValue()) +
                            ": " + e.getMessage());
                    vf.setConstraintReference(2, "cvc-assertions-valid", "1");
                    return vf;
                }
            }
            // Runs for every facet, including the pattern, enumeration and assertion facets above
            // once they pass; facets that do not constrain length are expected to accept any
            // count.
            if (!f.testLength(count)) {
                // The count is wrapped as a string, so an empty list reports a length of "0".
                ValidationFailure vf = new ValidationFailure("Length of list " + Err.wrap(count + "") +
                        " contravenes " + f.getName() + " facet " + Err.wrap(f.getValue()));
                vf.setConstraintReference(2, f.getConstraintName(), "1");
                return vf;

            }
        }

        return null;
    }

    /**
     * Get the typed value corresponding to a given string value, assuming it
     * is a valid value. The string is split on whitespace and each token is
     * converted using the item type.
     * @param value    the string value
     * @param resolver a namespace resolver used to resolve any namespace prefixes appearing
     * in the content of values. Can supply null, in which case any namespace-sensitive content
     * will be rejected.
     * @param rules    the ConversionRules for the configuration
     * @return the atomic sequence comprising the typed value. The items
     * in it will all be of type {@link net.sf.saxon.value.AtomicValue}
     * @throws ValidationException
     *          if the value is not a valid instance of the type
     */

    @Override
    public AtomicSequence getTypedValue(
            CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {

        // Items are converted one token at a time by the mapping function, and the results are
        // flattened into a single AtomicArray.
        Whitespace.Tokenizer iter = new Whitespace.Tokenizer(value);
        UserListMappingFunction map = new UserListMappingFunction();
        map.resolver = resolver;
        try {
            map.itemType = getItemType();
        } catch (MissingComponentException e) {
            // A missing item type is thrown here as a ValidationException, whereas validateContent
            // returns it as a failure.
            throw new ValidationException(e);
        }
        map.rules = rules;
        try {
            // Building the AtomicArray consumes the whole iterator, so a conversion error in any
            // token surfaces here as an XPathException.
            return new AtomicArray(new MappingIterator(iter, map));
        } catch (XPathException err) {
            throw new ValidationException(err);
        }
    }

    /**
     * Test whether this SimpleType is namespace sensitive, that is, whether
     * it requires a namespace context to be provided when deriving a typed value.
     * Note that a return value of true does not necessarily mean that the typed
     * value will actually use the namespace context, only that it must be supplied.
     *
     * @return true if the type is namespace-sensitive
     */
    @Override
    public boolean isNamespaceSensitive() {
        try {
            return getItemType().isNamespaceSensitive();
        } catch (MissingComponentException e) {
            // When the item type cannot be found, the type is treated as namespace-sensitive so
            // that callers still supply a namespace context.
            return true;
        }
    }

    /**
     * Mapping function that converts each whitespace-separated token of a list
     * to its typed value according to the item type
     */

    private static class UserListMappingFunction implements MappingFunction<StringValue, AtomicValue> {
        /**
         * These fields are set by getTypedValue before the iterator is used; a new instance is
         * created for each call.
         */
        public NamespaceResolver resolver;
        public SimpleType itemType;
        public ConversionRules rules;

        @Override
        public AtomicIterator map(StringValue item)
                throws XPathException {
            try {
                return itemType.getTypedValue(item.getStringValueCS(), resolver, rules).iterate();
            } catch (ValidationException err) {
                // The MappingFunction contract allows only XPathException, so the validation error
                // is wrapped and unwrapped again by getTypedValue.
                throw new XPathException(err);
            }
        }
    }

    /**
     * Emit the variety of type, as an XmlAttribute within the characteristics element
     * @param serializer the serializer to use for output of component definitions
     * @throws XPathException if output fails or the item type cannot be determined
     */
    @Override
    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        // getItemType may throw MissingComponentException; this method declares XPathException for
        // a missing item type.
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }

    @Override
    public String toString() {
        // Uses the EQName form of the type name, so the namespace is included.
        return getStructuredQName().getEQName();
    }
}
