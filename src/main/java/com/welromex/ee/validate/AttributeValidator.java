package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntToIntMap;

/**
 * This class is used to validate the attributes of a complex type (which may be a subclass, to
 * allow complex type content to be treated differently. It therefore manages the validation of
 * the attributes, and delegates the validation of simple content to a subclass.
 */


public abstract class AttributeValidator extends ContentValidator {

    // declaredAttributes holds the attribute uses declared for the complex type, indexed by fingerprint
    private IntHashMap<AttributeUse> declaredAttributes;

    // counterMap maps an attribute name to its slot number in the "found" array
    private IntToIntMap attributeCounterMap;
    private boolean[] found;

    // attributeWildcard is a wildcard that is allowed for attributes not declared in the declaredAttributes set
    private AttributeWildcard attributeWildcard = null;

    // count of the number of attributes of type ID, used for checking that there is only one
    private int idAttributes = 0;

    // the most recent attribute type
    SimpleType latestAttributeType = null;

    /**
     * Create an AttributeValidator (to handle validation of the attributes of a complex type)
     *
     * @param next the next stage in the pipeline
     */

    public AttributeValidator(Receiver next) {
        super(next);
    }

    /**
     * Set the attribute group holding the allowed attributes of this complex type
     *
     * @param attributeGroup the attribute group itself
     */

    public void setAttributeGroup(AttributeGroupDecl attributeGroup) throws MissingComponentException {
        if (attributeGroup != null) {
            attributeWildcard = attributeGroup.getAttributeWildcard(null);
            declaredAttributes = attributeGroup.getDeclaredAttributes();
            attributeCounterMap = attributeGroup.getCounterMap();
            found = new boolean[attributeCounterMap.size()];
        }
    }

    /**
     * Notify an attribute. Attributes are notified after the startElement event, and before any
     * children. The attributes may be in any order.
     *
     * @param attName    the name of the attribute
     * @param attType    the type annotation of the attribute
     * @param properties bit fields holding special properties of the attribute
     */

