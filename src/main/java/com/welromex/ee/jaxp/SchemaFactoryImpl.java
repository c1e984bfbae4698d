package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.LSSchemaResolver;

import java.util.function.Supplier;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Saxon implementation of the JAXP SchemaFactory class: this supports loading of a source schema from
 * various different kinds of Source object, and returns an implementation of the JAXP Schema object
 */

public class SchemaFactoryImpl extends SchemaFactory implements Configuration.ApiProvider {

    /**
     * Global switch shared by every instance: when false, isSchemaLanguageSupported always answers
     * false, so a JAXP lookup will pass this factory over.
     */
    public static boolean ENABLED = true;

    public static final String XSD_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema";
    public static final String XSD10_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema/v1.0";
    public static final String XSD11_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema/v1.1";

    /**
     * Used only by the no-argument constructor; replacing it changes the configuration of
     * factories created afterwards, not of ones already built.
     */
    private static Supplier<EnterpriseConfiguration> configurationFactory = EnterpriseConfiguration::new;
    EnterpriseConfiguration config;
    ErrorListener errorListener;

    public SchemaFactoryImpl() {
        // A fresh configuration per factory, so schemas loaded through one factory do not appear
        // in another's super-schema.
        config = configurationFactory.get();
        config.setProcessor(this);
        // The default handler throws on errors and fatal errors, so a schema error aborts
        // newSchema unless the caller installs a more lenient handler.
        setErrorHandler(DRACONIAN_ERROR_HANDLER);
    }

    /**
     * This constructor keeps the configuration's own error listener instead of the throwing
     * default, and fails at once through the licence check rather than later.
     */
    public SchemaFactoryImpl(EnterpriseConfiguration config) {
        this.config = config;
        config.checkLicensedFeature(1, "schema processing", -1);
        errorListener = config.getErrorListener();
    }

    /**
     * Set the configuration factory.
     *
     * @param factory a function that can be called to create the EnterpriseConfiguration used to hold the static context.
     */

    public static void setConfigurationFactory(Supplier<EnterpriseConfiguration> factory) {
        configurationFactory = factory;
    }

    @Override
    public boolean isSchemaLanguageSupported(String language) {
        if (!ENABLED) {
            return false;
        }
        // The check has a side effect: asking about the 1.0 or 1.1 identifier switches the
        // configuration's XSD version, so the last language queried decides the version.
        boolean b = isSchemaLanguageSupportedX(language);
        if (System.getProperty("jaxp.debug") != null) {
            config.getStandardErrorOutput().println("Calling com.welromex.SchemaFactoryImpl.isSchemaLanguageSupported(\"" +
                                                            language + "\"); language supported? " + b);
        }
        // A supported language still yields false when schema processing is not licensed, so
        // lookup can move on to another factory.
        if (b) {
            boolean licensed = config.isLicensedFeature(1);
            if (System.getProperty("jaxp.debug") != null) {
                config.getStandardErrorOutput().println("Is Saxon-EE schema validation licensed? " + licensed);
            }
            return licensed;
        } else {
            return false;
        }
    }

    /**
     * Only the versioned identifiers set the XSD version; the two unversioned ones leave whatever
     * version the configuration already has.
     */
    private boolean isSchemaLanguageSupportedX(String language) {
        if (language.equals(XSD11_LANGUAGE_IDENTIFIER)) {
            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
            return true;
        } else if (language.equals(XSD10_LANGUAGE_IDENTIFIER)) {
            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.0");
            return true;
        } else {
            // A null language fails with NullPointerException on the first equals call.
            return language.equals("http://www.w3.org/2001/XMLSchema") || language.equals(XSD_LANGUAGE_IDENTIFIER);
        }
    }

    /**
     * Warnings are swallowed; errors and fatal errors are rethrown unchanged, ending the load at
     * the first error.
     */
    static ErrorHandler DRACONIAN_ERROR_HANDLER =
            new ErrorHandler() {
                /** Warnings are ignored */
                public void warning(SAXParseException exception) throws SAXException {
                }
                public void error(SAXParseException exception) throws SAXException {
                    throw exception;
                }
                public void fatalError(SAXParseException exception) throws SAXException {
                    throw exception;
                }
    };

