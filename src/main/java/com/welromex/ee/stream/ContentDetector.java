package com.welromex.ee.stream;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A filter placed at the head of the streaming pipeline, which tells the next receiver, when an
 * element starts, whether the element has any children. The start tag (with its namespaces and
 * attributes) is held back until the next event shows whether content follows; it is then passed
 * on with the property {@link ReceiverOptions#HAS_CHILDREN} set or not. A streamed element node
 * can so answer {@code has-children()} at its start tag, before its content has been read.
 */

public class ContentDetector extends ProxyReceiver {

    private NodeName pendingName;
    private SchemaType pendingType;
    private Location pendingLocation;
    private int pendingProperties;
    private boolean pendingStartContent;
    private final List<Object[]> pendingNamespaces = new ArrayList<>();
    private final List<Object[]> pendingAttributes = new ArrayList<>();

    /**
     * Create a content detector
     *
     * @param next the receiver to which events are passed on
     */

    public ContentDetector(Receiver next) {
        super(next);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        flush(true);
        pendingName = elemName;
        pendingType = typeCode;
        pendingLocation = location.saveLocation();
        pendingProperties = properties;
        pendingStartContent = false;
    }

    @Override
    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        if (pendingName != null) {
            pendingNamespaces.add(new Object[]{namespaceBindings, properties});
        } else {
            super.namespace(namespaceBindings, properties);
        }
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        if (pendingName != null) {
            pendingAttributes.add(new Object[]{attName, typeCode, value.toString(), location.saveLocation(), properties});
        } else {
            super.attribute(attName, typeCode, value, location, properties);
        }
    }

    @Override
    public void startContent() throws XPathException {
        if (pendingName != null) {
            pendingStartContent = true;
        } else {
            super.startContent();
        }
    }

    @Override
    public void endElement() throws XPathException {
        flush(false);
        super.endElement();
    }

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        if (chars.length() > 0) {
            flush(true);
            super.characters(chars, locationId, properties);
        }
    }

    @Override
    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        flush(true);
        super.comment(chars, locationId, properties);
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties)
            throws XPathException {
        flush(true);
        super.processingInstruction(target, data, locationId, properties);
    }

    @Override
    public void endDocument() throws XPathException {
        flush(false);
        super.endDocument();
    }

    /**
     * Pass on the start tag that is being held back, if any
     *
     * @param hasChildren true if the element has content
     * @throws XPathException if the next receiver fails
     */

    private void flush(boolean hasChildren) throws XPathException {
        if (pendingName == null) {
            return;
        }
        NodeName name = pendingName;
        pendingName = null;
        int properties = hasChildren ? pendingProperties | ReceiverOptions.HAS_CHILDREN
                : pendingProperties & ~ReceiverOptions.HAS_CHILDREN;
        super.startElement(name, pendingType, pendingLocation, properties);
        for (Object[] ns : pendingNamespaces) {
            super.namespace((NamespaceBindingSet) ns[0], (Integer) ns[1]);
        }
        for (Object[] att : pendingAttributes) {
            super.attribute((NodeName) att[0], (SimpleType) att[1], (CharSequence) att[2], (Location) att[3], (Integer) att[4]);
        }
        pendingNamespaces.clear();
        pendingAttributes.clear();
        if (pendingStartContent) {
            super.startContent();
        }
    }
}
