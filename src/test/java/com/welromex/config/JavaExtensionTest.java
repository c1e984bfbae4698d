/*
 * Runs small stylesheets through EnterpriseTransformerFactory to check that calls in java:
 * namespaces reach static methods, constructors, instance methods and static fields, with XPath
 * values converted to Java arguments and results converted back. It also checks that bad calls
 * fail with the expected error codes and messages. XSL_HEAD and XSL_TAIL wrap each body in one
 * template writing an r element, and transform cuts the output at that element so the expected
 * strings ignore the XML declaration. Further tests check that nothing is bound when external
 * functions are disallowed, and that lookups on external objects need a licence while ObjectMap
 * method maps can still be built and called directly.
 */
package com.welromex.config;

import com.welromex.functions.extfn.ObjectMap;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Java extension functions (Q{java:...} calls bound by JavaExtensionLibrary) and external objects.
 */
public class JavaExtensionTest {

    /**
     * Binds math, sb and al to java: URIs for Math, StringBuilder and ArrayList so bodies can
     * write calls such as sb:new; exclude-result-prefixes keeps those declarations off the r
     * element.
     */
    private static final String XSL_HEAD = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:math='java:java.lang.Math' xmlns:sb='java:java.lang.StringBuilder' xmlns:al='java:java.util.ArrayList'"
            + " exclude-result-prefixes='#all'>"
            + "<xsl:template match='/'><r>";

    private static final String XSL_TAIL = "</r></xsl:template></xsl:stylesheet>";

    /**
     * Compiles the wrapped body and runs it on the document <doc/>; indexOf("<r>") drops
     * everything before the result element, so expected outputs start at "<r>".
     */
    private static String transform(String body) throws TransformerException {
        String xsl = XSL_HEAD + body + XSL_TAIL;
        StringWriter w = new StringWriter();
        new EnterpriseTransformerFactory().newTransformer(new StreamSource(new StringReader(xsl)))
                .transform(new StreamSource(new StringReader("<doc/>")), new StreamResult(w));
        String out = w.toString();
        return out.substring(out.indexOf("<r>"));
    }

