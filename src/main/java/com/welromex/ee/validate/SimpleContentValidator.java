/*
 * Validates an element's text against a simple type, or against the simple content type of a
 * complex type, while passing the events on. Character events are forwarded at once and also
 * collected in a buffer. endElement then applies the nil rules, supplies a default or fixed value
 * when the content is empty, validates the buffered text and compares it with any fixed value.
 * Child elements are reported as errors and handed to an AnyTypeValidator, and a complex type's
 * combined attribute group is set for attribute checking.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.ValueConstraint;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * This class checks that content is valid against a simple type
 */

public class SimpleContentValidator extends AttributeValidator {

    /**
     * The type given to setSchemaType, also used as the element's annotation.
     */
    private SchemaType schemaType;
    /**
     * Type the text is checked against: the type itself, or the simple content type of a complex
     * type.
     */
    private SimpleType simpleType;
    private ValueConstraint fixedValue = null;
    /**
     * Cached from fixedValue at construction; the comparable is matched against the typed value of
     * the actual content.
     */
    private CharSequence fixedValueLexicalForm = null;
    private Comparable fixedValueComparable = null;
    private ValueConstraint defaultValue = null;
    /**
     * When true, a default or fixed value is checked against simpleType before it is used at end
     * of element.
     */
    private boolean needToValidateConstraint = false;

    /**
     * Accumulates all character content of the element for the checks in endElement.
     */
    private FastStringBuffer buffer = new FastStringBuffer(64);

    /**
     * Create a validator for simple content
     *
     * @param declaration the element declaration to which this applies; may be null
     * @param type        the type to be used for validation (normally the same as that defined in the ElementDecl)
     * @param next        the next receiver in the pipeline
     * @throws MissingComponentException if a complex type having insufficient components is found
     */

