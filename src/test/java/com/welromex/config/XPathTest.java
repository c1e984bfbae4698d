/*
 * Evaluates XPath expressions through the enterprise JAXP XPath factory against small in-memory
 * documents. It checks string and number results, namespace and variable binding, XPath 3.1 maps,
 * arrays and the arrow operator, and the local part of static error codes. Each test makes its own
 * XPath object. doc wraps an XML string as a fresh InputSource, so every evaluate call parses its
 * own document.
 */
package com.welromex.config;

import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.trans.XPathException;

import org.junit.Test;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 2: XPath evaluation through the JAXP factory of the enterprise edition.
 */
public class XPathTest {

    private static InputSource doc(String xml) {
        return new InputSource(new StringReader(xml));
    }

    @Test
    public void evaluatesAgainstADocument() throws Exception {
        XPath xpath = new EnterpriseXPathFactory().newXPath();
        // The sum of 1 and 2, doubled, is 6. Evaluating without a return type gives the string
        // form, so the value prints without a fraction.
        assertEquals("6", xpath.evaluate("sum(//n) * 2", doc("<a><n>1</n><n>2</n></a>")));
        // With XPathConstants.NUMBER the result comes back as a Double, compared with zero
        // tolerance.
        assertEquals(2.0, (Double) xpath.evaluate("count(//n)", doc("<a><n/><n/></a>"), XPathConstants.NUMBER), 0);
    }

    @Test
    public void docFunctionWorksWithoutLicence() throws Exception {
        // Regression: the factory asked for lax validation even unlicensed, so doc() failed with
        // "Cannot use schema-validated input documents".
        java.io.File f = java.io.File.createTempFile("xpt", ".xml");
        // deleteOnExit removes the temporary file only when the JVM exits, not at the end of the
        // test.
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), "<x/>".getBytes("UTF-8"));
        XPath xpath = new EnterpriseXPathFactory().newXPath();
        // The file URI is spliced into the expression as a string literal, so doc() loads the file
        // itself while the InputSource only supplies the context document.
        assertEquals("x", xpath.evaluate("name(doc('" + f.toURI() + "')/*)", doc("<a/>")));
    }

    @Test
    public void bindsNamespacesVariablesAndXPath31Constructs() throws Exception {
        XPath xpath = new EnterpriseXPathFactory().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                // Only the prefix p is bound, to urn:p. Every other prefix maps to the empty
                // namespace, and reverse lookups are not supported.
                return "p".equals(prefix) ? "urn:p" : "";
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return Collections.emptyIterator();
            }
        });
        // The resolver supplies 10 for $k and null for any other name.
        xpath.setXPathVariableResolver(name -> new QName("", "k").equals(name) ? 10 : null);
        String xml = "<p:a xmlns:p='urn:p'><p:n>3</p:n><p:n>4</p:n></p:a>";
        // The two p:n elements give 3 + 4 = 7, and adding $k = 10 gives 17.
        assertEquals("17", xpath.evaluate("sum(//p:n) + $k", doc(xml)));
        // $m?b is 7 and [5, 6]?1 is 5. The arrow binds tighter than +, so sum() totals the pair to
        // 12 before $k = 10 is added, giving 22.
        assertEquals("22", xpath.evaluate("let $m := map{'a': 1, 'b': 7} return"
                + " ($m?b, [5, 6]?1) => sum() + $k", doc(xml)));
        // Without a licence no higher-order-function parser extension is attached, so inline
        // functions are refused as the host refuses them.
        try {
            xpath.compile("function($x) {$x}(1)");
            fail("inline function accepted without a licence");
        } catch (XPathExpressionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("higher-order"));
        }
    }

    @Test
    public void reportsStaticErrorsWithTheirCodes() {
        XPath xpath = new EnterpriseXPathFactory().newXPath();
        // Each pair holds an expression and its expected code: an expression cut off after the
        // operator, and a call to a function name that does not exist.
        String[][] cases = {{"1 +", "XPST0003"}, {"nosuch(1)", "XPST0017"}};
        for (String[] c : cases) {
            try {
                xpath.compile(c[0]);
                fail("accepted " + c[0]);
            } catch (XPathExpressionException e) {
                // The XPathException is the cause of the JAXP exception, so its code is read
                // through getCause.
                assertEquals(c[0], c[1], ((XPathException) e.getCause()).getErrorCodeLocalPart());
            }
        }
    }
}
