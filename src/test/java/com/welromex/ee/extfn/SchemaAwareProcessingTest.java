package com.welromex.ee.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.EnterpriseTransformerFactory;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaModelLoader;

import java.io.StringReader;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Schema-aware XSLT and XQuery. Without a licence the schema-aware constructs are refused with the
 * host's messages; behind the check the EE vendor functions saxon:validate and saxon:schema are bound
 * directly and run against components added to the super-schema.
 */
public class SchemaAwareProcessingTest {

    @Test
    public void unlicensedSchemaAwarenessIsRefused() {
        String xsl = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:import-schema namespace='urn:x' schema-location='x.xsd'/></xsl:stylesheet>";
        try {
            new EnterpriseTransformerFactory().newTransformer(new StreamSource(new StringReader(xsl)));
            fail("xsl:import-schema compiled without a licence");
        } catch (TransformerConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("xsl:import-schema"));
        }
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        String[] queries = {"import schema namespace x='urn:x' at 'x.xsd'; 1", "validate { <a/> }",
            "declare namespace saxon='http://saxon.sf.net/'; saxon:validate(<a/>)"};
        for (String query : queries) {
            try {
                config.newStaticQueryContext().compileQuery(query);
                fail("compiled without a licence: " + query);
            } catch (XPathException e) {
                // refused
            }
        }
    }

    private static XPathEvaluator evaluator(EnterpriseConfiguration config) {
        XPathEvaluator evaluator = new XPathEvaluator(config);
        IndependentContext env = (IndependentContext) evaluator.getStaticContext();
        FunctionLibraryList functions = new FunctionLibraryList();
        functions.addFunctionLibrary(config.getXPath31FunctionSet());
        functions.addFunctionLibrary(new VendorFunctionSetEE(config));
        env.setFunctionLibrary(functions);
        env.declareNamespace("saxon", "http://saxon.sf.net/");
        return evaluator;
    }

    private static String eval(XPathEvaluator evaluator, String exp, NodeInfo context) throws XPathException {
        XPathExpression xe = evaluator.createExpression(exp);
        StringBuilder sb = new StringBuilder();
        for (Object item : xe.evaluate(xe.createDynamicContext(context))) {
            sb.append(sb.length() == 0 ? "" : " ").append(item);
        }
        return sb.toString();
    }

    @Test
    public void vendorSchemaFunctions() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = new SchemaModelLoader(config).load(
                new StreamSource(getClass().getResource("/scm/list.scm").toString()));
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        XPathEvaluator evaluator = evaluator(config);

        NodeInfo valid = config.buildDocumentTree(new StreamSource(new StringReader("<n>7</n>"))).getRootNode();
        assertEquals("true() true()", eval(evaluator,
                "let $r := saxon:validate(.) return ($r?valid, data($r?node/n) instance of xs:integer)", valid));

        NodeInfo invalid = config.buildDocumentTree(new StreamSource(new StringReader(
                "<list><item id='a'/><ref to='b'/></list>"))).getRootNode();
        assertEquals("false() \"cvc-identity-constraint\" \"4.3\"", eval(evaluator,
                "let $r := saxon:validate(.) return ($r?valid, $r?errors?constraint, $r?errors?clause)", invalid));
        assertEquals("\"At item/@id: Attribute @id is not allowed on element <item>\"", eval(evaluator,
                "string(saxon:validate(/list/item, map{'type': QName('', 'listType')})?errors?message)", invalid));

        assertEquals("3", eval(evaluator, "count(saxon:schema()('element declarations'))", valid));
        assertEquals("\"list\"", eval(evaluator,
                "saxon:schema('element declaration', QName('', 'list'))('name')", valid));
        assertEquals("\"kr\"", eval(evaluator,
                "saxon:schema('identity-constraint definition', QName('', 'kr'))('name')", valid));
        assertEquals("", eval(evaluator, "saxon:schema('type definition', QName('', 'none'))", valid));
    }
}
