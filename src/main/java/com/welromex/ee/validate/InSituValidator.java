/*
 * Runs schema validation over a mutable node tree and writes the resulting type annotations back
 * onto that same tree. validate copies the root into a document or element validator. A
 * NodeCounter, registered in the pipeline as the copy informee, records each copied element in the
 * shared nodeBuffer and labels it with a location whose line number is its sequence number. The
 * validator's output goes to a NodeUpdater, which uses that line number to find the node again,
 * annotate it and its attributes, and add anything flagged as new.
 */
package com.welromex.ee.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * Validates an existing mutable tree in place: the tree is copied through the standard
 * schema validator, and the type annotations produced by validation are written back onto
 * the original nodes. Each element copied is registered in a small ring buffer, and its
 * position is passed through the pipeline as the line number of its location, so that the
 * receiving end can find the original node again.
 */

public class InSituValidator {

    private int validationMode;
    private MutableNodeInfo root;
    /**
     * Ring of recently copied elements, written by NodeCounter and read by NodeUpdater; an
     * element's slot is its sequence number modulo 16.
     */
    private MutableNodeInfo[] nodeBuffer = new MutableNodeInfo[16];


    public InSituValidator(MutableNodeInfo root, int validationMode) {
        this.root = root;
        this.validationMode = validationMode;
    }

    public void validate() throws XPathException {
        Configuration config = root.getConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(Configuration.XML_SCHEMA);
        SequenceReceiver endPoint = new NodeUpdater(pipe);
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(validationMode);
        options.setSpaceStrippingRule(null);
        Receiver validator;
        // A document root is validated as a whole; any other root is treated as the top-level
        // element, whose name the element validator needs in the options.
        if (root.getNodeKind() == Type.DOCUMENT) {
            validator = config.getDocumentValidator(endPoint, root.getSystemId(), options, null);
        } else {
            options.setTopLevelElement(NameOfNode.makeName(root).getStructuredQName());
            validator = config.getElementValidator(endPoint, options, ExplicitLocation.UNKNOWN_LOCATION);
        }
        // Registered before the copy starts, so the counter is in place when the copied elements
        // are sent to the validator.
        pipe.setComponent(CopyInformee.class.getName(), new NodeCounter(validator));
        root.copy(validator, 2, ExplicitLocation.UNKNOWN_LOCATION);

    }

    private class NodeCounter implements CopyInformee<Location> {
        int counter = 0;

        NodeCounter(Receiver next) {
        }

        public Location notifyElementNode(NodeInfo element) {
            // Example: the 18th element copied has counter 17, goes to slot 1 and gets line number
            // 17, and NodeUpdater later reads slot 17 % 16 = 1. The lookup finds the right node
            // only if its startElement arrives before 16 more elements overwrite that slot.
            nodeBuffer[counter % 16] = (MutableNodeInfo)element;
            return new ExplicitLocation(element.getSystemId(), counter++, 998877);
        }

    }

    private class NodeUpdater extends ProxyReceiver {

        private MutableNodeInfo currentElement;

        public NodeUpdater(PipelineConfiguration pipe) {
            super(new Sink(pipe));
        }

        public void startElement(NodeName nameCode, SchemaType type, Location location, int properties) throws XPathException {
            // Recovers the original node from the line number set by NodeCounter; startElement and
            // attribute events are not passed on to the Sink.
            MutableNodeInfo node = nodeBuffer[location.getLineNumber() % 16];
            node.setTypeAnnotation(type);
            currentElement = node;
        }

        public void attribute(NodeName name, SimpleType type, CharSequence value, Location locationId, int properties) throws XPathException {
            // attributes already on the element get annotated; flagged ones are added to it
            if ((properties & 8) == 0) {
                // Searches the current element's attributes for the one with the same name to
                // annotate; the iterator is closed as soon as a match is found.
                AxisIterator axis = currentElement.iterateAxis((byte) 2);
                NodeInfo att;
                while ((att=axis.next())!=null) {
                    if (NameOfNode.makeName(att).equals(name)) {
                        ((MutableNodeInfo)att).setTypeAnnotation(type);
                        axis.close();
                        break;
                    }
                }
            } else {
                currentElement.addAttribute(name, type, value, 0);
            }
        }

        public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
            // Text flagged as new is appended to the current element as a fresh text node before
            // the event goes on to the Sink.
            if ((properties & 8) != 0) {
                Orphan child = new Orphan(getConfiguration());
                child.setNodeKind(Type.TEXT);
                child.setStringValue(chars.toString());
                currentElement.insertChildren(new NodeInfo[]{child}, true, true);
            }
            super.characters(chars, locationId, properties);
        }

        /**
         * Returning true marks this receiver as using type annotations, which startElement and
         * attribute write onto the tree.
         */
        public boolean usesTypeAnnotations() {
            return true;
        }
    }
}
