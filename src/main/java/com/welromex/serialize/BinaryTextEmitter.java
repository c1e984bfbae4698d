package com.welromex.serialize;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

/**
 * The common part of the emitters for the output methods {@code saxon:base64Binary} and
 * {@code saxon:hexBinary}: the text content of the result (the character data of its text
 * nodes; elements, attributes, comments and processing instructions are ignored) is collected,
 * decoded to octets by the subclass, and the octets are written to the output stream.
 */

abstract class BinaryTextEmitter extends Emitter {

    private final FastStringBuffer text = new FastStringBuffer(FastStringBuffer.C256);
    private boolean written = false;

    /**
     * Decode the text content of the result to octets.
     *
     * @param text the text content, with all whitespace removed
     * @return the octets it represents
     * @throws XPathException if the text is not in the lexical form that the output method needs
     */

    protected abstract byte[] decode(CharSequence text) throws XPathException;

    /**
     * Say that this emitter writes octets to an output stream, not characters to a writer.
     * @return false
     */

    @Override
    public boolean usesWriter() {
        return false;
    }

    @Override
    public void open() throws XPathException {
    }

    @Override
    public void startDocument(int properties) throws XPathException {
    }

    @Override
    public void endDocument() throws XPathException {
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
    }

    @Override
    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
    }

    @Override
    public void startContent() throws XPathException {
    }

    @Override
    public void endElement() throws XPathException {
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        text.append(chars);
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
    }

    /**
     * Decode the collected text and write the octets, then close the output.
     */

    @Override
    public void close() throws XPathException {
        try {
            if (!written) {
                written = true;
                byte[] octets = decode(Whitespace.removeAllWhitespace(text));
                try {
                    OutputStream out = outputStream;
                    if (out == null && streamResult != null) {
                        out = streamResult.getOutputStream();
                    }
                    if (out == null) {
                        out = makeOutputStream();
                    }
                    out.write(octets);
                    out.flush();
                } catch (IOException err) {
                    throw new XPathException(err);
                }
            }
        } finally {
            super.close();
        }
    }
}
