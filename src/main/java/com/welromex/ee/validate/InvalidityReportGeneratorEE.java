package com.welromex.ee.validate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StreamWriterToReceiver;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.DateTimeValue;

/**
 * This is an InvalidityReportGenerator that writes the invalidity report to a specified
 * receiver or destination.
 */
public class InvalidityReportGeneratorEE extends InvalidityReportGenerator {

    private Destination destination = null;

    private int warningCount = 0;
    private int errorCount = 0;
    private String xsdversion = "1.0";

    private String systemId = null;
    private String schemaName = null;
    private Builder builder;

    
    // The XML stream writer to which the invalidity report is sent.
    private XMLStreamWriter writer;

    private boolean closed = false;

    /**
     * Create an InvalidityReportGenerator
     *
     * @param config the Saxon configuration
     */

    public InvalidityReportGeneratorEE(Configuration config) {
        super(config);
    }

    /**
     * Create an InvalidityReportGenerator that outputs to a specified destination
     *
     * @param config the Saxon configuration
     * @param destination the destination to receive the output
     * @throws net.sf.saxon.s9api.SaxonApiException if a failure occurs setting up the serializer
     */

    public InvalidityReportGeneratorEE(Configuration config, Destination destination) throws SaxonApiException {
        super(config);
        this.destination = destination;
        Receiver r = destination.getReceiver(config.makePipelineConfiguration(),
                config.obtainDefaultSerializationProperties());
        r = new NamespaceReducer(r);
        writer = new StreamWriterToReceiver(r);
    }

    /**
     * Create an InvalidityReportGenerator that outputs to a specified receiver
     *
     * @param config   the Saxon configuration
     * @param receiver the destination to receive the output
     */

    public InvalidityReportGeneratorEE(Configuration config, Receiver receiver) throws XPathException {
        super(config);
        // The Builder is kept so that endReporting can return the tree it built.
        if (receiver instanceof Builder) {
            builder = (Builder)receiver;
        }
        Receiver r = new NamespaceReducer(receiver);
        writer = new StreamWriterToReceiver(r);
    }

    /**
     * Set a Receiver as the destination of the invalidity report
     *
     * @param receiver the Receiver that is to receive the invalidity report
     */
    @Override public void setReceiver(Receiver receiver) {
        if (receiver instanceof Builder) {
            builder = (Builder)receiver;
        }
        Receiver r = new NamespaceReducer(receiver);
        writer = new StreamWriterToReceiver(r);
    }

    /**
     * Set a Destination as the destination of the invalidity report
     *
     * @param destination the Destination that is to receive the invalidity report
     */
    public void setDestination(Destination destination) throws SaxonApiException {
        this.destination = destination;
        Receiver r = destination.getReceiver(getConfiguration().makePipelineConfiguration(),
                getConfiguration().obtainDefaultSerializationProperties());
        r = new NamespaceReducer(r);
        writer = new StreamWriterToReceiver(r);
    }

    /**
     * Set the systemId of the document being validated
     *
     * @param id the document URI
     */

    @Override public void setSystemId(String id) {
        this.systemId = id;
    }

    /**
     * Set the URI identifier for the schema document, if known
     *
     * @param name the schema name
     */

    @Override public void setSchemaName(String name) {
        schemaName = name;
    }

    /**
     * Get the number of errors counted by the ValidationReportGenerator
     *
     * @return the number of errors counted.
     */

    @Override public int getErrorCount() {
        return errorCount;
    }

    /**
     * Get the number of warnings counted by the ValidationReportGenerator
     *
     * @return the number of warnings counted.
     */

    @Override public int getWarningCount() {
        return warningCount;
    }

    /**
     * Set the XSD version in use (1.0 or 1.1). This is used to customize the contents of the
     * validation report.
     *
     * @param version the XSD version in use
     */

    @Override public void setXsdVersion(String version) {
        xsdversion = version;
    }

    /**
     * Get the output writer. This can be used in subclasses to access the writer. The caller
     * must restrict operations to outputting elements and characters. The invalidity report
     * context is automatically flushed and ended when the report is complete.
     *
     * @return the XML stream writer that is generating the invalidity report
     */

    @Override public XMLStreamWriter getWriter() {
        return writer;
    }


    /**
     * Callback when a validation error is reported
     *
     * @param failure the error situation
     * @throws net.sf.saxon.trans.XPathException if the error is being reported as an exception
     */

