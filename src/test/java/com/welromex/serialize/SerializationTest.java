/*
 * Tests the vendor serialization properties and output methods of the professional serializer
 * factory. Most tests parse a document and serialize it through QueryResult.serialize, with
 * property names in {namespace}local form. Others check that the unlicensed transformer factory
 * and XQuery refuse these extras, drive the hex, base64 and XQuery emitters directly, and call the
 * factory's property check. One configuration per test instance builds every input tree.
 */
package com.welromex.serialize;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.EnterpriseTransformerFactory;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 17: the serialization extras of the professional serializer factory.
 */
public class SerializationTest {

    private static final String SAXON = "{http://saxon.sf.net/}";

    /**
     * JUnit makes a new instance for each test method, so each test gets its own configuration.
     */
    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    private NodeInfo parse(String xml) throws XPathException {
        return config.buildDocumentTree(new StreamSource(new StringReader(xml))).getRootNode();
    }

    /** Serialize through the configuration's serializer factory (behind the property check). */
    private String serialize(String xml, String... properties) throws XPathException {
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        for (int i = 0; i < properties.length; i += 2) {
            props.setProperty(properties[i], properties[i + 1]);
        }
        StringWriter out = new StringWriter();
        QueryResult.serialize(parse(xml), new StreamResult(out), props);
        return out.toString();
    }

    @Test
    public void withoutLicenceSaxonSerializationExtrasAreRefused() throws Exception {
        // Each output element asks for one vendor extra. The refusal may come when compiling or
        // when transforming, so both exception types are caught, and the message must mention
        // "license".
        String head = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:saxon='http://saxon.sf.net/'>";
        String[] outputs = {"<xsl:output indent='yes' saxon:indent-spaces='1'/>",
                "<xsl:output method='saxon:hexBinary'/>",
                "<xsl:output saxon:double-space='a'/>"};
        for (String output : outputs) {
            try {
                Transformer t = new EnterpriseTransformerFactory().newTransformer(new StreamSource(new StringReader(
                        head + output + "<xsl:template match='/'><a>41</a></xsl:template></xsl:stylesheet>")));
                t.transform(new StreamSource(new StringReader("<x/>")), new StreamResult(new StringWriter()));
                fail("accepted without a licence: " + output);
            } catch (TransformerException | LicenseException e) {
                assertTrue(output + ": " + e, e.toString().contains("license"));
            }
        }
        // the same from XQuery, with the saxon:xquery output method
        XQueryExpression exp = config.newStaticQueryContext().compileQuery(
                "declare namespace output = 'http://www.w3.org/2010/xslt-xquery-serialization';"
                        + " declare option output:method 'saxon:xquery'; <a>{{}}</a>");
        try {
            exp.run(new DynamicQueryContext(config), new StreamResult(new StringWriter()), new Properties());
            fail("saxon:xquery method accepted without a licence");
        } catch (XPathException | LicenseException e) {
            assertTrue(e.toString(), e.toString().contains("license"));
        }
    }

    @Test
    public void indentationOptions() throws Exception {
        // With indent-spaces set to 1, each level indents one more space. trim drops the newline
        // that indentation leaves at the end.
        assertEquals("<a>\n <b>\n  <c/>\n </b>\n</a>",
                serialize("<a><b><c/></b></a>", "indent", "yes", SAXON + "indent-spaces", "1").trim());
        // double-spaced elements are preceded by a blank line; the default indentation is 3
        assertEquals("<a>\n\n   <b/>\n   <c/>\n</a>",
                serialize("<a><b/><c/></a>", "indent", "yes", SAXON + "double-space", "b").trim());
        // the HTML indenter takes the same spacing and leaves pre alone
        assertEquals("<html>\n <body>\n  <div>\n   <p>x</p>\n   <pre>a\n b</pre>\n  </div>\n </body>\n</html>",
                serialize("<html><body><div><p>x</p><pre>a\n b</pre></div></body></html>", "method", "html",
                        "indent", "yes", SAXON + "indent-spaces", "1").trim());
    }

    @Test
    public void orderOfAttributesNamespacesAndMapKeys() throws Exception {
        // "b * y" puts b first and y last, with the rest sorted between: unprefixed a and z come
        // before p:x from urn:p. Namespace declarations are written before all attributes.
        String xml = "<e z='1' b='2' a='3' xmlns:p='urn:p' p:x='4' y='5'/>";
        // listed names first in the order given, "*" for the rest sorted by namespace and local name,
        // names after "*" last
        assertEquals("<e xmlns:p=\"urn:p\" b=\"2\" a=\"3\" z=\"1\" p:x=\"4\" y=\"5\"/>",
                serialize(xml, SAXON + "attribute-order", "b * y"));
        // With no "*", the unlisted attributes still follow y in sorted order, no-namespace names
        // first.
        assertEquals("<e xmlns:p=\"urn:p\" y=\"5\" a=\"3\" b=\"2\" z=\"1\" p:x=\"4\"/>",
                serialize(xml, SAXON + "attribute-order", "y"));
        // canonical output sorts namespaces by prefix and attributes by namespace and local name
        assertEquals("<e xmlns:a=\"urn:a\" xmlns:z=\"urn:z\" b=\"2\" a:p=\"3\" z:q=\"1\"><f></f></e>",
                serialize("<e xmlns:z='urn:z' xmlns:a='urn:a' z:q='1' b='2' a:p='3'><f/></e>",
                        SAXON + "canonical", "yes"));
        // JSON map keys: listed keys first, those after "*" last, the others sorted between
        XQueryExpression map = config.newStaticQueryContext().compileQuery("map{'a':1,'d':4,'b':2,'c':3}");
        Properties props = new Properties();
        props.setProperty("method", "json");
        props.setProperty(SAXON + "property-order", "c * a");
        StringWriter json = new StringWriter();
        map.run(new DynamicQueryContext(config), new StreamResult(json), props);
        // Given "c * a", c comes first and a last, and b and d sort between them.
        assertEquals("{\"c\":3,\"b\":2,\"d\":4,\"a\":1}", json.toString());
    }

