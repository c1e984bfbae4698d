/*
 * Validates XML documents against the schema components held in an enterprise configuration,
 * either by pushing a Source through a document validator in validate() or by handing out a
 * validating Receiver from getReceiver(). The setters only record settings in fields, and
 * makeParseOptions copies them into a fresh ParseOptions at each validation, so a setting changed
 * between calls applies from the next validation on. Validated output goes to the destination if
 * one is set, and otherwise to a Sink that discards it. While statistics are being collected, each
 * validation reports its component usage counts back through addStatistics, and they accumulate
 * until reportValidationStatistics writes them out.
 */
package com.welromex.ee.s9api;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.jaxp.ValidatorImpl;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;
import com.welromex.ee.validate.StatisticsReporter;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;

/**
 * The s9api schema validator: validates source documents against the schema components held in the
 * processor's configuration, and acts as a Destination that validates what is written to it.
 */
public class SchemaValidatorImpl extends SchemaValidator {

    /**
     * Cast from the processor's configuration in the constructor, so a processor with any other
     * configuration type fails there with a ClassCastException.
     */
    private final EnterpriseConfiguration config;
    private boolean lax;
    private ErrorListener errorListener;
    private InvalidityHandler invalidityHandler;
    /**
     * Null means statistics are not being collected; otherwise maps each schema component to its
     * usage count, summed over all validations since collection was switched on.
     */
    private Map<SchemaComponent, Integer> statistics;
    private boolean useXsiSchemaLocation;
    private boolean expandAttributeDefaults = true;
    private Destination destination;
    private QName documentElementName;
    private QName documentElementTypeName;
    /**
     * Resolved from documentElementTypeName by setDocumentElementTypeName, which sets the two
     * fields together so that they stay in step.
     */
    private SchemaType documentElementType;
    /**
     * The same instance is handed to every ParseOptions that makeParseOptions builds.
     */
    private final ValidationParams params = new ValidationParams();

    /**
     * Create a validator
     *
     * @param processor the processor, whose configuration must be an EnterpriseConfiguration
     */
    public SchemaValidatorImpl(Processor processor) {
        this.config = (EnterpriseConfiguration) processor.getUnderlyingConfiguration();
        // The default is read once, here; later changes to the configuration's parse options do
        // not alter it.
        this.useXsiSchemaLocation = config.getParseOptions().isUseXsiSchemaLocation();
    }

    @Override
    public void setLax(boolean lax) {
        this.lax = lax;
    }

