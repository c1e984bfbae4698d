package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Saxon implementation of the JAXP Schema interface
 */

public class SchemaReference extends Schema {

    private PreparedSchema schema;

    /**
     * Create a SchemaReference containing a Saxon PreparedSchema
     *
     * @param schema the Saxon PreparedSchema
     */

    public SchemaReference(PreparedSchema schema) {
        this.schema = schema;
    }

    /**
     * Get the PreparedSchema held in this SchemaReference
     *
     * @return the PreparedSchema
     */

    public PreparedSchema getPreparedSchema() {
        return schema;
    }

    /**
     * Creates a new Validator that can be used to validate a document.
     *
     * @return a newly created instance of Validator.
     */
    public Validator newValidator() {
        // Each validator gets its own pipeline configuration, so host-language and parse-option
        // settings are not shared between validators.
        PipelineConfiguration pipe = schema.getConfiguration().makePipelineConfiguration();
        pipe.setHostLanguage(52);
        return new ValidatorImpl(pipe, schema);
    }

    public ValidatorHandler newValidatorHandler() {
        EnterpriseConfiguration config = schema.getConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(52);

        // Validated output goes to the TypedContentHandler, whose underlying handler is an
        // XMLFilterImpl for the ValidatorHandler to hand on to.
        TypedContentHandler proxy = new TypedContentHandler();
        proxy.setPipelineConfiguration(pipe);
        XMLFilterImpl finalProxy = new XMLFilterImpl();
        proxy.setUnderlyingContentHandler(finalProxy);

        ParseOptions options = new ParseOptions();
        // Fixed at strict validation, unlike ValidatingReader, which can choose lax.
        options.setSchemaValidationMode(1);
        // Whitespace is never stripped, so content reaches the validator exactly as received.
        options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
        options.setCheckEntityReferences(true);
        pipe.setParseOptions(options);

        // The underlying validator for events received from the ReceivingContentHandler.
        Receiver realValidator = config.getDocumentValidator(proxy, schema.getSystemId(), options, null);

        // Events flow: caller, then ReceivingContentHandler, then document validator, then proxy.
        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setReceiver(realValidator);
        rch.setPipelineConfiguration(pipe);

        ValidatorHandlerImpl val = new ValidatorHandlerImpl();
        val.setPipelineConfiguration(pipe);
        val.setReceivingContentHandler(rch);
        val.setFinalProxy(proxy);
        return val;
    }

} // end of class SchemaReference
