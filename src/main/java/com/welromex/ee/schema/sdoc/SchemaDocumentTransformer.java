package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.Xslt30Transformer;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.type.SchemaException;

/**
 * Applies one of the XSLT transformations that XSD 1.1 defines on schema documents, such as the
 * transformation of an overridden schema document by the xs:override element that refers to it
 * (XSD 1.1 Part 1 section 4.2.5). The stylesheet is a resource held beside this class; it is
 * compiled on first use and reused for later transformations.
 */

public class SchemaDocumentTransformer {

    private EnterpriseConfiguration config;
    private String stylesheetName;
    private XsltExecutable executable;

    /**
     * Create a transformer
     *
     * @param config         the configuration
     * @param stylesheetName the name of the stylesheet resource, for example "override.xsl"
     */

    public SchemaDocumentTransformer(EnterpriseConfiguration config, String stylesheetName) {
        this.config = config;
        this.stylesheetName = stylesheetName;
    }

    /**
     * Transform a schema document
     *
     * @param compiler the schema compiler, to which errors are reported
     * @param pipe     the pipeline configuration
     * @param referrer the schema element on whose behalf the transformation is done
     * @param input    the document node (or outermost element) of the schema document to be transformed
     * @param params   the values of the stylesheet parameters
     * @return the transformed schema document, with the base URI of the input
     * @throws SchemaException if the stylesheet cannot be compiled or the transformation fails
     */

    public TreeInfo transform(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer,
                              NodeInfo input, GlobalParameterSet params) throws SchemaException {
        try {
            Processor processor = new Processor(config);
            if (executable == null) {
                InputStream in = SchemaDocumentTransformer.class.getResourceAsStream(stylesheetName);
                if (in == null) {
                    throw new SchemaException("Cannot find the stylesheet " + stylesheetName);
                }
                StreamSource source = new StreamSource(in, stylesheetName);
                XsltCompiler xsltCompiler = processor.newXsltCompiler();
                try {
                    executable = xsltCompiler.compile(source);
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            Xslt30Transformer transformer = executable.load30();
            if (pipe.getErrorListener() != null) {
                transformer.setErrorListener(pipe.getErrorListener());
            }
            Map<QName, XdmValue> values = new HashMap<QName, XdmValue>();
            for (StructuredQName name : params.getKeys()) {
                values.put(new QName(name), XdmValue.wrap(params.get(name)));
            }
            transformer.setStylesheetParameters(values);
            XdmDestination destination = new XdmDestination();
            String baseURI = input.getBaseURI();
            if (baseURI != null) {
                destination.setBaseURI(new URI(baseURI));
            }
            transformer.applyTemplates(new XdmNode(input), destination);
            return destination.getXdmNode().getUnderlyingNode().getTreeInfo();
        } catch (SaxonApiException | URISyntaxException e) {
            compiler.error("Failed to apply " + stylesheetName + " to the schema document: " + e.getMessage(),
                    referrer.saveLocation());
            throw new SchemaException(e);
        }
    }
}
