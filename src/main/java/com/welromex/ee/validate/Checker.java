/*
 * Provides a Receiver whose event callbacks do nothing and throw nothing, so a subclass overrides
 * only the events it checks and silently accepts the rest. The only state is the pipeline
 * configuration and the system identifier, each kept by its setter and returned by its getter.
 */
package com.welromex.ee.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
* An abstract Receiver whose event methods do nothing; subclasses override the events
* they need to check.
*/

public abstract class Checker implements Receiver {

    /**
     * Null until setPipelineConfiguration is called; getConfiguration reads through it, so calling
     * that first throws NullPointerException.
     */
    private PipelineConfiguration pipe;
    private String systemId;

    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties) throws XPathException {
    }

    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
    }

    public void close() throws XPathException {
    }

    public void comment(CharSequence content, Location locationId, int properties) throws XPathException {
    }

    public void endDocument() throws XPathException {
    }

    public void endElement() throws XPathException {
    }

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
    }

    public void open() throws XPathException {
    }

    public void processingInstruction(String name, CharSequence data, Location locationId, int properties) throws XPathException {
    }

    public void setPipelineConfiguration(PipelineConfiguration config) {
        pipe = config;
    }

    public void setSystemId(String systemId) {
        // Stored only so that getSystemId can return it; nothing else in this class reads it.
        this.systemId = systemId;
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
    }

    public void startContent() throws XPathException {
    }

    public void startDocument(int properties) throws XPathException {
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, Location location, int properties) throws XPathException {
    }

    public boolean usesTypeAnnotations() {
        // Reports false because the inherited callbacks ignore their type arguments; a subclass
        // whose overrides read those arguments would need to override this as well.
        return false;
    }

    public String getSystemId() {
        return systemId;
    }
}
