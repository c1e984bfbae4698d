package com.welromex.ee.validate;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.PatternWatch;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A watch for one xs:field of an identity constraint, active within one node selected by the
 * constraint's xs:selector. The typed value of the attribute or element that the field selects is put in
 * the given column of that node's row of the selector watch.
 */
public class FieldWatch extends PatternWatch {

    private final SelectorWatch selectorWatch;
    private final AtomicSequence[] row;
    private final int column;
    private final FastStringBuffer text = new FastStringBuffer(64);
    private FleetingParentNode element;
    private Location elementLocation;
    private SchemaType elementType;
    private int elementProperties;
    private int depth;

    /**
     * Create the watch
     *
     * @param selectorWatch the watch of the constraint's selector
     * @param selection     the field's XPath, as a pattern
     * @param row           the row of field values of the selected node
     * @param column        the column of this field
     */
    public FieldWatch(SelectorWatch selectorWatch, Pattern selection, AtomicSequence[] row, int column) {
        this.selectorWatch = selectorWatch;
        this.row = row;
        this.column = column;
        setSelection(selection);
    }

    /**
     * An attribute selected by the field: its typed value is the field value
     */
    @Override
    public void processItem(Item<?> item) throws XPathException {
        NodeInfo node = (NodeInfo) item;
        selectorWatch.addFieldValue(row, column, node.atomize(), false, node.saveLocation());
    }

    /**
     * An element selected by the field: its text and its start tag are collected
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
        element = node;
        elementLocation = locationId;
        text.setLength(0);
        depth = 0;
        return new Sink(getPipelineConfiguration()) {
            @Override
            public void startElement(NodeName name, SchemaType type, Location location, int properties) {
                if (depth++ == 0) {
                    elementType = type;
                    elementProperties = properties;
                }
            }

            @Override
            public void characters(CharSequence chars, Location location, int props) {
                if (depth == 1) {
                    text.append(chars);
                }
            }

            @Override
            public void endElement() {
                depth--;
            }
        };
    }

    /**
     * The end of the element selected by the field: its typed value is the field value
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        addElementValue(element, elementType, text, elementProperties, elementLocation);
    }

    private void addElementValue(FleetingParentNode node, SchemaType type, CharSequence text, int properties,
                                 Location location) throws XPathException {
        if ((properties & ReceiverOptions.NILLED_ELEMENT) != 0) {
            return;
        }
        SimpleType contentType;
        if (type.isSimpleType()) {
            contentType = (SimpleType) type;
        } else if (((ComplexType) type).isSimpleContent()) {
            contentType = ((ComplexType) type).getSimpleContentType();
        } else {
            ValidationFailure failure = new ValidationFailure("The field of identity constraint "
                    + selectorWatch.getIdentityConstraint().getName()
                    + " selects an element whose type does not have simple content");
            failure.setConstraintReference(1, "cvc-identity-constraint", "3");
            selectorWatch.reportValidationError(failure, location);
            return;
        }
        try {
            AtomicSequence value = contentType.getTypedValue(text,
                    new InscopeNamespaceResolver(node), selectorWatch.constraintChecker.getValidationContext());
            boolean nillable = (properties & ReceiverOptions.NILLABLE_ELEMENT) != 0;
            selectorWatch.addFieldValue(row, column, value, nillable, location);
        } catch (ValidationException e) {
            selectorWatch.reportValidationError(e.getValidationFailure(), location);
        }
    }
}
