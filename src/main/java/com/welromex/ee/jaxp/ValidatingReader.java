package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;

import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.type.SchemaException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * A ValidatingReader is an XMLReader that wraps an underlying XMLReader: the events produced
 * by the underlying parser are validated against the schema held in the configuration before
 * being passed to the user-supplied ContentHandler.
 */
public class ValidatingReader implements XMLReader {

    private EnterpriseConfiguration config;
    private XMLReader parser;
    private ContentHandler contentHandler;

    /**
     * Create a new ValidatingReader
     */

    public ValidatingReader() {
        // Each reader built this way has its own configuration, which holds no schemas until some
        // are added through setProperty.
        this(new EnterpriseConfiguration());
    }

    public ValidatingReader(EnterpriseConfiguration config) {
        this(config, config.getSourceParser());
    }

    /**
     * Create a new ValidatingReader
     */

    public ValidatingReader(EnterpriseConfiguration config, XMLReader parser) {
        this.config = config;
        this.parser = parser;
    }

    /**
     * See if a feature is recognized and get its value.
     */

    public boolean getFeature(String name)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        // Properties under the Saxon URI prefix are read from the configuration; every other name
        // goes to the wrapped parser.
        if (name.startsWith("http://saxon.sf.net/")) {
            // Saxon-specific features
            try {
                Object result = config.getConfigurationProperty(name);
                // A recognized property that is not boolean cannot be returned as a feature, so it
                // is reported as not supported.
                if (!(result instanceof  Boolean)) {
                    throw new SAXNotSupportedException("Feature name " + name + " is recognized, but is not boolean");
                }
                return (Boolean)result;
            } catch (IllegalArgumentException e) {
                throw new SAXNotRecognizedException(e.getMessage());
            }

        } else {
            return parser.getFeature(name);
        }

    }

    /**
     * Set a feature for this XMLReader.
     */

    public void setFeature(String name, boolean value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setBooleanProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }

        } else if (
                name.equals("http://xml.org/sax/features/validation") ||
                        name.equals("http://apache.org/xml/features/validation/schema") ||
                        name.equals("http://apache.org/xml/features/validation/schema-full-checking")) {
            // no action required
        } else {
            parser.setFeature(name, value);
        }
    }

    /**
     * Get the value of a property for this XMLReader.
     */

    public Object getProperty(String name)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                return config.getConfigurationProperty(name);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else {
            return parser.getProperty(name);
        }
    }

    /**
     * Set the value of a property for this XMLReader.
     */

    public void setProperty(String name, Object value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setConfigurationProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation")) {
            try {
                // The value is cast straight to String and loaded at once as a no-namespace schema
                // document.
                config.addSchemaSource(new StreamSource((String) value));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in no-namespace schema document: " + err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-schemaLocation")) {
            // The expected format is a namespace URI, a space, then a location. A space at index 0
            // means an empty namespace, which is also rejected.
            int space = value.toString().indexOf(' ');
            if (space <= 0) {
                throw new SAXNotSupportedException("Value of property " + name +
                        " contains no space. Value should contain namespace URI and schema location URI, space-separated.");
            }
            // Only the first pair is used; the namespace part is dropped, and everything after the
            // first space, further pairs included, is taken as one location.
            String locationURI = value.toString().substring(space+1);
            try {
                config.addSchemaSource(new StreamSource(locationURI));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in schema document: " + err.getMessage());
            }

        } else {
            parser.setProperty(name, value);
        }
    }

    /**
     * Set the entity resolver.
     */

    public void setEntityResolver(EntityResolver resolver) {
        parser.setEntityResolver(resolver);
    }

    /**
     * Get the entity resolver.
     */

    public EntityResolver getEntityResolver() {
        return parser.getEntityResolver();
    }

    /**
     * Set the DTD handler.
     */
    public void setDTDHandler(DTDHandler handler) {
        parser.setDTDHandler(handler);
    }

    /**
     * Get the DTD handler.
     */
    public DTDHandler getDTDHandler() {
        return parser.getDTDHandler();
    }

    /**
     * Set the content handler. The caller will normally supply a ContentHandler implemented
     * as a pipeline segment which serializes the events that it receives.
     */

    public void setContentHandler(ContentHandler handler) {
        // The handler is only stored here; it takes effect at the next parse, when setValidator
        // builds the pipeline.
        contentHandler = handler;
    }

    /**
     * Get the content handler.
     *
     * @return the ContentHandler passed using setContentHandler()
     */

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    /**
     * Set the error handler.
     */

    public void setErrorHandler(ErrorHandler handler) {
        // The parser's error handler is also used by setValidator for validation errors, so both
        // kinds of error reach the same handler.
        parser.setErrorHandler(handler);
    }

    /**
     * Get the error handler.
     */

    public ErrorHandler getErrorHandler() {
        return parser.getErrorHandler();
    }

    /**
     * Parse a document: until end of file is reached.
     *
     * @param input Provides a URL or InputStream identifying the source document
     *              to be parsed.
     */

    public void parse(InputSource input)
            throws IOException, SAXException {
        // The validator must be in place before parsing, because it replaces the wrapped parser's
        // content handler.
        setValidator(input.getSystemId());
        parser.parse(input);
    }

    /**
     * Parse a document, given a URL. The validator is set up first, and the document
     * is then parsed by the underlying parser.
     *
     * @param systemId the URL of the document to be parsed
     */

    public void parse(String systemId)
            throws IOException, SAXException {
        setValidator(systemId);
        parser.parse(systemId);
    }

    private void setValidator(String systemId) {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(52);
        // Wrapping the parser's current handler means validation errors take the same route as
        // parse errors; with no handler set, the configuration's error listener reports them.
        if (parser.getErrorHandler() != null) {
            pipe.setErrorListener(new SchemaFactoryImpl.ErrorListenerWrappingErrorHandler(parser.getErrorHandler()));
        }
        Receiver output;
        // With no content handler set, validated events are thrown away, so the parse only checks
        // validity.
        if (contentHandler == null) {
            output = new Sink(pipe);
        } else {
            ContentHandlerProxy chp = new ContentHandlerProxy();
            chp.setUnderlyingContentHandler(contentHandler);
            chp.setPipelineConfiguration(pipe);
            output = chp;
        }

        ParseOptions options = pipe.getParseOptions();
        options.setCheckEntityReferences(true);
        // lax validation if the configuration asks for it, otherwise strict
        options.setSchemaValidationMode(config.getSchemaValidationMode() == 2 ? 2 : 1);
        // The required top-level element and type come from the configuration's defaults at the
        // time each parse starts.
        options.setTopLevelElement(config.getParseOptions().getTopLevelElement());
        options.setTopLevelType(config.getParseOptions().getTopLevelType());
        options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());

        Receiver receiver = config.getDocumentValidator(output, systemId, options, null);

        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setPipelineConfiguration(output.getPipelineConfiguration());
        rch.setReceiver(receiver);
        // This replaces any content handler set directly on the wrapped parser, so callers must
        // use this reader's setContentHandler.
        parser.setContentHandler(rch);

    }


} // end of class ValidatingReader