    public SimpleContentValidator(ElementDecl declaration, SchemaType type, Receiver next)
            throws MissingComponentException {
        super(next);
        // setSchemaType sets needToValidateConstraint to true, and the lines below overwrite it:
        // with a declaration the flag is true only when the validating type differs from the
        // declared type, and without a declaration it is false.
        setSchemaType(type);
        if (declaration != null) {
            defaultValue = declaration.getDefaultValueConstraint();
            fixedValue = declaration.getFixedValueConstraint();
            if (fixedValue != null) {
                fixedValueLexicalForm = fixedValue.getLexicalForm();
                fixedValueComparable = fixedValue.getComparisonKey();
            }
            setNillability((declaration.isNillable() ? ContentValidator.Nillability.ALLOWED : ContentValidator.Nillability.DISALLOWED));
            needToValidateConstraint = type != declaration.getType();
        } else {
            needToValidateConstraint = false;
        }
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Set the type against which the content is validated
     * @param type a simple type, or a complex type with simple content
     * @throws MissingComponentException if a complex type having insufficient components is found
     */

    public void setSchemaType(SchemaType type) throws MissingComponentException {
        schemaType = type;
        if (type.isSimpleType()) {
            simpleType = (SimpleType)type;
        } else {
            // For a complex type, the text is checked against its simple content type and the
            // attributes against its combined attribute group.
            UserComplexType ctype = (UserComplexType)type;
            simpleType = ctype.getSimpleContentType();
            setAttributeGroup(ctype.getCombinedAttributeGroup());
        }
        setAnnotation(schemaType);
        // Any later change of type forces the default or fixed value to be rechecked at end of
        // element.
        needToValidateConstraint = true;
    }

    /**
     * Simple content allows no child elements, so each child is reported and then passed on
     * annotated as xs:anyType, keeping the event stream complete when reporting does not throw.
     */
    public void startElement(NodeName nameCode, SchemaType typeCode,
                             Location location, int properties) throws XPathException {
        String message = "Invalid child element " + Err.wrap(nameCode.getDisplayName(), Err.ELEMENT) +
                ", " + getContainingElementName() + " must have simple content";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-type", "3.1.2");
        ve.setSchemaType(schemaType);
        reportValidationError(ve, true, location);
        super.startElement(nameCode, AnyType.getInstance(), location, properties);
    }

    @Override
    protected ContentValidator getChildValidator() {
        // The content of such a child is handled by an AnyTypeValidator.
        return new AnyTypeValidator(getNextReceiver());
    }

    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        checkNoCharactersWhenNil(locationId);
        // Text is forwarded before it is validated, so downstream receivers see it even if
        // endElement later rejects it.
        buffer.append(chars);
        if (getNillability() == ContentValidator.Nillability.ALLOWED) {
            // flag the content as belonging to a nillable element
            properties |= 0x200;
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        // A nil element with any text, or with a fixed value constraint, is an error; a nil
        // element with neither simply ends.
        if (isNil()) {
            if (!buffer.isEmpty()) {
                String message = "The " + getContainingElementName() +
                        " has xsi:nil='true' so it cannot have character content";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setSchemaType(schemaType);
                ve.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(ve, true, getContainingElementLocationId());
                super.endElement();
                return;
            } else if (fixedValue != null) {
                String message = "The " + getContainingElementName() +
                        " has a fixed value so it must not be nil";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(schemaType);
                reportValidationError(ve, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
        } else if (defaultValue != null && buffer.isEmpty()) {
            if (needToValidateConstraint) {
                ValidationFailure err =
                        simpleType.validateContent(defaultValue.getLexicalForm(),
                                getNamespaceResolver(), getConfiguration().getConversionRules());
                if (err != null) {
                    String message = "The default value " + Err.wrap(defaultValue.getLexicalForm(), Err.VALUE) +
                            " for " + getContainingElementName() + " does not match the type " +
                            simpleType.getDescription() + ": " + err.getMessage();
                    err.setMessage(message);
                    err.setSchemaType(simpleType);
                    err.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(err, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                }
            }
            // Emits the default as if it were the element's text; characters also appends it to
            // the buffer and forwards it.
            characters(defaultValue.getLexicalForm(), ExplicitLocation.UNKNOWN_LOCATION, 8);
        } else if (fixedValue != null) {
            if (buffer.isEmpty()) {
                if (needToValidateConstraint) {
                    ValidationFailure err =
                            simpleType.validateContent(fixedValueLexicalForm,
                                    getNamespaceResolver(), getConfiguration().getConversionRules());
                    if (err != null) {
                        String message = "The fixed value " + Err.wrap(fixedValueLexicalForm, Err.VALUE) +
                                " for " + getContainingElementName() + " does not match the type " +
                                simpleType.getDescription() + ": " + err.getMessage();
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setSchemaType(simpleType);
                        ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                        reportValidationError(ve, true, getContainingElementLocationId());
                        super.endElement();
                        return;
                    }
                }
                // Empty content takes the fixed value, supplied the same way as a default.
                characters(fixedValueLexicalForm, ExplicitLocation.UNKNOWN_LOCATION, 0);
            } else {
                // Non-empty content must first be valid for the type and then match the fixed
                // value, compared by typed value rather than by text.
                ValidationFailure err = simpleType.validateContent(
                        buffer, getNamespaceResolver(), getConfiguration().getConversionRules());
                if (err != null) {
                    err.setMessage("The content " + Err.wrap(buffer, Err.VALUE) + " of " +
                            getContainingElementName() + " does not match the required simple type. " +
                            err.getMessage());
                    err.setSchemaType(simpleType);
                    err.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(err, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                }
                AtomicSequence actual = simpleType.getTypedValue(
                        buffer, getNamespaceResolver(), getConfiguration().getConversionRules());
                if (!actual.getSchemaComparable().equals(fixedValueComparable)) {
                    String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " +
                            getContainingElementName() + " does not match the fixed value " +
                            Err.wrap(fixedValueLexicalForm, Err.VALUE);
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setSchemaType(simpleType);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    // A fixed-value mismatch still reaches super.endElement below, unless
                    // reporting throws.
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        } else {
            // Plain content is checked with the validation context as its conversion rules, while
            // the other branches use the configuration's rules.
            ConversionRules rules = getValidationContext();
            ValidationFailure err = simpleType.validateContent(buffer, getNamespaceResolver(), rules);
            if (err != null) {
                String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " +
                        getContainingElementName() + " does not match the required simple type. " +
                        err.getMessage();
                ValidationFailure ve = new ValidationFailure(message);
                ve.setSchemaType(simpleType);
                ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                reportValidationError(ve, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
        }
        // Each error path above also calls super.endElement before returning, so the end event is
        // forwarded once on every path that does not throw.
        super.endElement();
    }
}
