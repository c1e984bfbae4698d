package com.welromex.ee.s9api;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaManager;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Provides a mechanism for loading, compiling, importing and exporting schema components
 * for use with schema-aware processing and validation.
 */
public class SchemaManagerImpl extends SchemaManager {

    /**
	 * Constructs a new schema manager.
	 * @param processor the processor (s9 API)
	 */
	public SchemaManagerImpl(Processor processor){
		// errorListener stays null until setErrorListener is called, and load passes whatever
		// value it holds.
		this.processor = processor;
        errorListener = null;
	}	

	private Processor processor;

    private ErrorListener errorListener;


    /**
     * Set the version of XML Schema to be used.
     * @param version the schema version to be used, either "1.0" or "1.1"
     * @throws IllegalArgumentException if the version is neither "1.0" nor "1.1"
     */

	@Override
	public void setXsdVersion(String version) {
		// Only the exact strings "1.0" and "1.1" are accepted. A null version throws
		// NullPointerException from equals.
		if (!(version.equals("1.0") || version.equals("1.1"))) {
			throw new IllegalArgumentException("XsdVersion");
		}
		// This is set on the processor's configuration, so it affects everything that shares the
		// processor.
		processor.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", version);
	}


    /**
     * Get the version of XML Schema being used.
     * @return "1.0" or "1.1"
     */

	@Override
	public String getXsdVersion() {
		// Any version other than XSD10 is reported as "1.1".
		return processor.getUnderlyingConfiguration().getXsdVersion() == Configuration.XSD10 ?
			"1.0" : "1.1";
	}
	 /**
		Set the {@link ErrorListener} to be used to a user-supplied ErrorListener.
	    @param errorListener the error listener to be used.
	*/
	 @Override
	 public void setErrorListener(ErrorListener errorListener){
		 this.errorListener = errorListener;
	 }
	 /**
		Get the {@link ErrorListener} set with {@link #setErrorListener(ErrorListener)},
		or null if none has been set.
		@return the error listener to be used.
	*/
	 @Override
	 public ErrorListener getErrorListener(){
		 return this.errorListener;
	 }
    /**
     * Set the SchemaURIResolver to be used for resolving requests to access schema documents described in an
     * <code>import</code> or <code>include</code> statement, for use when a new schema component
     * model is assembled from the sources specified.
     * @param resolver the SchemaURIResolver to be used.
     */

    @Override
    public void setSchemaURIResolver(SchemaURIResolver resolver) {
    	((EnterpriseConfiguration)processor.getUnderlyingConfiguration()).setSchemaURIResolver(resolver);
    }


    /**
     * Get the SchemaURIResolver that was set using {@link #setSchemaURIResolver(SchemaURIResolver)}
     * if any; otherwise return null.
     *
     * @return the SchemaURIResolver in use if any, or null otherwise.
     */

    @Override
    public SchemaURIResolver getSchemaURIResolver() {
    	// The cast requires the processor's configuration to be an EnterpriseConfiguration;
    	// otherwise it throws ClassCastException, as does the setter.
    	return ((EnterpriseConfiguration)processor.getUnderlyingConfiguration()).getSchemaURIResolver();
    }
	 /**
     * Load a schema from a given <code>Source</code>.
     * This method can be called more than once on a single SchemaManager.
     * @param source the XML Schema document (XSD document) to be loaded.
     * @throws SaxonApiException if there is a failure reading or validating the schema.
     */
    
    @Override
    public void load(Source source) throws SaxonApiException {
        try {
            // Each call adds to the configuration's existing schema components, which is why load
            // may be repeated.
            processor.getUnderlyingConfiguration().addSchemaSource(source, errorListener);
        } catch (SchemaException err) {
            // Schema errors are wrapped so callers only see SaxonApiException.
            throw new SaxonApiException(err);
        }
    }
    
    /**
     * Import compiled components into the Configuration's schema component model.
     *
     * @param source An XML document produced by exporting a schema component model using the
     *               {@link #exportComponents(Destination)} method.
     * @throws SaxonApiException if the XML document contains errors
     * @see #exportComponents(Destination)
     */

    @Override
    public void importComponents(Source source) throws SaxonApiException {
        try {
            processor.getUnderlyingConfiguration().importComponents(source);
        } catch (XPathException err) {
            throw new SaxonApiException(err);
        }
    }

    /**
     * Export the schema component model used by this Configuration to a supplied destination.
     *
     * @param destination the destination to be used for the export file.
     * @throws SaxonApiException if writing to the supplied destination fails
     * @see #importComponents(Source)
     */

    @Override
    public void exportComponents(Destination destination) throws SaxonApiException {
        try {
            Configuration config = processor.getUnderlyingConfiguration();
            // The receiver comes from the destination, using the configuration's default
            // serialization properties.
            Receiver out = destination.getReceiver(config.makePipelineConfiguration(), config.obtainDefaultSerializationProperties());
            config.exportComponents(out);
            destination.closeAndNotify();
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * Return a <code>SchemaValidator</code> for validating individual instance documents
     * against the loaded schema.
     *
     * @return a <code>SchemaValidator</code>
     */

    @Override
    public SchemaValidator newSchemaValidator() {
        // Each call returns a new validator built on the same processor.
        return new SchemaValidatorImpl(processor);
    }

}
