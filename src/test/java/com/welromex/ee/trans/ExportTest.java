package com.welromex.ee.trans;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.extfn.js.IXSLFunctionSet;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 21: export of compiled stylesheets. Without a licence a stylesheet is compiled into the
 * host's package, which refuses export; the JSON form used for JavaScript targets is tested on
 * an export tree given directly.
 */
public class ExportTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final Processor processor = new Processor(config);

    @Test
    public void exportNeedsALicence() throws Exception {
        XsltExecutable exec = processor.newXsltCompiler().compile(new StreamSource(new StringReader(
                "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                        + "<xsl:template match='/'><r><xsl:value-of select='sum(//n)'/></r></xsl:template>"
                        + "</xsl:stylesheet>")));
        StringWriter result = new StringWriter();
        Serializer serializer = processor.newSerializer(result);
        serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
        exec.load30().transform(new StreamSource(new StringReader("<a><n>1</n><n>4</n></a>")), serializer);
        assertEquals("<r>5</r>", result.toString());
        try {
            exec.export(new ByteArrayOutputStream());
            fail("exported without a licence");
        } catch (SaxonApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("license"));
        }
    }

    @Test
    public void exportTreeIsWrittenAsJson() throws Exception {
        // the receiver that newExpressionExporter puts behind a JS2 export, given an export tree
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        ExpressionPresenterToJson json = new ExpressionPresenterToJson(
                new JSONEmitter(pipe, new StreamResult(out), new Properties()), pipe);
        NodeInfo export = config.buildDocumentTree(new StreamSource(new StringReader(
                "<package xmlns='" + NamespaceConstant.SAXON_XSLT_EXPORT + "' id='0' name='p'>\n"
                        + "  <co id='1'><template><str val='a'/>text</template></co><co id='2'/>\n"
                        + "</package><?\u03a3 5ab3?>"))).getRootNode();
        json.open();
        export.copy(json, 2, ExplicitLocation.UNKNOWN_LOCATION);
        json.close();
        XdmValue check = processor.newXPathCompiler().evaluate("let $j := parse-json('"
                + out.toString("UTF-8").replace("'", "''") + "') return string-join(($j?N, $j?name, $j?('\u03a3'),"
                + " $j?C?1?C?1?N, $j?C?1?C?1?C?1?val, $j?C?1?C?1?C?2, count($j?C?*), exists($j?C?2?C)), ' ')", null);
        assertEquals("package p 5ab3 template a text 2 false", check.toString());
    }

    @Test
    public void ixslCallTakesArrayArgument() throws Exception {
        // the ixsl functions that StylesheetPackageEE adds to a licensed package's function library
        IndependentContext env = new IndependentContext(config);
        FunctionLibraryList libraries = (FunctionLibraryList) env.getFunctionLibrary();
        libraries.addFunctionLibrary(IXSLFunctionSet.getInstance());
        env.declareNamespace("ixsl", IXSLFunctionSet.getInstance().getNamespace());
        XPathEvaluator xpath = new XPathEvaluator(config);
        xpath.setStaticContext(env);
        XPathExpression upper = xpath.createExpression("ixsl:call('abc', 'toUpperCase', [])");
        assertEquals("ABC", upper.evaluateSingle(upper.createDynamicContext()).getStringValue());
        XPathExpression charAt = xpath.createExpression("ixsl:call('abc', 'charAt', [1])");
        assertEquals("b", charAt.evaluateSingle(charAt.createDynamicContext()).getStringValue());
        XPathExpression indexOf = xpath.createExpression("ixsl:call('abcdef', 'indexOf', ['d']) + 0");
        assertEquals("3", indexOf.evaluateSingle(indexOf.createDynamicContext()).getStringValue());
    }
}