    @Override public void reportInvalidity(Invalidity failure) throws XPathException {

        // After endReporting, further failures are neither written nor counted.
        if (closed) {
            return;
        }

        errorCount++;
        try {
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "error");
            // A line of -1 means unknown, and the attribute is omitted.
            if (failure.getLineNumber() != -1) {
                writer.writeAttribute("line", String.valueOf(failure.getLineNumber()));
            }
            if (failure.getColumnNumber() > -1) {
                writer.writeAttribute("column", String.valueOf(failure.getColumnNumber()));
            }
            if (failure.getPath() != null) {
                writer.writeAttribute("path", failure.getPath().toString());
            }
            // The compared systemId is the URI-normalized form set in startReporting. A location
            // differing only in that form is still written.
            if (failure.getSystemId() != null && !failure.getSystemId().equals(systemId)) {
                writer.writeAttribute("system-id", failure.getSystemId());
            }
            if (failure.getSchemaPart() != -1) {
                writer.writeAttribute("xsd-part", String.valueOf(failure.getSchemaPart()));
            }
            // The attribute is written only when a constraint name exists, but its value is the
            // full constraint reference.
            if (failure.getConstraintName() != null) {
                writer.writeAttribute("constraint", failure.getConstraintReference());
            }
            if (failure.getContextPath() != null) {
                writer.writeAttribute("context-path", failure.getContextPath().toString());
            }

            writer.writeCharacters(failure.getMessage());
            writer.writeEndElement();

            // Each offending node is written as a sibling element after its error element, not
            // inside it.
            if (failure instanceof ValidationFailure) {
                List<NodeInfo> offenders = ((ValidationFailure) failure).getOffendingNodes();
                for (NodeInfo node : offenders) {
                    writer.writeStartElement("http://saxon.sf.net/ns/validation", "contributing-node");
                    writer.writeAttribute("type", Type.displayTypeName(node));
                    // Text content is copied only when shorter than 200 characters, which keeps
                    // the report bounded.
                    if (node.getNodeKind() == Type.TEXT && node.getStringValue().length() < 200) {
                        writer.writeAttribute("content", node.getStringValue());
                    }
                    if (node.getLineNumber() != -1) {
                        writer.writeAttribute("line", String.valueOf(node.getLineNumber()));
                    }
                    if (node.getColumnNumber() > -1) {
                        writer.writeAttribute("column", String.valueOf(node.getColumnNumber()));
                    }
                    writer.writeAttribute("path", Navigator.getPath(node));
                    if (node.getSystemId() != null && !node.getSystemId().equals(systemId)) {
                        writer.writeAttribute("system-id", node.getSystemId());
                    }
                    writer.writeEndElement();
                }
            }
        } catch (XMLStreamException e) {
            // Writer failures surface as XPathException, the only checked exception this callback
            // declares.
            throw new XPathException(e);
        }

    }

    public Destination getDestination() {
        return destination;
    }

    boolean started = false;
    @Override public void startReporting(String systemId) throws XPathException {
        if (closed) {
            return;
        }
        // Every call updates the base used to omit matching system-ids. The report root and its
        // system-id attribute are written only on the first call.
        this.systemId = systemId;
        if (systemId != null) {
            try {
                // An unparsable URI is kept in its raw form.
                this.systemId = new URI(systemId).toString();
            } catch (URISyntaxException e) {
                // no action
            }
        }
        if (!started) {
            try {
                // The flag is set before writing, so a failed write is not retried on a later
                // call.
                started = true;
                writer.writeStartDocument();
                writer.setDefaultNamespace("http://saxon.sf.net/ns/validation");
                writer.writeStartElement("http://saxon.sf.net/ns/validation", "validation-report");
                if (this.systemId != null) {
                    writer.writeAttribute("system-id", this.systemId);
                }                
            } catch (XMLStreamException e) {
                throw new XPathException(e);
            }
        }
    }

    @Override public Sequence<?> endReporting() throws XPathException {
        if (closed) {
            return null;
        }
        // The meta-data is written as the last child of the report root, so the counts reflect
        // every failure reported so far.
        createMetaData();

        try {
            if (!started) {
                throw new IllegalStateException("Reporting not started");
            }
            // This closes the validation-report element opened in startReporting.
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
            // The closed flag is set only after a successful close. Later calls then return null.
            closed = true;
        } catch (XMLStreamException e) {
            throw new XPathException(e);
        }

        // With a Builder as receiver, the report tree is returned. Otherwise the superclass
        // decides the result.
        if (builder != null) {
            return builder.getCurrentRoot();
        } else {
            return super.endReporting();
        }
    }

    @Override public void createMetaData() throws XPathException {

        try {

            writer.writeStartElement("http://saxon.sf.net/ns/validation", "meta-data");
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "validator");
            // The validator name combines the product name and the configuration's edition code.
            writer.writeAttribute("name",  Version.getProductName() + "-" + getConfiguration().getEditionCode());
            writer.writeAttribute("version", Version.getProductVersion());
            writer.writeEndElement();
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "results");
            writer.writeAttribute("errors", "" + errorCount);
            writer.writeAttribute("warnings", "" + warningCount);
            writer.writeEndElement();
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "schema");
            if (schemaName != null) {
                writer.writeAttribute("file", schemaName);
            }
            writer.writeAttribute("xsd-version", xsdversion);
            writer.writeEndElement();
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "run");
            // The timestamp is taken when the meta-data is written, not when reporting started.
            writer.writeAttribute("at", DateTimeValue.getCurrentDateTime(null).getStringValue());
            writer.writeEndElement();
            writer.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new XPathException(ex);
        }
    }
}
