package com.welromex.serialize;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
* Class to insert a newline between top-level items in canonical XML mode: comments and
 * processing instructions outside the document element are separated from the element
 * by a newline.
 */

public class OuterNewlineInserter extends ProxyReceiver {

    /**
     * Element depth. Zero means the current event is outside the document element.
     */
    private int level = 0;
    /**
     * Stays true until the first start tag, so top-level nodes before and after the document
     * element can be told apart.
     */
    private boolean beforeFirstElement = true;

    /**
     * Create the OuterNewlineInserter
     *
     * @param underlying the next receiver in the pipeline
     */

    public OuterNewlineInserter(XMLEmitter underlying) {
        super(underlying);
    }

    /**
     * Output start of document
     */

    public void open() throws XPathException {
        nextReceiver.open();
    }

    /**
     * startElement
     */

    public void startElement(NodeName nameCode, SchemaType type, Location location, int properties)
            throws XPathException {
        nextReceiver.startElement(nameCode, type, location, properties);
        // The depth is incremented after forwarding, so the element itself is counted as being at
        // level 0 and its children at level 1 or deeper.
        level++;
        beforeFirstElement = false;
    }

    /**
     * endElement: tracks the element nesting level
     */

    public void endElement() throws XPathException {
        level--;
        nextReceiver.endElement();
    }

    /**
     * processingInstruction
     */

    public void processingInstruction(String target, CharSequence data, Location locationId, int properties)
            throws XPathException {
        // After the document element, the newline goes before the node. Before it, the newline
        // goes after the node. Either way each top-level node is separated from the element by
        // exactly one newline.
        if (level == 0 && !beforeFirstElement) {
            this.characters("\n", locationId, 0);
        }
        nextReceiver.processingInstruction(target, data, locationId, properties);
        if (level == 0 && beforeFirstElement) {
            this.characters("\n", locationId, 0);
        }
    }

    /**
     * comment: stream comments to the emitter
     */

    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Same placement rule as for processing instructions: a newline before the node once past
        // the document element, a newline after it while still before that element.
        if (level == 0 && !beforeFirstElement) {
            this.characters("\n", locationId, 0);
        }
        nextReceiver.comment(chars, locationId, properties);
        if (level == 0 && beforeFirstElement) {
            this.characters("\n", locationId, 0);
        }
    }

}
