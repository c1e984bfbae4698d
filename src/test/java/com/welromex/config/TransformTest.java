/*
 * Runs small XSLT 3.0 stylesheets through the enterprise and professional JAXP transformer
 * factories and compares the serialized output. It also checks the error codes reported for static
 * and dynamic errors, and how extension instructions and streamable modes behave without a
 * licence. The package-private transform helper wraps a stylesheet body in a fixed head, compiles
 * it with the given factory and serializes the result of transforming a source string.
 * LocalizationTest reuses that helper. The last test then reaches past JAXP to the configuration,
 * and asks it and the PE style node factory directly.
 */
package com.welromex.config;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.XPathException;

import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.trans.ModePE;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 1: XSLT 3.0 transformation through the JAXP factories of both editions.
 */
public class TransformTest {

    /**
     * Declares the saxon prefix for extension instructions but excludes it from the result, so
     * output elements carry no extra namespace declarations and expected strings can be compared
     * literally.
     */
    private static final String HEAD =
            "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                    + " xmlns:saxon='http://saxon.sf.net/' exclude-result-prefixes='saxon'>";

    /**
     * Callers pass only top-level declarations and templates. The XML declaration is omitted, so
     * the returned string starts at the first result element.
     */
    static String transform(TransformerFactory factory, String body, String source) throws TransformerException {
        Transformer t = factory.newTransformer(new StreamSource(new StringReader(HEAD + body + "</xsl:stylesheet>")));
        t.setOutputProperty("omit-xml-declaration", "yes");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader(source)), new StreamResult(out));
        return out.toString();
    }

    @Test
    public void transformsWithBothEditions() throws Exception {
        String body = "<xsl:template match='/'><sum n='{count(//n)}'>"
                + "<xsl:for-each-group select='//n' group-by='@g'><g k='{current-grouping-key()}'>"
                + "<xsl:value-of select='sum(current-group())'/></g></xsl:for-each-group></sum></xsl:template>";
        String src = "<a><n g='x'>1</n><n g='y'>2</n><n g='x'>4</n></a>";
        // Groups come in order of first appearance, so x comes first with 1 + 4 = 5, then y with
        // 2; count(//n) is 3.
        String expected = "<sum n=\"3\"><g k=\"x\">5</g><g k=\"y\">2</g></sum>";
        assertEquals(expected, transform(new EnterpriseTransformerFactory(), body, src));
        assertEquals(expected, transform(new ProfessionalTransformerFactory(), body, src));
    }

    @Test
    public void staticAndDynamicErrorsAreReportedWithTheirCodes() throws Exception {
        TransformerFactory factory = new EnterpriseTransformerFactory();
        List<String> codes = new ArrayList<>();
        // The listener records the local part of each XPathException's error code. error is routed
        // to fatalError so both kinds are recorded, while warnings are dropped.
        factory.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }

            public void error(TransformerException e) {
                fatalError(e);
            }

            public void fatalError(TransformerException e) {
                if (e instanceof XPathException) {
                    codes.add(((XPathException) e).getErrorCodeLocalPart());
                }
            }
        });
        try {
            // A reference to an undeclared variable is a static error. newTransformer therefore
            // throws TransformerConfigurationException, and by then the listener should have
            // recorded XPST0008.
            transform(factory, "<xsl:template match='/'><xsl:value-of select='$undeclared'/></xsl:template>", "<a/>");
            fail("undeclared variable accepted");
        } catch (TransformerConfigurationException e) {
            assertTrue(codes.toString(), codes.contains("XPST0008"));
        }
        try {
            // error() raises a dynamic error only when the template runs. makeXPathException turns
            // the thrown TransformerException into an XPathException, so the local part of the
            // QName, E1, can be compared.
            transform(new ProfessionalTransformerFactory(),
                    "<xsl:template match='/'><xsl:sequence select=\"error(QName('urn:e','E1'), 'stop')\"/>"
                            + "</xsl:template>", "<a/>");
            fail("error() did not stop the transformation");
        } catch (TransformerException e) {
            XPathException x = XPathException.makeXPathException(e);
            assertEquals("E1", x.getErrorCodeLocalPart());
        }
    }

    @Test
    public void withoutLicenceExtensionInstructionsAndStreamingFallBack() throws Exception {
        // Without a licence the host's style node factory is used: saxon:while is not treated
        // as an instruction and xsl:fallback runs; a streamable mode is processed by ModePE
        // without streaming.
        EnterpriseTransformerFactory factory = new EnterpriseTransformerFactory();
        // The expected <r>fb2</r> joins the fallback text fb with count(//n) = 2 for the two n
        // elements in the source.
        String body = "<xsl:mode streamable='yes'/><xsl:template match='/'><r>"
                + "<saxon:while test='false()' xsl:extension-element-prefixes='saxon'>"
                + "<xsl:fallback>fb</xsl:fallback></saxon:while>"
                + "<xsl:value-of select='count(//n)'/></r></xsl:template>";
        assertEquals("<r>fb2</r>", transform(factory, body, "<a><n/><n/></a>"));
        EnterpriseConfiguration config = (EnterpriseConfiguration) factory.getConfiguration();
        // makeMode is asked directly for a mode named m, so the check covers mode creation itself
        // and not only the unnamed mode compiled above.
        assertTrue(config.makeMode(new StructuredQName("", "", "m"), config.makeCompilerInfo())
                instanceof ModePE);

        // Behind the check: the PE style node factory knows the extension instructions,
        // but only as long as external functions are allowed.
        Compilation compilation = new Compilation(config, config.makeCompilerInfo());
        String saxon = "http://saxon.sf.net/";
        // isElementAvailable is given a namespace URI and a local name: while in the saxon
        // namespace is known, and nonesuch is not.
        assertTrue(new StyleNodeFactoryPE(config, compilation).isElementAvailable(saxon, "while", true));
        assertFalse(new StyleNodeFactoryPE(config, compilation).isElementAvailable(saxon, "nonesuch", false));
        // Only a factory created after ALLOW_EXTERNAL_FUNCTIONS is switched off on the same
        // configuration is checked, and it then reports while as unavailable.
        config.setBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS, false);
        assertFalse(new StyleNodeFactoryPE(config, compilation).isElementAvailable(saxon, "while", true));
    }
}
