package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.trans.XPathException;

/**
 * This class together with its superclass ProfessionalTransformerFactory implements the
 * standard JAXP interface javax.xml.transform.TransformerFactory. This subclass provides Enterprise Edition
 * extensions.
 * <p/>
 * The factory is implemented as a wrapper on the underlying <code>Configuration</code> object. Most
 * factories that are created for the same Saxon Configuration share the same underlying object.
 */

public class EnterpriseTransformerFactory extends ProfessionalTransformerFactory {

    /**
     * Create a TransformerFactory with a new EnterpriseConfiguration
     */

    public EnterpriseTransformerFactory() {
        // The configuration is created before the processor is linked, so the superclass
        // constructor sees an EnterpriseConfiguration and the cast below holds.
        super(new EnterpriseConfiguration());
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        // The configuration is pointed back at this factory only when the factory made the
        // configuration itself; the other constructor leaves the supplied one as it is.
        config.setProcessor(this);
    }

    /**
     * Create a TransformerFactory based on an existing EnterpriseConfiguration object. This is generally used
     * when Saxon is used as the XSLT 2.0 engine embedded within a host product.
     * @param config The EnterpriseConfiguration to be used. This must already have been set up with appropriate settings
     * of all the options that control the behavior of the TransformerFactory and the Transformers and Templates
     * that it generates.
     */

    public EnterpriseTransformerFactory(EnterpriseConfiguration config) {
        // The supplied configuration is used as given, so all settings must already be in place.
        setConfiguration(config);
    }

    /**
     * Add a Schema document to the cached set of schemas, from a supplied <code>Source</code> object.
     * Note that although it's possible to add the same document twice, all this does is to give multiple names
     * for the same schema. When an <code>xsl:import-schema</code> or <code>xsl:include-schema</code> declaration is
     * executed, then all the cached Schema documents that come from the same URI are imported/included.
     * @param schemaSource a <code>Source</code> object representing the schema document to be added to the cache.
     * @throws javax.xml.transform.TransformerException
     * if the schema document is invalid
     */

    public void addSchema(Source schemaSource) throws TransformerException {
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        SchemaCompiler compiler = config.newSchemaCompiler();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // The host language is set before reading so that schema diagnostics are reported in the
        // right context.
        pipe.setHostLanguage(52);
        // Reading only builds the schema document; validate then checks it against the compiler's
        // existing schema components, and either step can throw if the schema is invalid.
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        compiler.validate(schemadoc);
    }

    /**
     * Allows the user to set specific attributes on the underlying implementation.
     * The recognised attributes are as follows:
     * <ul>
     * <li>http://saxon.sf.net/feature/configuration-file: the <code>value</code> is
     * interpreted as the filename of a Saxon Enterprise Edition configuration file.
     * If this is supplied then all other properties of the <code>TransformerFactory</code> are
     * initialised using this file. Note that although the configuration file supports properties
     * that can also be set using the methods on the TransformerFactory class, it is not guaranteed
     * that this method can be called at any time to switch between different configuration settings.
     * This method must be called before any other method of the <code>TransformerFactory</code> is used.
     * </ul>
     * <p>Any other attribute is passed on to the superclass.</p>
     *
     * @param name   The name of the attribute to be set
     * @param value  The value of the attribute (may be of any type)
     * @throws IllegalArgumentException if the attribute is not recognised, or is recognised
     *    but its value is not acceptable
     */

    @Override
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        if (name.equals("http://saxon.sf.net/feature/configuration-file")) {
            ConfigurationReaderPE reader = new ConfigurationReaderPE();
            try {
                // The value must be a String filename; another type throws ClassCastException, and
                // a reader failure becomes IllegalArgumentException. The whole configuration is
                // replaced, so earlier settings on this factory are lost.
                this.setConfiguration(reader.makeConfiguration(new StreamSource(new File((String)value))));
            } catch (XPathException err) {
                throw new IllegalArgumentException(err);
            }
        } else {
            super.setAttribute(name, value);
        }
    }
}
