package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Validator for empty content.
 * <p/>
 * The EmptyContentValidator is used for elements where the schema specifies an empty content model. Child
 * elements, and character data unless the type is mixed, cause validation errors.
 */

public class EmptyContentValidator extends AttributeValidator {

    private boolean allowTextNodes;        // true if the complex type has mixed content
    private net.sf.saxon.expr.parser.Location locationId;
    private FastStringBuffer buffer;
    private SchemaType schemaType;

    /**
     * Construct the validator
     *
     * @param type         the complex type whose content is to be validated
     * @param nextReceiver the next receiver in the pipeline
     * @throws MissingComponentException if a component reference cannot be resolved
     */

    public EmptyContentValidator(UserComplexType type, Receiver nextReceiver)
            throws MissingComponentException {
        super(nextReceiver);
        // The attribute group used is the type's combined group, which takes in attributes from
        // its whole derivation.
        schemaType = type;
        setAttributeGroup(type.getCombinedAttributeGroup());
        allowTextNodes = type.isMixedContent();
        setAnnotation(type);
    }

    /**
     * Get the schema type for this item, if known, "for free" (without needing to read the file)
     *
     * @return the schema type
     */

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Get the child validator
     *
     * @return the ContentValidator for processing the content of the element that is currently being validated.
     *         The "any type" validator is returned, because an element with empty content treats all of its
     *         children as if they were all children of xs:anyType
     */

    public ContentValidator getChildValidator() {
        return new AnyTypeValidator(getNextReceiver());
    }

    /**
     * Handle a startElement event. Child elements are not allowed: a validation error is reported,
     * and the child is then passed on with type xs:anyType
     *
     * @param nameCode   name of the child element
     * @param typeCode   type annotation for the child element
     * @param location   the location identifier of the child element
     * @param properties any special properties of the child element
     * @throws XPathException if the input document does not match the constraints of the schema
     */

    public void startElement(net.sf.saxon.om.NodeName nameCode, SchemaType typeCode, net.sf.saxon.expr.parser.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        // The location is saved because a child element is always invalid here; endElement later
        // reports a fixed-value clash for a nilled element at this saved location.
        locationId = location.saveLocation();
        String message = "Invalid child element " + Err.wrap(nameCode.getDisplayName(), Err.ELEMENT) +
                ", " + getContainingElementName() + " has an empty content model";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "2.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, location);
        // Text collected before a child element is discarded, so a default or fixed value is
        // checked only against text that follows the last child.
        buffer = null;
        // The child is forwarded annotated as xs:anyType, matching the validator that
        // getChildValidator returns, after the error has been reported.
        super.startElement(nameCode, AnyType.getInstance(), location, properties);
    }

    /**
     * Handle a characters event - this is allowed only if the content model is mixed
     */

    public void characters(CharSequence chars, net.sf.saxon.expr.parser.Location locationId, int properties) throws net.sf.saxon.trans.XPathException {
        checkNoCharactersWhenNil(locationId);
        if (allowTextNodes) {
            ElementDecl decl = getElementDeclaration();
            // Text is only buffered when the declaration has a fixed or default value, because
            // only those checks need the accumulated content.
            if (decl != null && (decl.getFixedValue() != null || decl.getDefaultValueLexicalForm() != null)) {
                // accumulate text if any fixed or default content is present
                if (buffer == null) {
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.append(chars);
            }
        } else {
            String message = "Character data is not allowed: " + getContainingElementName() + " has an empty content model";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
        // Character data is always forwarded, even when invalid, so the output is complete whether
        // or not errors are fatal.
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Handle an endElement event
     *
     * @throws XPathException if the input document does not match the constraints of the schema
     */

    public void endElement() throws net.sf.saxon.trans.XPathException {
        // A nilled element may not carry a fixed value; this error is reported at the location of
        // the last child element seen, or at the element itself if there was none.
        if (isNil()) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null && decl.getFixedValue() != null) {
                String message = "An element with xsi:nil='true' must not have a fixed value";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, locationId == null ? getContainingElementLocationId() : locationId);
            }
        }

        // Default and fixed values only apply to mixed content, because text is otherwise invalid
        // in an empty content model.
        if (allowTextNodes && !isNil()) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null) {
                String defaultValue = decl.getDefaultValueLexicalForm();
                CharSequence fixedValue = decl.getFixedValueLexicalForm();
                // A default value is used when no text was buffered; sending it through
                // characters() also adds it to the buffer and writes it to the output.
                if (defaultValue != null && (buffer == null || buffer.isEmpty())) {
                    // supply the default value if no content has been supplied
                    characters(defaultValue, ExplicitLocation.UNKNOWN_LOCATION, 0);

                } else if (fixedValue != null) {
                    // For a fixed value, no text means the fixed value is supplied; otherwise the
                    // buffered text must equal it exactly, with no whitespace normalisation, so "1
                    // " does not match "1".
                    if (buffer == null || buffer.isEmpty()) {
                        // supply a fixed value if no content has been supplied
                        characters(fixedValue, ExplicitLocation.UNKNOWN_LOCATION, 0);
                    } else if (!buffer.toString().equals(fixedValue)) {
                        // fixed values supplied must match exactly
                        String message = "The content " + Err.wrap(buffer, Err.VALUE) +
                                " of " + getContainingElementName() + " does not match the fixed value " +
                                Err.wrap(fixedValue, Err.VALUE);
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                }
            }
        }
        // The end tag is passed on only after any default or fixed value has been written as the
        // element's content.
        super.endElement();
    }

}