    @Test
    public void javaCalls() throws Exception {
        // Each row pairs a body with its output. The StringBuilder in $b is changed in place by
        // append, giving "x42". MAX_VALUE is read as a zero-argument function. new
        // StringBuilder("") reports capacity 16. The ArrayList variable counts as one item (count
        // 1), while the list from Arrays.asList becomes three items. Both the attribute node and
        // its typed value reach sqrt as 2.25, giving 1.5.
        String[][] cases = {
            {"<xsl:value-of select='math:max(3, 7), math:abs(-2.5)'/>", "<r>7 2.5</r>"},
            {"<xsl:value-of select='Q{java:java.lang.String}new(\"abc\") => Q{java:java.lang.String}toUpperCase()'/>", "<r>ABC</r>"},
            {"<xsl:variable name='b' select='sb:new(\"x\")'/><xsl:value-of select='sb:toString(sb:append($b, 42))'/>", "<r>x42</r>"},
            {"<xsl:value-of select='Q{java:java.lang.Integer}MAX_VALUE()'/>", "<r>2147483647</r>"},
            {"<xsl:value-of select='sb:length(sb:new(\"abcd\")), sb:capacity(sb:new(\"\"))'/>", "<r>4 16</r>"},
            {"<xsl:variable name='l' select='al:new()'/><xsl:value-of select='al:add($l, \"x\"), al:size($l), count($l)'/>",
                    "<r>true 1 1</r>"},
            {"<xsl:value-of select='Q{java:java.lang.String}valueOf(true())'/>", "<r>true</r>"},
            {"<xsl:value-of select='count(Q{java:java.util.Arrays}asList((\"a\", \"b\", \"c\")))'/>", "<r>3</r>"},
            {"<xsl:variable name='e'><e x='2.25' y='12'/></xsl:variable><xsl:value-of select='math:sqrt($e/e/@x),"
                    + " math:sqrt(data($e/e/@x)), Q{java:java.lang.Integer}parseInt($e/e/@y)'/>", "<r>1.5 1.5 12</r>"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], transform(c[0]));
        }
    }

    @Test
    public void javaCallErrors() throws Exception {
        String[][] cases = {
            {"<xsl:value-of select='math:nosuch(1)'/>", "XPST0017", "No public method, constructor or field nosuch"},
            {"<xsl:value-of select='Q{java:no.such.Clazz}f()'/>", "XPST0017", "no.such.Clazz"},
            {"<xsl:value-of select='math:sqrt(())'/>", "XPTY0004", "sqrt"},
        };
        for (String[] c : cases) {
            List<TransformerException> errors = new ArrayList<>();
            EnterpriseTransformerFactory factory = new EnterpriseTransformerFactory();
            // The listener collects both errors and fatal errors so the first reported error, with
            // its code, can be checked after newTemplates throws.
            factory.setErrorListener(new ErrorListener() {
                @Override
                public void warning(TransformerException exception) {
                }

                @Override
                public void error(TransformerException exception) {
                    errors.add(exception);
                }

                @Override
                public void fatalError(TransformerException exception) {
                    errors.add(exception);
                }
            });
            try {
                factory.newTemplates(new StreamSource(new StringReader(XSL_HEAD + c[0] + XSL_TAIL)));
                fail(c[0]);
            } catch (TransformerException e) {
                // The cast expects the listener to have received the XPathException itself, and
                // errors.get(0) is the first one reported.
                XPathException err = (XPathException) errors.get(0);
                assertEquals(c[0], c[1], err.getErrorCodeLocalPart());
                assertTrue(err.getMessage(), err.getMessage().contains(c[2]));
            }
        }
        try {
            // parseInt("x") compiles but fails at run time, and the Java NumberFormatException
            // shows up in the XPathException message.
            fail(transform("<xsl:value-of select='Q{java:java.lang.Integer}parseInt(\"x\")'/>"));
        } catch (XPathException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NumberFormatException"));
        }
    }

    @Test
    public void javaCallsNotBoundWhenExternalFunctionsDisallowed() {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        config.setBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS, false);
        List<String> reasons = new ArrayList<>();
        // The class goes in the namespace part of the name as a java: URI, with arity 0; with
        // external functions off, bind returns null and records exactly one reason.
        assertNull(new JavaExtensionLibrary(config).bind(
                new SymbolicName.F(new StructuredQName("", "java:java.lang.System", "currentTimeMillis"), 0),
                new Expression[0], new IndependentContext(config), reasons));
        assertEquals(1, reasons.size());
    }

    @Test
    public void externalObjects() throws Exception {
        // lookup on an external object needs the licence
        try {
            // $b?length() is a lookup on an external object, which without a licence makes the
            // transform throw LicenseException.
            fail(transform("<xsl:variable name='b' select='sb:new(\"x\")'/><xsl:value-of select='$b?length()'/>"));
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("lookup expressions on external objects"));
        }
        // the map of methods the licensed lookup is made from
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // A null third argument asks for all methods; passing a name, as with "reverse" below,
        // gives a map of just that one entry.
        Map<String, Function> methods = ObjectMap.makeMethodMap(config, StringBuilder.class, null);
        // Methods appear under the plain name and under name_arity, for example "length" and
        // "length_0".
        assertTrue(methods.containsKey("length") && methods.containsKey("length_0") && methods.containsKey("reverse"));
        assertFalse("overloaded names are left out", methods.containsKey("append"));
        assertFalse("overloaded names are left out", methods.containsKey("append_1"));
        assertTrue(methods.containsKey("setLength_1"));
        StringBuilder sb = new StringBuilder("abc");
        XPathContext context = new Controller(config).newXPathContext();
        ObjectValue<StringBuilder> object = new ObjectValue<>(sb);
        // The wrapped object is passed as the first argument, the receiver; "abc" has length 3.
        assertEquals("3", methods.get("length").call(context, new Sequence[]{object}).head().getStringValue());
        // setLength_1 takes the receiver plus one integer; truncating to 2 changes sb itself to
        // "ab", so the call acts on the wrapped StringBuilder.
        methods.get("setLength_1").call(context, new Sequence[]{object, Int64Value.makeIntegerValue(2)});
        assertEquals("ab", sb.toString());
        assertEquals(1, ObjectMap.makeMethodMap(config, StringBuilder.class, "reverse").size());
        assertEquals(0, ObjectMap.toMap(config, object, null).size());
    }
}
