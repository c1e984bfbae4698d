package com.welromex.config;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.xpath.XPathFactoryImpl;

/**
 * Implements the Saxon EnterpriseXPathFactory. <br>
 * This factory creates XPath evaluators that run using the SAXON native
 * object model.
 *
 */

public class EnterpriseXPathFactory extends XPathFactoryImpl {


    /**
     * Default constructor.
     */

    public EnterpriseXPathFactory() {
        Configuration config = new EnterpriseConfiguration();
        // Validation mode 2 is applied only to a configuration created here, and only when schema
        // validation is licensed (else doc() would fail); a supplied configuration keeps its mode.
        if (config.isLicensedFeature(1)) {
            config.setSchemaValidationMode(2);
        }
        config.setProcessor(this);
        setConfiguration(config);
    }

    /**
     * Create a EnterpriseXPathFactory based on an existing EnterpriseConfiguration object. This is
     * generally used when Saxon is used as the XPath 2.0 engine embedded within a host product.
     * @param config The EnterpriseConfiguration to be used. This must already have been set up with appropriate settings
     * of all the options that control the behavior of the EnterpriseXPathFactory and the XPath expressions
     * that it generates.
     */

    public EnterpriseXPathFactory(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Add a Schema to the cached set of schemas, from a supplied <code>Source</code>
     * <p>Note that although it's possible to add the same document twice, all this does is to give multiple names
     * for the same schema. When an <code>xsl:import-schema</code> or <code>xsl:include-schema</code> declaration is
     * executed, then all the cached Schema documents that come from the same URI are imported/included.</p>
     * @param schemaSource a <code>Source</code> object representing the schema document to be added to the cache.
     * @throws javax.xml.transform.TransformerException if the schema document is invalid
     */

    public void addSchema(Source schemaSource) throws TransformerException {
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        SchemaCompiler compiler = config.newSchemaCompiler();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // As with the transformer factory, the host language is fixed before reading so schema
        // errors are reported for the right host.
        pipe.setHostLanguage(52);
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        // An invalid schema throws here; the components it adds stay with this factory's
        // configuration.
        compiler.validate(schemadoc);
    }

}