    /** 
     * A very simple ErrorListener that wraps a JAXP ErrorHandler
     */

    public static class ErrorListenerWrappingErrorHandler 
            implements ErrorListener  {

        private ErrorHandler handler;

        /**
         * Constructor
         * @param handler the ErrorHandler which this ErrorListener wraps
         */
        
        public ErrorListenerWrappingErrorHandler(org.xml.sax.ErrorHandler handler) {
            this.handler = handler;
        }
            
        /**
         * Receive notification of a warning.
         *
         * @param exception The warning information encapsulated in a
         *   transformer exception.
         */
        public void warning(TransformerException exception) throws TransformerException {
            try {
                handler.warning(toSAXException(exception));
            } catch (SAXException err) {
                throw toTransformerException(err);
            }
        }

        /**
         * Receive notification of a recoverable error.
         *
         * @param exception The error information encapsulated in a
         *   transformer exception.
         */
        public void error(TransformerException exception) throws TransformerException {
            try {
                // Only XPathException carries a reported flag; once set, later calls skip it so
                // the handler sees each error only once, even when it reaches both error and
                // fatalError.
                if ((exception instanceof XPathException)) {
                    if (((XPathException)exception).hasBeenReported()) {
                        return;
                    }
                    ((XPathException)exception).setHasBeenReported(true);
                }
                handler.error(toSAXException(exception));
            } catch (SAXException err) {
                throw toTransformerException(err);
            }
        }

        /**
         * Receive notification of a non-recoverable error.
         *
         * @param exception The error information encapsulated in a
         *   transformer exception.
         * @throws TransformerException if the wrapped ErrorHandler throws an exception
         */

        public void fatalError(TransformerException exception) throws TransformerException {
            try {
                if ((exception instanceof XPathException)) {
                    if (((XPathException)exception).hasBeenReported()) {
                        return;
                    }
                    ((XPathException)exception).setHasBeenReported(true);
                }
                // If the handler throws, the SAXException becomes a TransformerException; when it
                // wraps one, the original is rethrown.
                handler.fatalError(toSAXException(exception));
            } catch (SAXException err) {
                throw toTransformerException(err);
            }
        }

        /**
         * Get the underlying ErrorHandler used by this adapter
         * @return the underlying ErrorHandler
         */

        public org.xml.sax.ErrorHandler getErrorHandler() {
            return handler;
        }

    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        // Null restores the throwing default, so errorListener is never left without a handler.
        if (errorHandler == null) {
            errorHandler = DRACONIAN_ERROR_HANDLER;
        }
        this.errorListener = new ErrorListenerWrappingErrorHandler(errorHandler);
    }

    /**
     * Lookup the current error handler.
     *
     * @return The current error handler, or null if one has not been set.
     */
    public ErrorHandler getErrorHandler() {
        if (errorListener instanceof ErrorListenerWrappingErrorHandler) {
            ErrorHandler eh = ((ErrorListenerWrappingErrorHandler)errorListener).getErrorHandler();
            // The internal default is reported as null, so a caller that never set a handler, or
            // set null, gets null back.
            return eh == DRACONIAN_ERROR_HANDLER ? null : eh;
        } else {
            return null;
        }
    }

    /**
     * The same LSResourceResolver is used both for ordinary URI resolution and for resolving
     * schema documents.
     */
    public void setResourceResolver(LSResourceResolver lsResourceResolver) {
        config.setURIResolver(new URIResourceResolver(lsResourceResolver));
        config.setSchemaURIResolver(new LSSchemaResolver(lsResourceResolver, config));
    }

    /**
     * Look up an instance of an LSResourceResolver that was set using the
     * setResourceResolver method of this SchemaFactory.
     * @return the current resolver (or null if no resolver has been set)
     */
    
    public LSResourceResolver getResourceResolver() {
        URIResolver resolver = config.getURIResolver();
        // Any other resolver installed directly on the configuration is reported as null here.
        if (resolver instanceof URIResourceResolver) {
            return ((URIResourceResolver)resolver).getLSResourceResolver();
        } else {
            return null;
        }
    }