    @Test
    public void characterRepresentation() throws Exception {
        String html = "<html><p>\u00e9\u0101</p></html>";
        // Under us-ascii, é has an HTML entity name while ā (U+0101) does not. The second method
        // in the list then writes it as decimal &#257;, and plain "entity" falls back to the hex
        // form &#x101; of the same code point.
        assertTrue(serialize(html, "method", "html", "encoding", "us-ascii",
                SAXON + "character-representation", "entity;decimal").contains("<p>&eacute;&#257;</p>"));
        assertTrue(serialize(html, "method", "html", "encoding", "us-ascii",
                SAXON + "character-representation", "entity").contains("<p>&eacute;&#x101;</p>"));
        assertTrue(serialize(html, "method", "html", "encoding", "us-ascii",
                SAXON + "character-representation", "decimal").contains("<p>&#233;&#257;</p>"));
        // The surrogate pair is written as one reference to its code point 128512, not as two
        // references.
        assertEquals("<a>&#233;&#128512;</a>", serialize("<a>\u00e9\ud83d\ude00</a>", "encoding", "us-ascii",
                SAXON + "character-representation", "decimal"));
        // Without the property, unencodable characters become hexadecimal references.
        assertEquals("<a>&#xe9;</a>", serialize("<a>\u00e9</a>", "encoding", "us-ascii"));
    }

    /**
     * Drives an emitter by hand: it needs a pipeline configuration, a byte stream and properties
     * before open, and close ends the output before the bytes are taken.
     */
    private byte[] emit(Emitter emitter, String xml) throws XPathException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        emitter.setPipelineConfiguration(config.makePipelineConfiguration());
        emitter.setOutputStream(bytes);
        emitter.setOutputProperties(new Properties());
        emitter.open();
        parse(xml).copy(emitter, 2, ExplicitLocation.UNKNOWN_LOCATION);
        emitter.close();
        return bytes.toByteArray();
    }

    @Test
    public void binaryAndXQueryOutputMethods() throws Exception {
        // The emitters that the saxon: methods select, created directly (behind the licence check)
        assertArrayEquals(new byte[]{'A', 'B', (byte) 0xff},
                emit(new HexBinaryEmitter(), "<a x='00'>41 42<!--99--><b>fF</b></a>"));
        // The newline and space inside the text are skipped, so both text pieces join into one
        // base64 value.
        assertArrayEquals("Hello".getBytes("US-ASCII"), emit(new Base64BinaryEmitter(), "<a>SGVs\n bG8=</a>"));
        // "4G!" contains a non-hex letter and a character outside base64, so both emitters must
        // reject it with FORG0001.
        for (Emitter bad : new Emitter[]{new HexBinaryEmitter(), new Base64BinaryEmitter()}) {
            try {
                emit(bad, "<a>4G!</a>");
                fail("invalid binary text accepted by " + bad.getClass().getSimpleName());
            } catch (XPathException e) {
                assertEquals("FORG0001", e.getErrorCodeLocalPart());
            }
        }
        // This emitter writes to a Writer rather than a byte stream. It doubles braces in
        // attribute values and text, where XQuery treats them as enclosed expressions, and leaves
        // comment content as it is.
        XQueryEmitter xq = new XQueryEmitter();
        StringWriter out = new StringWriter();
        xq.setPipelineConfiguration(config.makePipelineConfiguration());
        xq.setWriter(out);
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        xq.setOutputProperties(props);
        xq.open();
        parse("<a b='{x}'>f{1}<!--{c}--></a>").copy(xq, 2, ExplicitLocation.UNKNOWN_LOCATION);
        xq.close();
        assertEquals("<a b=\"{{x}}\">f{{1}}<!--{c}--></a>", out.toString());
    }

    @Test
    public void saxonPropertiesAreCheckedByName() throws Exception {
        SerializerFactory factory = config.getSerializerFactory();
        assertTrue(factory instanceof SerializerFactoryPE);
        // A valid value comes back unchanged, including the {urn:p}x form of a namespaced name.
        assertEquals("b * {urn:p}x", factory.checkOutputProperty(SAXON + "attribute-order", "b * {urn:p}x"));
        // An unknown vendor property must raise XQST0109. For a malformed value any code is
        // accepted, marked by null.
        String[][] bad = {{SAXON + "nonesuch", "1", "XQST0109"}, {SAXON + "attribute-order", "1x", null},
                {SAXON + "canonical", "maybe", null}};
        for (String[] b : bad) {
            try {
                factory.checkOutputProperty(b[0], b[1]);
                fail("accepted " + b[0] + "=" + b[1]);
            } catch (XPathException e) {
                if (b[2] != null) {
                    assertEquals(b[2], e.getErrorCodeLocalPart());
                }
            }
        }
    }
}
