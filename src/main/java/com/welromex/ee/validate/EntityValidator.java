/*
 * A pass-through receiver filter: every event goes to the next receiver unchanged, and the filter
 * only watches the stream. It gathers candidate entity names from attributes and from the text of
 * simple-content elements whose type is xs:ENTITY-based. It also gathers declared names from the
 * unparsed-entity notifications. Nothing is checked until endDocument, which compares the two
 * collections.
 */
package com.welromex.ee.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * Checks that every value of type xs:ENTITY (or a list of such, as xs:ENTITIES) in the validated
 * document names an unparsed entity declared in the document's DTD. The check is made at the end of
 * the document, since the declarations may be notified after the values.
 */
public class EntityValidator extends ValidatingFilter {

    /**
     * Names from setUnparsedEntity; a name declared twice is held once.
     */
    private final Set<String> declared = new HashSet<String>();
    /**
     * Entity names in document order, kept parallel to locations: entry i of one belongs to entry
     * i of the other.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<Location> locations = new ArrayList<Location>();
    /**
     * Text of the current entity-typed element, reset at every start tag.
     */
    private final FastStringBuffer buffer = new FastStringBuffer(64);
    private boolean inEntityElement;
    private Location elementLocation;

    /**
     * Create the validator
     *
     * @param next the next receiver in the pipeline
     */
    public EntityValidator(Receiver next) {
        super(next);
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        declared.add(name);
        nextReceiver.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        // A simple type is checked as is, and a complex type only through its simple content type.
        // Element-only or mixed content gives null, so the element's text is never checked.
        SimpleType content = type.isComplexType()
                ? (((ComplexType) type).isSimpleContent() ? ((ComplexType) type).getSimpleContentType() : null)
                : (SimpleType) type;
        inEntityElement = content != null && isEntityType(content);
        elementLocation = location;
        // Clearing here keeps text from an earlier element out of this element's value.
        buffer.setLength(0);
        nextReceiver.startElement(elemName, type, location, properties);
    }

    @Override
    public void attribute(NodeName attName, SimpleType type, CharSequence value, Location location, int properties)
            throws XPathException {
        if (isEntityType(type)) {
            noteValue(value, location);
        }
        nextReceiver.attribute(attName, type, value, location, properties);
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (inEntityElement) {
            buffer.append(chars);
        }
        nextReceiver.characters(chars, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        if (inEntityElement) {
            noteValue(buffer, elementLocation);
            inEntityElement = false;
        }
        nextReceiver.endElement();
    }

    @Override
    public void endDocument() throws XPathException {
        // Names are checked in document order. The first undeclared one is reported and thrown, so
        // later ones go unreported and endDocument is not passed on.
        for (int i = 0; i < names.size(); i++) {
            if (!declared.contains(names.get(i))) {
                ValidationFailure failure = new ValidationFailure(
                        "Value '" + names.get(i) + "' of type xs:ENTITY is not the name of an unparsed entity");
                failure.setConstraintReference(2, "cvc-datatype-valid", "1");
                reportValidationError(failure, false, locations.get(i));
                throw failure.makeException();
            }
        }
        nextReceiver.endDocument();
    }

    private void noteValue(CharSequence value, Location location) {
        // A list value is trimmed and split on whitespace runs, e.g. " a  b " gives "a" and "b".
        // An all-whitespace value trims to "", splits to one empty token, and the next line drops
        // it.
        for (String token : Whitespace.trim(value).split("\\s+")) {
            if (!token.isEmpty()) {
                names.add(token);
                // A saved copy is stored so the position is still valid at endDocument.
                locations.add(location.saveLocation());
            }
        }
    }

    /**
     * True for an atomic subtype of xs:ENTITY, or for a list whose item type is one. Any other
     * type, such as a union, gives false.
     */
    private boolean isEntityType(SimpleType type) throws MissingComponentException {
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        if (type.isAtomicType()) {
            return th.isSubType((AtomicType) type, BuiltInAtomicType.ENTITY);
        } else if (type.isListType()) {
            SimpleType item = ((ListType) type).getItemType();
            return item.isAtomicType() && th.isSubType((AtomicType) item, BuiltInAtomicType.ENTITY);
        }
        return false;
    }
}