    /**
     * Parses the specified sources as a single schema and returns it as a schema.
     * <p>
     * Errors are reported to the current error handler, and a {@link SAXException}
     * is thrown if the schema cannot be loaded.
     *
     * @param sources inputs for a schema; must not be null.
     * @return the in-memory representation of the schemas
     * @throws org.xml.sax.SAXException   if any error occurs while loading the schema
     */
    public Schema newSchema(Source[] sources) throws SAXException {
        try {
            // Every source goes into the one shared configuration, and the first SchemaException
            // stops the loop. Sources added before the failure stay loaded.
            for (Source source : sources) {
                config.addSchemaSource(source, errorListener);
            }
        } catch (SchemaException e) {
            throw toSAXException(e);
        }
        // The result wraps the configuration's super-schema, which holds every component loaded so
        // far, including those from earlier newSchema calls.
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Returns a {@link Schema} object wrapping the schema components currently
     * held in the configuration.
     *
     * @return A valid non-null instance of {@link javax.xml.validation.Schema}.
     */
    public Schema newSchema() {
        // With no sources, this returns whatever the configuration already holds, which may be no
        // components at all.
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Get a property of this factory, taken from the underlying configuration.
     *
     * @param name the property name
     * @return the value of the property
     * @throws SAXNotSupportedException  if the property is not recognized by the configuration
     */
    public Object getProperty(String name) throws SAXNotSupportedException {
        try {
            return config.getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Set a property of this factory, by setting it on the underlying configuration.
     *
     * @param name   the property name
     * @param object the requested property value
     * @throws SAXNotSupportedException  if the configuration rejects the property or its value
     */
    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            config.setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Get the value of a feature. The secure-processing feature is read from the
     * configuration's parser features; others are handled by the superclass.
     *
     * @param name The name of the feature to be retrieved.
     * @return Value of the requested feature.
     * @throws SAXNotRecognizedException When the feature is not recognized.
     * @throws SAXNotSupportedException  When the feature is recognized but not supported.
     */
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        if ("http://javax.xml.XMLConstants/feature/secure-processing".equals(name)) {
            // The secure-processing feature is stored as a parser feature, keyed by the feature
            // URI appended to the parserFeature prefix.
            return (Boolean)getConfiguration().getConfigurationProperty("http://saxon.sf.net/feature/parserFeature?uri=" + name);
        } else {
            return super.getFeature(name);
        }

    }

    /**
     * Set the value of a feature. The secure-processing feature is passed to the
     * configuration as a parser feature; others are handled by the superclass.
     *
     * @param name The name of the feature to be set.
     * @param value the requested feature state.
     * @throws SAXNotRecognizedException When the feature is not recognized.
     * @throws SAXNotSupportedException  When the feature is recognized but not supported.
     */
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if ("http://javax.xml.XMLConstants/feature/secure-processing".equals(name)) {
            getConfiguration().setConfigurationProperty("http://saxon.sf.net/feature/parserFeature?uri=" + name, Boolean.valueOf(value));
        } else {
            super.setFeature(name, value);
        }
    }

    /**
     * Get the Configuration object used by this SchemaFactory
     * @return the configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Helper method to construct a SAX ParseException with supplied message and locator, wrapping a
     * supplied exception.
     * @param err the exception to be wrapped
     */

    private static SAXParseException toSAXException(TransformerException err) {
        // A SAXParseException already wrapped inside is returned as it is, so its original locator
        // and message survive the round trip.
        if (err.getException() instanceof SAXParseException) {
            return (SAXParseException)err.getException();
        }
        SourceLocator loc = err.getLocator();
        // A SAXParseException needs a SAX Locator, so any other SourceLocator is adapted first; a
        // null locator is passed through as null.
        if (loc != null && !(loc instanceof Locator)) {
            loc = new ExplicitLocation(loc);
        }
        return new SAXParseException(err.getMessage(), (Locator)loc, err);
    }

    /**
     * Helper method to construct a TransformerException wrapping a supplied SAXException,
     * or to unwrap a TransformerException it already contains.
     * @param err the exception to be wrapped
     */

    private static TransformerException toTransformerException(SAXException err) {
        // Unwrapping keeps the original TransformerException, so its type and reported flag are
        // still there when it is rethrown.
        if (err.getException() instanceof TransformerException) {
            return (TransformerException)err.getException();
        }
        return new TransformerException(err);
    }

}
