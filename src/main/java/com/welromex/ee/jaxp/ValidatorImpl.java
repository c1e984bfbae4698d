package com.welromex.ee.jaxp;

import com.welromex.ee.schema.PreparedSchema;

import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.validation.Validator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * The JAXP Validator: validates a source document strictly against the schema, and writes the
 * validated document to the result, if one is given.
 */
public class ValidatorImpl extends Validator {

    private final PipelineConfiguration pipe;
    private final PreparedSchema schema;
    private ErrorHandler errorHandler;
    private LSResourceResolver resourceResolver;

    /**
     * Create a validator
     *
     * @param pipe   the pipeline configuration
     * @param schema the schema against which documents are validated
     */
    public ValidatorImpl(PipelineConfiguration pipe, PreparedSchema schema) {
        this.pipe = pipe;
        this.schema = schema;
    }

    @Override
    public void reset() {
        errorHandler = null;
        resourceResolver = null;
        pipe.setErrorListener(null);
        pipe.setURIResolver(null);
    }

    @Override
    public void validate(Source source, Result result) throws SAXException, IOException {
        ParseOptions options = new ParseOptions(schema.getConfiguration().getParseOptions());
        options.setSchemaValidationMode(Validation.STRICT);
        options.setCheckEntityReferences(true);
        options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
        if (errorHandler != null) {
            options.setErrorListener(new SchemaFactoryImpl.ErrorListenerWrappingErrorHandler(errorHandler));
        }
        pipe.setParseOptions(options);
        try {
            Receiver out = result == null ? new Sink(pipe)
                    : schema.getConfiguration().getSerializerFactory()
                        .getReceiver(result, new SerializationProperties(), pipe);
            Receiver validator = schema.getConfiguration().getDocumentValidator(out, source.getSystemId(), options, null);
            Sender.send(source, validator, withoutValidation(options));
        } catch (XPathException e) {
            throw new SAXException(e.getMessage(), e);
        }
    }

    /**
     * Get parse options for sending a source into a validator that is already in the pipeline
     *
     * @param options the validation options
     * @return the same options with no further validation requested
     */
    public static ParseOptions withoutValidation(ParseOptions options) {
        ParseOptions parse = new ParseOptions(options);
        parse.setSchemaValidationMode(Validation.PRESERVE);
        parse.setTopLevelElement(null);
        parse.setTopLevelType(null);
        return parse;
    }

    @Override
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
        pipe.setURIResolver(resourceResolver == null ? null : new URIResourceResolver(resourceResolver));
    }

    @Override
    public LSResourceResolver getResourceResolver() {
        return resourceResolver;
    }
}
