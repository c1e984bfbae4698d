/*
 * Validates an element reached through a lax wildcard. On startElement it looks up a global
 * element declaration by the element's name, builds a child validator from it and uses that
 * validator's annotation as the element's type before forwarding the event. Each attribute is
 * checked against a global attribute declaration if one exists; otherwise it passes on as
 * untypedAtomic. An xsi:nil attribute sets the shared nil flag, which later character events are
 * checked against before being forwarded.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.ValueConstraint;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Validation component applied when an element is encountered with a lax wildcard: it checks
 * the element if it is in the schema, otherwise does nothing
 */
public class LaxValidator extends ContentValidator {

    public LaxValidator(Receiver next) {
        super(next);
    }

    @Override
    public SchemaType getSchemaType() {
        // No declared type belongs to this validator itself, so an xsi:nil failure reported below
        // carries a null schema type.
        return null;
    }

    @Override
    public void startElement(NodeName nodeName, SchemaType type,
                             Location location, int properties) throws XPathException {

        // If this element has a declaration, create a new ContentModelValidator
        int fp = nodeName.obtainFingerprint(getNamePool());
        ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fp);
        makeChildValidator(decl, nodeName.getStructuredQName(), location, 2);
        checkNoChildrenWhenNil(location);
        // The incoming type argument is replaced, so the event forwarded below carries the
        // annotation chosen by the child validator, not the caller's.
        type = childValidator.getAnnotation();

        super.startElement(nodeName, type, location, properties);
    }

    @Override
    public ContentValidator getChildValidator() {
        return childValidator;
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value,
                          Location locationId, int properties) throws XPathException {
        int fingerprint = attName.obtainFingerprint(getNamePool());
        if (fingerprint == StandardNames.XSI_NIL) {
            // The error is reported but processing continues, so a disallowed xsi:nil can still
            // set the nil flag below unless nillability is IGNORED.
            if (getNillability() == Nillability.DISALLOWED) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, locationId);
            }
            // Surrounding whitespace is ignored, so " true " counts; "false" or "0" leave the flag
            // unchanged, since it is never reset here.
            String trimmed = Whitespace.trim(value);
            if (getNillability() != Nillability.IGNORED &&
                    (trimmed.equals("true") || trimmed.equals("1"))) {
                nil = true;
            }
        }

        // Attributes with no global declaration, or whose content fails validation, keep this
        // annotation.
        SimpleType annotation = BuiltInAtomicType.UNTYPED_ATOMIC;
        AttributeDecl decl = (AttributeDecl) getConfiguration().getAttributeDeclaration(
                attName.getStructuredQName());
        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            // A null result means the content is valid for the declared type.
            ValidationFailure err = type.validateContent(
                    value, getNamespaceResolver(), getConfiguration().getConversionRules());
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                err.setSchemaType(type);
                reportValidationError(err, false, locationId);
            } else {
                if (type instanceof UserAtomicType) {
                    // we've checked that the typed value is equivalent to the string value. Now
                    // promote it to the most specific type so we keep the information about the derived
                    // type when we build the tree.
                    value = ((UserAtomicType) type).getSharedInstance(value.toString());
                }
                annotation = type;
                ValueConstraint fixed = decl.getFixedValueConstraint();
                if (fixed != null) {
                    // The fixed-value test sees the promoted value when the type is a
                    // UserAtomicType, and runs only for content that already passed validation.
                    if (!fixed.testFixedValue(getConfiguration(), value, type, getNamespaceResolver())) {
                        AtomicSequence val = decl.getFixedValue();
                        // If the declared fixed value is not a single AtomicValue, the message
                        // ends without showing it.
                        String message = "The actual value " + Err.wrap(value, Err.VALUE) +
                                " of attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                                " does not match the required fixed value " +
                                (val instanceof AtomicValue ? Err.wrap(val.getStringValue(), Err.VALUE) : "");
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-au", "0");
                        ve.setSchemaType(type);
                        reportValidationError(ve, false, locationId);
                    }
                }
            }
        }
        // Every attribute is forwarded, valid or not, carrying either its declared type or
        // untypedAtomic.
        super.attribute(attName, annotation, value, locationId, properties);
    }

    @Override
    public void characters(CharSequence chars, Location locationId, int properties)
            throws XPathException {
        // Text is checked against the nil flag before the superclass sees it.
        checkNoCharactersWhenNil(locationId);
        super.characters(chars, locationId, properties);
    }

}