    public void attribute(NodeName attName, SimpleType attType, CharSequence value, Location location, int properties)
            throws XPathException {

        // The caller's annotation is kept unless the value validates against a declared type, so
        // an invalid or unvalidated attribute is passed on with the type it arrived with.
        SimpleType annotation = attType;

        // Check whether this is the xsi:nil attribute

        int fingerprint = attName.obtainFingerprint(getNamePool());

        // The nillability check runs whether or not the attribute is also matched by a declaration
        // or wildcard below.
        if (fingerprint == StandardNames.XSI_NIL) {
            if (getNillability() == ContentValidator.Nillability.DISALLOWED) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, makeAttributeLocation(attName, location));
            }
            // The value is trimmed first, so " true " counts. Only "true" and "1" set nil; any
            // other value leaves nil as it was, since it is never cleared here.
            String trimmed = Whitespace.trim(value.toString());
            // With IGNORED nillability no error was reported above and nil is never set.
            if (getNillability() == ContentValidator.Nillability.IGNORED) {
                // no action
            } else {
                if (trimmed.equals("true") || trimmed.equals("1")) {
                    nil = true;
                }
            }
        }

        // Find the attribute declaration (xs:attributeUse) and hence the attribute decl (xs:attribute)

        AttributeUse use = declaredAttributes == null ? null : declaredAttributes.get(fingerprint);
        AttributeDecl decl = null;

        // A prohibited use is handled like an undeclared attribute, so a wildcard can still accept
        // it.
        if (use == null || use.isProhibited()) {

            // Check whether the attribute is allowed by a wildcard

            boolean implicitlyAllowed = false;
            String uri = attName.getURI();
            // fingerprints of xsi:type, xsi:nil, xsi:schemaLocation and xsi:noNamespaceSchemaLocation
            if (uri.equals(NamespaceConstant.SCHEMA_INSTANCE) && (
                    fingerprint == StandardNames.XSI_TYPE ||
                            fingerprint == StandardNames.XSI_NIL ||
                            fingerprint == StandardNames.XSI_SCHEMA_LOCATION ||
                            fingerprint == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION)) {
                // these never need to be declared
                implicitlyAllowed = true;
            }

            // The four xsi attributes skip both branches, so decl stays null and their values are
            // not type-checked here.
            if (!implicitlyAllowed) {
                if (attributeWildcard != null) {
                    // A wildcard mismatch is reported, but processing still continues into the
                    // processContents handling, so the attribute may yet be validated against a
                    // global declaration.
                    if (!attributeWildcard.getWildcard().matches(attName, false, getConfiguration(), null)) {
                        String reason = attributeWildcard.getWildcard().reasonForNonMatch(attName, false, getConfiguration(), null);
                        String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                                " is not allowed on " + getContainingElementName() + ". " + reason;
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, false, makeAttributeLocation(attName, location));
                    }
                    String process = attributeWildcard.getWildcard().getProcessContents();
                    // With "skip", decl stays null and the value goes on unvalidated. With "lax",
                    // a missing global declaration is tolerated. With "strict", a missing one is
                    // reported.
                    if (!process.equals("skip")) {
                        decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(attName.getStructuredQName());
                        if (decl == null && process.equals("strict")) {
                            String message = "The <xs:anyAttribute> that matches attribute " +
                                    Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                                    " requires strict validation, but no attribute declaration is available";
                            ValidationFailure ve = new ValidationFailure(message);
                            ve.setConstraintReference(1, "cvc-wildcard", "2");
                            ve.setSchemaType(getSchemaType());
                            reportValidationError(ve, false, makeAttributeLocation(attName, location));
                        }
                    }
                } else {
                    // Not allowed by any wildcard
                    String possibleNamespaceMessage = "";

                    // produce an additional hint if there is an attribute with the right name in another namespace
                    if (declaredAttributes != null) {
                        // The hint names only the first declared use with the same local name that
                        // the map's iteration reaches. If several namespaces match, that order
                        // decides which one is named.
                        Iterator<AttributeUse> uses = declaredAttributes.valueIterator();
                        while (uses.hasNext()) {
                            AttributeUse au = uses.next();
                            if (au.getTargetComponentName().getLocalPart().equals(attName.getLocalPart())) {
                                String ns = au.getTargetComponentName().getURI();
                                if (ns.isEmpty()) {
                                    possibleNamespaceMessage = " (it would be allowed in no namespace)";
                                } else {
                                    possibleNamespaceMessage = " (it would be allowed in namespace " + ns + ")";
                                }
                                break;
                            }
                        }
                    }
                    String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                            " is not allowed on " + getContainingElementName() + possibleNamespaceMessage;
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "3");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, true, makeAttributeLocation(attName, location));
                }
            }
        } else {
            // A declared, non-prohibited use supplies the declaration directly; no global lookup
            // is made.
            decl = (AttributeDecl)use.getTarget();
            int counter = attributeCounterMap.get(fingerprint);
            // A fingerprint with no slot in the counter map gets the default value and is not
            // recorded. startContent then reads found only through the keys of declaredAttributes.
            if (counter != attributeCounterMap.getDefaultValue()) {
                found[counter] = true;
            }
        }

        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            // This is set even if the value later fails validation. An attribute with no
            // declaration leaves the previous type in place.
            latestAttributeType = type;

            // fingerprint of xs:ID
            if (type.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                // Every ID attribute increments the count, but only the second one is reported. An
                // element with three gets a single error, and under any other XSD version several
                // are accepted. The count is reset in startElement.
                idAttributes++;
                if (idAttributes == 2 && getConfiguration().getXsdVersion() == Configuration.XSD10) {
                    String message = "Element has more than one ID attribute";
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "5");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, false, makeAttributeLocation(attName, location));
                }
            }

            // fingerprint of xs:NOTATION
            if (type.getFingerprint() == StandardNames.XS_NOTATION) {
                // can this actually happen? The parser will normally have rejected it...
                String message = "Cannot validate against type xs:NOTATION (only against a subtype defining an enumeration of values)";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "enumeration-required-notation", "0");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, false, location);
            }

            // Validate the attribute value

            ValidationFailure err = type.validateContent(value, getNamespaceResolver(), getConfiguration().getConversionRules());
            // On failure the annotation stays as attType and the fixed-value checks are skipped.
            if (err != null) {
                err.setConstraintReference(2, "cvc-complex-type", "3");
                Location attLocation = makeAttributeLocation(attName, location);
                reportValidationError(err, false, attLocation);
            } else {
                if (type instanceof UserAtomicType) {
                    // The shared instance replaces the value before the fixed-value tests, the
                    // inheritable-attribute notice and forwarding, so all of them see it.
                    value = ((UserAtomicType)type).getSharedInstance(value.toString());
                }
                annotation = type;
                boolean matchesFixed = true;
                // The use's fixed constraint and the declaration's both have to hold. Either one
                // failing produces a single error.
                if (use != null && use.getFixedValueConstraint() != null) {
                    matchesFixed = use.getFixedValueConstraint().testFixedValue(
                            getConfiguration(), value, type, getNamespaceResolver());
                }
                if (decl.getFixedValueConstraint() != null) {
                    matchesFixed = matchesFixed && decl.getFixedValueConstraint().testFixedValue(
                            getConfiguration(), value, type, getNamespaceResolver());
                }
                if (!matchesFixed) {
                    AtomicSequence fixed;
                    // The reported fixed value comes from the use whenever there is one, otherwise
                    // from the declaration. A fixed sequence that is not a single AtomicValue adds
                    // no value to the message.
                    if (use != null) {
                        fixed = use.getUnderlyingFixedValue();
                    } else {
                        fixed = decl.getFixedValue();
                    }
                    String message = "The actual value " + Err.wrap(value, Err.VALUE) + " of attribute " +
                            Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                            " does not match the required fixed value " + (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "");
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, false, makeAttributeLocation(attName, location));
                }
            }
        }

        // Deal with an inheritable attribute

        if ((use != null && use.isInheritable()) ||
                (use == null && decl != null && decl.isInheritable())) {
            getStartTagBuffer().notifyInheritableAttribute(attName, value.toString(), location, properties);

        }

        // Send the attribute to the rest of the pipeline

        nextReceiver.attribute(attName, annotation, value, location, properties);
    }

    /**
     * The location names the containing element and the attribute, so a report points at the
     * attribute rather than just the start tag.
     */
    private AttributeLocation makeAttributeLocation(NodeName attName, Location location) {
        return new AttributeLocation(getContainingElement(), attName.getStructuredQName(), location);
    }

    public SimpleType getMostRecentAttributeType() {
        return latestAttributeType;
    }

    /**
     * The ID count is reset, and the no-children-when-nil check runs before the event is
     * delegated.
     */
    public void startElement(NodeName nameCode, SchemaType typeCode, Location location, int properties) throws XPathException {
        idAttributes = 0;
        checkNoChildrenWhenNil(location);
        super.startElement(nameCode, typeCode, location, properties);
    }

    /**
     * This method must be called by the subclass when the content start is detected. It checks that
     * required attributes are present and adds any default attributes as required.
     */

    public final void startContent() throws XPathException {
        // This must follow every attribute event, because found is only complete then. For each
        // declared attribute not seen: if required, an error; otherwise the default, or failing
        // that the fixed value, is added, and only when the parse options ask for attribute
        // defaults to be expanded.
        PipelineConfiguration pipe = getPipelineConfiguration();
        // Check that all required attributes are present, and write defaults for absent attributes
        if (declaredAttributes != null) {
            IntIterator attNames = declaredAttributes.keyIterator();
            while (attNames.hasNext()) {
                int key = attNames.next();
                int counter = attributeCounterMap.get(key);
                // found is indexed by the counter-map slot of each declared key. Its length was
                // fixed in setAttributeGroup from the size of that map.
                if (!found[counter]) {
                    AttributeUse use = declaredAttributes.get(key);
                    if (use.isRequired()) {
                        String name = use.getTargetComponentName().getEQName();
                        String message = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE) +
                                " is missing on " + getContainingElementName();
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "4");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, getContainingElementLocationId());
                    } else {
                        if (pipe.getParseOptions().isExpandAttributeDefaults()) {
                            String value = use.getUnderlyingDefaultValue();
                            if (value == null) {
                                AtomicSequence fixed = use.getUnderlyingFixedValue();
                                value = fixed == null ? null : fixed.getStringValue();
                            }
                            if (value != null) {
                                // The value is still written when this re-validation fails; the
                                // error is reported and the default is left unchanged.
                                if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                                    // It is namespace sensitive, so re-validate it against the current
                                    // namespace bindings, which may differ from those it was parsed against.
                                    ValidationFailure err = use.getAttributeDeclaration().getSimpleType().validateContent(value, getNamespaceResolver(), getConfiguration().getConversionRules());
                                    if (err != null) {
                                        // report the problem, and keep the default value unchanged
                                        String message = "The namespace-sensitive default value is invalid in the namespace context where it is being used";
                                        ValidationFailure ve = new ValidationFailure(message);
                                        ve.setSchemaType(getSchemaType());
                                        reportValidationError(ve, true, getContainingElementLocationId());
                                    }
                                }
                                // now find a suitable prefix for the attribute name
                                NamePool pool = getNamePool();
                                // A prefix is chosen in this order: the first non-empty in-scope
                                // prefix already bound to the URI; else the declared name's
                                // prefix; else one the name pool suggests; else "ns". The empty
                                // prefix is never used for a namespaced attribute, because
                                // unprefixed attributes are in no namespace.
                                String uri = use.getTargetComponentName().getURI();
                                String prefix = null;
                                if (!uri.isEmpty()) {
                                    NamespaceResolver resolver = getNamespaceResolver();
                                    Iterator<String> iter = resolver.iteratePrefixes();
                                    while (iter.hasNext()) {
                                        String p = iter.next();
                                        if (!p.isEmpty() && uri.equals(resolver.getURIForPrefix(p, false))) {
                                            prefix = p;
                                            break;
                                        }
                                    }
                                    if (prefix == null) {
                                        // No declaration of an appropriate prefix in scope - create one
                                        prefix = use.getTargetComponentName().getPrefix();
                                        if (prefix.isEmpty()) {
                                            prefix = pool.suggestPrefixForURI(uri);
                                        }
                                        if (prefix == null) {
                                            prefix = "ns";
                                        }
                                        // ensure that the prefix doesn't clash with some other binding
                                        while (true) {
                                            String u = getNamespaceResolver().getURIForPrefix(prefix, false);
                                            if (u == null || u.equals(uri)) {
                                                break;
                                            }
                                            prefix = prefix + "1";
                                        }
                                        // A new binding is emitted only when no suitable in-scope
                                        // prefix existed, and always before the attribute that
                                        // uses it.
                                        nextReceiver.namespace(new NamespaceBinding(prefix, uri), 0);
                                    }
                                } else {
                                    prefix = "";
                                }
                                // The name is built from the fingerprint key, so the name pool
                                // supplies the URI and local name. There is no source location for
                                // a defaulted attribute.
                                nextReceiver.attribute(
                                        new CodedName(key, prefix, getNamePool()),
                                        use.getAttributeDeclaration().getSimpleType(), value,
                                        ExplicitLocation.UNKNOWN_LOCATION,
                                        8);
                            }
                        }
                    }
                }
            }
        }

        // startContent is forwarded only after the defaulted attributes and namespaces, so they
        // all precede it downstream.
        nextReceiver.startContent();

        // Pending messages are written as comments right after startContent, so they become the
        // element's first children. This happens only when the element is locally invalid.
        if (locallyInvalid && pendingMessages != null) {
            // report messages generated during a lax validation as comments
            for (String pendingMessage : pendingMessages) {
                nextReceiver.comment(pendingMessage, ExplicitLocation.UNKNOWN_LOCATION, 0);
            }
        }
    }

    /**
     * Notify a text node.
     *
     * @param chars The characters (typically passed as a reference into a character array owned
     *              by the Parser, to avoid copying, so must not be retained
     * @exception net.sf.saxon.trans.XPathException
     *          if a validation error occurs
     */

    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Text in a nilled element is reported before the text is forwarded.
        checkNoCharactersWhenNil(locationId);
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Process a child element that matches a wildcard particle defines in the containing schema
     * @param card the wildcard particle
     * @param elementName the name of the element
     * @param locationId source location (for diagnostics)
     * @return the schema type of the element
     * @throws XPathException if validation errors occur
     */

    protected SchemaType processWildcardTerm(Wildcard card, NodeName elementName, Location locationId) throws XPathException {
        StructuredQName elementQName = elementName.getStructuredQName();
        int fingerprint = elementName.getFingerprint();
        Configuration config = getConfiguration();
        PipelineConfiguration pipe = getPipelineConfiguration();

        // Find the element declaration or wildcard that the element matches

        SchemaType annotation;
        // Any mode other than "strict" or "lax" falls through to skip handling.
        String mode = card.getProcessContents();
        SchemaType xsiType = getValidationContext().getXSIType();
        switch (mode) {
            case "strict": {
                // <xs:any processContents="strict">

                // look for an actual element declaration
                ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
                // With no declaration and no xsi:type, the method returns anyType at once and the
                // substitution check below is never reached.
                if (decl == null) {
                    // Allow validation by xsi:type if there is one
                    if (xsiType == null) {
                        String message = "No element declaration found for element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT);
                        if (getContainingElement() != null) {
                            message = "In content of " + getContainingElementName() + ": " + message;
                        }
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-wildcard", "2");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, locationId);
                        return AnyType.getInstance();
                    } else {
                        // With an xsi:type but no declaration, the child validator is built from
                        // the xsi:type alone.
                        makeChildValidator(null, elementQName, locationId, 0);
                    }
                } else {
                    makeChildValidator(decl, elementQName, locationId, 0);
                }
                childValidator.setContainingElement(elementName.getStructuredQName(), locationId);
                annotation = childValidator.getAnnotation();
                break;
            }
            case "lax": {
                // <xs:any processContents="lax">
                ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
                if (decl == null) {
                    // no element declaration found
                    if (xsiType != null) {
                        // Only the first failure is reported. The element then falls back to a
                        // SkipValidator, so its content is not validated and the substitution
                        // check is skipped.
                        List<ValidationFailure> failures = new ArrayList<>(1);
                        childValidator = makeValidator(
                                null, elementQName, locationId, getValidationContext(),
                                xsiType, 0, pipe, getNextReceiver(), failures);
                        if (!failures.isEmpty()) {
                            reportValidationError(failures.get(0), true, locationId);
                            childValidator = new SkipValidator(getNextReceiver());
                            annotation = AnyType.getInstance();
                        } else {
                            annotation = childValidator.getAnnotation();
                        }
                    } else {
                        // A lax element with neither a declaration nor an xsi:type is handled by a
                        // LaxValidator and annotated as anyType.
                        childValidator = new LaxValidator(getNextReceiver());
                        childValidator.setContainingElement(elementQName, locationId);
                        annotation = AnyType.getInstance();
                    }
                } else {
                    makeChildValidator(decl, elementQName, locationId, 0);
                    childValidator.setContainingElement(elementQName, locationId);
                    annotation = childValidator.getAnnotation();
                }
                break;
            }
            default: {
                // <xs:any processContents="skip">
                annotation = AnyType.getInstance();
                childValidator = new SkipValidator(getNextReceiver());
                childValidator.setValidationContext(getValidationContext());
                break;
            }
        }

        // The substitution check applies to strict and lax results but never to a SkipValidator.
        // It assumes the containing schema type is a UserComplexType.
        if (!(childValidator instanceof SkipValidator)) {

            // do further checking that the governing type found by validating the element correctly substitutes
            // the type that it will replace in the content model.

            UserComplexType containingType = (UserComplexType)getSchemaType();
            // The check is skipped when the containing type's language version is 10, or when
            // either type is unknown.
            if (containingType.getLanguageVersion() != 10) {
                SchemaType contextDeterminedType = containingType.getContextDeterminedTypeForElement(elementQName);
                SchemaType governingType = childValidator.getSchemaType();

                if (contextDeterminedType != null && governingType != null) {
                    try {
                        config.checkTypeDerivationIsOK(governingType, contextDeterminedType, 0);
                    } catch (SchemaException err) {
                        String message = "The governing type (" + governingType.getDescription() + ") of the " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT)
                                + " element which matches against a wildcard is not substitutable for the context-determined type of the element particle named " +
                                elementName.getDisplayName() +
                                " within the content model of type " + containingType.getDescription() +
                                ". " + err.getMessage();
                        ValidationFailure verr = new ValidationFailure(message);
                        verr.setConstraintReference(1, "cvc-complex-type", "5");
                        verr.setSchemaType(getSchemaType());
                        reportValidationError(verr, true, locationId);
                    }
                }
            }
        }
        return annotation;
    }

}
