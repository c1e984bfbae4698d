package com.welromex.ee.trans;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A receiver that turns the XML tree written by an {@code ExpressionPresenter} (the export of a
 * compiled stylesheet) into JSON, for JavaScript targets that read the export as JSON. Each
 * element becomes a JSON object: its local name is held under the key {@code "N"}, each attribute
 * under its own name, and its children (elements as objects, non-blank text as strings), if there
 * are any, as an array under the key {@code "C"}. A processing instruction that follows the
 * outermost element (the checksum of the export) becomes a further key of the outermost object.
 */

public class ExpressionPresenterToJson implements Receiver {

    private final JSONEmitter emitter;
    private PipelineConfiguration pipe;
    private String systemId;
    /**
     * One entry for each open element: true once its array of children has been started.
     */
    private final Deque<Boolean> childrenStarted = new ArrayDeque<>();
    /**
     * True while the object of the outermost element is still open after its end tag, so that a
     * following processing instruction can be added to it.
     */
    private boolean outermostOpen = false;

    /**
     * Create the receiver
     *
     * @param emitter the JSON writer to which the JSON form is written
     * @param pipe    the pipeline configuration
     */

    public ExpressionPresenterToJson(JSONEmitter emitter, PipelineConfiguration pipe) {
        this.emitter = emitter;
        this.pipe = pipe;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void open() {
    }

    @Override
    public void startDocument(int properties) {
    }

    @Override
    public void endDocument() throws XPathException {
        closeOutermost();
    }

    private void closeOutermost() throws XPathException {
        if (outermostOpen) {
            emitter.endMap();
            outermostOpen = false;
        }
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        startChild();
        emitter.startMap(false);
        emitter.writeKey("N");
        emitter.writeAtomicValue(new StringValue(elemName.getLocalPart()));
        childrenStarted.push(false);
    }

    /**
     * Open the array of children of the enclosing element, if this is its first child
     */

    private void startChild() throws XPathException {
        if (!childrenStarted.isEmpty() && !childrenStarted.peek()) {
            emitter.writeKey("C");
            emitter.startArray(false);
            childrenStarted.pop();
            childrenStarted.push(true);
        }
    }

    @Override
    public void namespace(NamespaceBindingSet namespaceBindings, int properties) {
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        emitter.writeKey(attName.getLocalPart());
        emitter.writeAtomicValue(new StringValue(value));
    }

    @Override
    public void startContent() {
    }

    @Override
    public void endElement() throws XPathException {
        if (childrenStarted.pop()) {
            emitter.endArray();
        }
        if (childrenStarted.isEmpty()) {
            outermostOpen = true;
        } else {
            emitter.endMap();
        }
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (!childrenStarted.isEmpty() && !Whitespace.isWhite(chars)) {
            startChild();
            emitter.writeAtomicValue(new StringValue(chars));
        }
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        if (outermostOpen) {
            emitter.writeKey(name);
            emitter.writeAtomicValue(new StringValue(data));
        }
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) {
    }

    @Override
    public void close() throws XPathException {
        closeOutermost();
        emitter.close();
    }
}
