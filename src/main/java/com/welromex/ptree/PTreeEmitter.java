/*
 * Serializes a result document into the PTree binary format by first building it in memory: each
 * event received as an Emitter is forwarded unchanged to a private TinyBuilder, and nothing is
 * written until close. At close the finished TinyTree is taken from the builder and handed to
 * PTreeWriter, which writes it to the emitter's output stream. The builder is the only shared
 * state, so events must arrive between startDocument, which also opens the builder, and close,
 * after which the builder is discarded.
 */
package com.welromex.ptree;

import com.welromex.config.ProfessionalConfiguration;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * The PTreeEmitter class represents the Emitter to be used when emitting a document node in persisted tree format.
 * Events are collected into a TinyTree, which is written out in PTree form when the emitter is closed.
 */
public class PTreeEmitter extends Emitter {
    /**
     * Accumulates every forwarded event; it is set to null in close, so any event after close
     * fails with a NullPointerException.
     */
    private TinyBuilder builder;

    /**
     * Create an ptree emitter
     *
     * @param pipe the Pipeline configuration
     */
    public PTreeEmitter(PipelineConfiguration pipe) {
        // The builder must exist before setPipelineConfiguration is called below, because the
        // override passes the configuration to it.
        builder = new TinyBuilder(pipe);
        // The configuration's result-tree statistics are given to the builder for the tree it is
        // about to build.
        builder.setStatistics(pipe.getConfiguration().getTreeStatistics().RESULT_TREE_STATISTICS);
        setPipelineConfiguration(pipe);
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        // Keeps the builder and the emitter on the same pipeline configuration whenever it is
        // replaced.
        builder.setPipelineConfiguration(pipe);
        super.setPipelineConfiguration(pipe);
    }

    /**
     * Set output destination
     */

    @Override
    public void setStreamResult(StreamResult streamResult) throws XPathException {
        super.setStreamResult(streamResult);
        makeWriter();
    }

    @Override
    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties) throws XPathException {
        builder.attribute(nameCode, typeCode, value, locationId, properties);
    }


    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        builder.characters(chars, locationId, properties);
    }


    @Override
    public void close() throws XPathException {
        // The root is null when no document was built; then nothing is written, but the stream is
        // still closed in the finally block.
        TinyDocumentImpl doc = (TinyDocumentImpl) builder.getCurrentRoot();
        try {
            if (doc != null) {
                // The configuration must be a ProfessionalConfiguration, or this cast throws
                // ClassCastException.
                PTreeWriter out = new PTreeWriter((ProfessionalConfiguration)getPipelineConfiguration().getConfiguration());
                try {
                    out.writeTree(doc.getTree(), new DataOutputStream(getOutputStream()));
                } catch (IOException e) {
                    // I/O failures while writing are rethrown as XPathException, the only checked
                    // exception close may throw.
                    throw new XPathException(e);
                }
            }
        } finally {
            // Runs even when writing fails, so the tree is released and the superclass close
            // happens in every case.
            builder = null;
            super.close();
        }
    }


    @Override
    public void comment(CharSequence content, Location locationId, int properties) throws XPathException {
        builder.comment(content, locationId, properties);
    }


    @Override
    public void endDocument() throws XPathException {
        builder.endDocument();
    }


    @Override
    public void endElement() throws XPathException {
        builder.endElement();
    }


    @Override
    public void namespace(NamespaceBindingSet namespaceBindingSet, int properties) throws XPathException {
        builder.namespace(namespaceBindingSet, properties);
    }

    /**
     * Notify the start of the event stream.
     *
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    @Override
    public void open() throws XPathException {
        builder.open();
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties) throws XPathException {
        builder.processingInstruction(target, data, locationId, properties);
    }


    @Override
    public void startContent() throws XPathException {
        builder.startContent();
    }


    @Override
    public void startDocument(int properties) throws XPathException {
        // Opening the builder here lets a caller begin with startDocument without a separate open
        // call.
        open();
        builder.startDocument(properties);
    }


    @Override
    public void startElement(NodeName nameCode, SchemaType typeCode, Location location, int properties) throws XPathException {
        builder.startElement(nameCode, typeCode, location, properties);
    }

    @Override
    public boolean usesTypeAnnotations() {
        // Asks the pipeline to keep type annotations, since the written tree records element and
        // attribute types.
        return true;
    }


}
