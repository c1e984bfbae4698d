/*
 * Validates xs:anyType element content and enforces any fixed or default value taken from the
 * element declaration. The constructor keeps the fixed value's string form and the default's
 * lexical form. characters() buffers text only when one of these applies, and startElement()
 * records that a child element appeared. endElement() then compares the buffered text with the
 * fixed value, or inserts the fixed or default value when no text arrived, before handing off to
 * the lax superclass.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * This class validates the content of an element of type xs:anyType. Almost any content is accepted,
 * but if the element declaration defines a fixed or default value, that value is enforced or supplied.
 */

public class AnyTypeValidator extends LaxValidator {

    String fixedValue = null;
    String defaultValue = null;
    boolean foundChildren = false;
    FastStringBuffer buffer;

    /**
     * Used when there is no declaration, so neither fixed nor default checks ever apply.
     */
    public AnyTypeValidator(Receiver next) {
        super(next);
    }

    public AnyTypeValidator(ElementDecl elementDecl, Receiver next) {
        super(next);
        if (elementDecl != null) {
            AtomicSequence fixed = elementDecl.getFixedValue();
            if (fixed != null) {
                fixedValue = ((AtomicValue) fixed).getStringValue();
            }
            defaultValue = elementDecl.getDefaultValueLexicalForm();
        }
    }

    /**
     * Start of an element.
     */

    @Override
    public void startElement(NodeName nodeName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // Once this element is locally invalid, the child is passed on annotated as anyType under
        // a SkipValidator, with no fixed-value check and no change to foundChildren.
        if (locallyInvalid) {
            childValidator = new SkipValidator(nextReceiver);
            nextReceiver.startElement(nodeName, AnyType.getInstance(), location, properties);
            return;
        }
        // A fixed value means text-only content, so any child element is an error.
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(nodeName.getDisplayName(), Err.ELEMENT) +
                    " cannot appear here, because the containing " + getContainingElementName() + " element has fixed content";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, location);
        }
        // Any child element stops the default value from being inserted at endElement, even if
        // there was no text.
        foundChildren = true;
        super.startElement(nodeName, typeCode, location, properties);
    }

    /**
     * Character data. The text is collected if a fixed or default value applies.
     *
     * @param chars      The characters
     * @param locationId the document location
     * @param properties Bit fields holding properties of the text
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        if (fixedValue != null || defaultValue != null) {
            if (buffer == null) {
                // The buffer is created lazily, so it stays null when neither a fixed nor a
                // default value exists.
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
        }
        super.characters(chars, locationId, properties);

    }

    /**
     * End of an element.
     */

    @Override
    public void endElement() throws XPathException {

        if (fixedValue != null) {
            if (buffer == null || buffer.isEmpty()) {
                // The fixed value is fed through this class's characters(), which also appends it
                // to the buffer. For example, with fixed "5" and no text, the buffer becomes "5".
                characters(fixedValue, ExplicitLocation.UNKNOWN_LOCATION, 0);
            } else if (!buffer.toString().equals(fixedValue)) {
                String message = "The content of " + getContainingElementName() + " differs from" +
                        " the fixed value defined in the schema. Fixed value is " + Err.wrap(fixedValue, Err.VALUE) +
                        ", actual value is " + Err.wrap(buffer, Err.VALUE);
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        // This is skipped after a fixed value was inserted, because the buffer is then no longer
        // empty.
        if (defaultValue != null && !foundChildren && (buffer == null || buffer.isEmpty())) {
            characters(defaultValue, ExplicitLocation.UNKNOWN_LOCATION, 0);
        }

        super.endElement();
    }
}