    @Override
    public boolean isLax() {
        return lax;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public ErrorListener getErrorListener() {
        return errorListener;
    }

    @Override
    public void setInvalidityHandler(InvalidityHandler handler) {
        this.invalidityHandler = handler;
    }

    @Override
    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    @Override
    public void setCollectStatistics(boolean collect) {
        // Turning collection on always starts from a new empty map, and turning it off drops the
        // counts gathered so far.
        statistics = collect ? new HashMap<SchemaComponent, Integer>() : null;
    }

    @Override
    public boolean isCollectStatistics() {
        return statistics != null;
    }

    /**
     * Write the schemaCoverage report of the components used by the validations done so far
     */
    @Override
    public void reportValidationStatistics(Destination dest) throws SaxonApiException {
        if (statistics == null) {
            // Calling this without first turning collection on is a usage error rather than a
            // validation failure, hence the unchecked exception.
            throw new IllegalStateException("Statistics are not being collected");
        }
        try {
            Receiver out = dest.getReceiver(config.makePipelineConfiguration(),
                    config.obtainDefaultSerializationProperties());
            new StatisticsReporter(out).notifyValidationStatistics(statistics);
            // The destination is closed only after the whole report has been written to its
            // receiver.
            dest.closeAndNotify();
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * Report all validation errors as an XML report written to a destination, rather than failing at the
     * first
     */
    @Override
    public void setValidityReporting(Destination dest) throws SaxonApiException {
        // This writes the same field as setInvalidityHandler, so whichever of the two is called
        // last decides how invalidity is handled.
        invalidityHandler = new InvalidityReportGeneratorEE(config, dest);
    }

    @Override
    public void setUseXsiSchemaLocation(boolean use) {
        this.useXsiSchemaLocation = use;
    }

    @Override
    public boolean isUseXsiSchemaLocation() {
        return useXsiSchemaLocation;
    }

    @Override
    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    @Override
    public Destination getDestination() {
        return destination;
    }

    @Override
    public void setDocumentElementName(QName name) {
        this.documentElementName = name;
    }

    @Override
    public QName getDocumentElementName() {
        return documentElementName;
    }

    @Override
    public void setDocumentElementTypeName(QName name) throws SaxonApiException {
        // A null name clears both the type name and the resolved type.
        SchemaType type = name == null ? null : config.getSchemaType(name.getStructuredQName());
        if (name != null && type == null) {
            // An unknown type name throws before either field is assigned, so the previous setting
            // stays in force.
            throw new SaxonApiException("Unknown type " + name.getClarkName());
        }
        this.documentElementTypeName = name;
        this.documentElementType = type;
    }

    @Override
    public QName getDocumentElementTypeName() {
        return documentElementTypeName;
    }

    @Override
    protected SchemaType getDocumentElementType() {
        return documentElementType;
    }

    @Override
    public void setExpandAttributeDefaults(boolean expand) {
        this.expandAttributeDefaults = expand;
    }

    @Override
    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    @Override
    public void setParameter(QName name, XdmValue value) {
        // Only the underlying value is stored; getParameter wraps it again and returns null for a
        // name that was never set.
        params.put(name.getStructuredQName(), value.getUnderlyingValue());
    }

    @Override
    public XdmValue getParameter(QName name) {
        return params.containsKey(name.getStructuredQName())
                ? XdmValue.wrap(params.get(name.getStructuredQName())) : null;
    }

    private ParseOptions makeParseOptions() {
        ParseOptions options = new ParseOptions(config.getParseOptions());
        // Validation is strict unless lax was requested.
        options.setSchemaValidationMode(lax ? Validation.LAX : Validation.STRICT);
        options.setUseXsiSchemaLocation(useXsiSchemaLocation);
        options.setExpandAttributeDefaults(expandAttributeDefaults);
        options.setTopLevelElement(documentElementName == null ? null : documentElementName.getStructuredQName());
        options.setTopLevelType(documentElementType);
        options.setValidationParams(params);
        // The error listener and invalidity handler override those in the configuration's parse
        // options only when they have been set; otherwise the copied defaults stay.
        if (errorListener != null) {
            options.setErrorListener(errorListener);
        }
        if (invalidityHandler != null) {
            options.setInvalidityHandler(invalidityHandler);
        }
        if (statistics != null) {
            // The recipient is this validator's own method, so the counts from each validation run
            // merge into the one shared map.
            options.setValidationStatisticsRecipient(this::addStatistics);
        }
        return options;
    }

    /**
     * Synchronized so that reports from concurrent validations do not interleave their updates to
     * the HashMap. Counts are summed: a component already counted 3 times, reported again with 2,
     * ends at 5.
     */
    private synchronized void addStatistics(Map<SchemaComponent, Integer> stats) {
        for (Map.Entry<SchemaComponent, Integer> e : stats.entrySet()) {
            statistics.merge(e.getKey(), e.getValue(), Integer::sum);
        }
    }

    private Receiver makeOutput(PipelineConfiguration pipe, SerializationProperties props) throws SaxonApiException {
        // With no destination the events still pass through the validator, so invalid input is
        // still reported, but the output is thrown away.
        return destination == null ? new Sink(pipe) : destination.getReceiver(pipe, props);
    }

    /**
     * Validate a source document; the validated document is sent to the destination, if one is set
     *
     * @throws SaxonApiException if the document is invalid or cannot be read
     */
    @Override
    public void validate(Source source) throws SaxonApiException {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        ParseOptions options = makeParseOptions();
        pipe.setParseOptions(options);
        Receiver out = makeOutput(pipe, config.obtainDefaultSerializationProperties());
        try {
            // The validator receiver sits in front of the output and takes the source's system id
            // as its base.
            Receiver validator = config.getDocumentValidator(out, source.getSystemId(), options, null);
            Sender.send(source, validator, ValidatorImpl.withoutValidation(options));
            // Only a destination set by the caller is closed; the Sink used when there is none
            // needs no notification.
            if (destination != null) {
                destination.closeAndNotify();
            }
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * Validate several source documents, one after another
     */
    @Override
    public void validateMultiple(Iterable<Source> sources) throws SaxonApiException {
        // The first invalid or unreadable source throws, and the sources after it are not
        // validated.
        for (Source source : sources) {
            validate(source);
        }
    }

    /**
     * Get a receiver that validates the events written to it and passes them on to the destination
     */
    @Override
    public Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties props) throws SaxonApiException {
        ParseOptions options = makeParseOptions();
        pipe.setParseOptions(options);
        // The destination base URI, when one is set, becomes the base of the validator, the
        // counterpart of the source system id used in validate.
        String base = getDestinationBaseURI() == null ? null : getDestinationBaseURI().toString();
        return config.getDocumentValidator(makeOutput(pipe, props), base, options, null);
    }

    @Override
    public void close() throws SaxonApiException {
        if (destination != null) {
            // Closing affects only the destination; the collected statistics and all settings are
            // kept.
            destination.close();
        }
    }
}
