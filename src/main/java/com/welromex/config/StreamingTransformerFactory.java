package com.welromex.config;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import net.sf.saxon.Configuration;
import net.sf.saxon.jaxp.StreamingTransformerImpl;
import net.sf.saxon.jaxp.TemplatesImpl;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;

/**
 * This subclass of TransformerFactoryImpl is identical to its base class, except that it requires Saxon-EE
 * and the StreamingTransformer returned by the newTransformer() method of the Templates object will always
 * use streaming mode irrespective of how the stylesheet was written.
 *
 * <p>For this to work, the supplied XSLT stylesheet must be streamable.</p>
 */
public class StreamingTransformerFactory extends EnterpriseTransformerFactory  {

    public StreamingTransformerFactory() {

    }

    public StreamingTransformerFactory(EnterpriseConfiguration config) {
        // Goes through the overridden setConfiguration, so the streaming licence check also
        // applies to a supplied configuration.
        setConfiguration(config);
    }

    @Override
    public void setConfiguration(Configuration config) {
        // The check runs before the configuration is installed. If it throws, the previous
        // configuration stays in place.
        config.checkLicensedFeature(net.sf.saxon.Configuration.LicenseFeature.ENTERPRISE_XSLT, "XSLT streaming", -1);
        super.setConfiguration(config);
    }

    /**
     * Process the Source into a Templates object, which is a compiled representation
     * of the source stylesheet, marked for streaming execution.
     *
     * @param source the source to be compiled into a Templates object
     * @return a Templates object that can be used to create streaming transformers
     * @throws javax.xml.transform.TransformerConfigurationException
     *          if the stylesheet cannot be compiled
     */

    @Override
    public synchronized Templates newTemplates(Source source) throws TransformerConfigurationException {
        // The cast assumes the base class returns a TemplatesImpl. Forcing streaming after
        // compilation makes every transformer from these Templates stream, whatever the stylesheet
        // itself declares.
        Templates t = super.newTemplates(source);
        ((TemplatesImpl)t).setForceStreaming(true);
        return t;
    }

    /**
     * Compile a stylesheet using the supplied compiler settings, and mark the result
     * for streaming execution.
     *
     * @param source the stylesheet to be compiled
     * @param info settings of the compiler
     * @return Templates object representing the compiled stylesheet
     * @throws TransformerConfigurationException if compilation fails
     */

    @Override
    public synchronized javax.xml.transform.Templates newTemplates(
            Source source, CompilerInfo info)
            throws TransformerConfigurationException {
        // Same rule as the single-argument form: compile normally, then force streaming on the
        // result.
        Templates t = super.newTemplates(source, info);
        ((TemplatesImpl)t).setForceStreaming(true);
        return t;
    }

    /**
     * Create a TransformerHandler for a streaming transformer
     * @param templates the Templates object
     * @return the constructed TransformerHandler
     * @throws TransformerConfigurationException if the Templates object was not created by Saxon,
     *         or the handler cannot be created
     */
    @Override
    public TransformerHandler newTransformerHandler(Templates templates)
        throws TransformerConfigurationException {
        // Reject Templates from another implementation before the casts below.
        if (!(templates instanceof TemplatesImpl)) {
            throw new TransformerConfigurationException(
                "Templates object was not created by Saxon");
        }
        // The cast requires newTransformer to yield a StreamingTransformerImpl. Templates from
        // this factory are marked for streaming.
        StreamingTransformerImpl transformer = (StreamingTransformerImpl)templates.newTransformer();
        try {
            return transformer.newTransformerHandler();
        } catch (XPathException e) {
            // Wrap the checked XPathException in the exception type this JAXP method declares.
            throw new TransformerConfigurationException(e);
        }
    }

}
