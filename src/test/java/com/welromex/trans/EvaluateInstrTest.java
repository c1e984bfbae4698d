/*
 * Tests xsl:evaluate and memo functions by running small template bodies through a stylesheet
 * compiled by the transformer factory. transform puts the body inside an r element in the root
 * template, runs it over a document with two a elements holding 3 and 4, and returns the output
 * from r onwards. The stylesheet also declares two functions with identical bodies that differ
 * only in the memo attribute.
 */
package com.welromex.trans;

import com.welromex.config.EnterpriseTransformerFactory;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.XPathException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Dynamic evaluation (xsl:evaluate, compiled to EvaluateInstr) and memo functions
 * (saxon:memo-function), run through the transformer factory a user starts from.
 */
public class EvaluateInstrTest {

    private static String transform(String body) throws TransformerException {
        // exclude-result-prefixes='#all' keeps namespace declarations off r, so results compare as
        // plain "<r>...</r>".
        String xsl = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:f='f' xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                + " xmlns:saxon='http://saxon.sf.net/' exclude-result-prefixes='#all'>"
                + "<xsl:function name='f:new' saxon:memo-function='yes'><xsl:param name='x'/><e><xsl:value-of select='$x'/></e></xsl:function>"
                + "<xsl:function name='f:plain'><xsl:param name='x'/><e><xsl:value-of select='$x'/></e></xsl:function>"
                + "<xsl:template match='/'><r>" + body + "</r></xsl:template></xsl:stylesheet>";
        StringWriter w = new StringWriter();
        new EnterpriseTransformerFactory().newTransformer(new StreamSource(new StringReader(xsl)))
                .transform(new StreamSource(new StringReader("<doc><a>3</a><a>4</a></doc>")), new StreamResult(w));
        String out = w.toString();
        // Cutting at "<r>" drops the XML declaration that comes before it.
        return out.substring(out.indexOf("<r>"));
    }

    @Test
    public void evaluate() throws Exception {
        // With the doc element as context, sum(a) is 3 + 4 = 7; in the next case $p = 6 times
        // count(//a) = 2 gives 12.
        assertEquals("<r>7</r>", transform("<xsl:evaluate xpath=\"'sum(a)'\" context-item='doc'/>"));
        assertEquals("<r>12</r>", transform("<xsl:variable name='e' select=\"'$p * count(//a)'\"/>"
                + "<xsl:evaluate xpath='$e' context-item='.'><xsl:with-param name='p' select='6'/></xsl:evaluate>"));
        assertEquals("<r>5</r>", transform("<xsl:evaluate xpath=\"'$x + 1'\" with-params='map{QName(\"\", \"x\"): 4}'/>"));
        assertEquals("<r>2</r>", transform("<xsl:evaluate xpath=\"'count(//a)'\" context-item='.' as='xs:integer'/>"));
        assertEquals("<r>http://example.com/x/</r>",
                transform("<xsl:evaluate xpath=\"'static-base-uri()'\" base-uri='http://example.com/x/'/>"));
        // When x comes from both with-params and xsl:with-param, the xsl:with-param value 2 is the
        // one used.
        assertEquals("<r>2</r>", transform("<xsl:evaluate xpath=\"'$x'\" with-params=\"map{QName('', 'x'): 1}\">"
                + "<xsl:with-param name='x' select='2'/></xsl:evaluate>"));
        // A syntax error and an undeclared variable both raise XTDE3160. A two-item result fails
        // as='xs:integer', "." has no context item, a string map key is not a QName, and a
        // two-item context-item is rejected.
        String[][] errors = {
            {"<xsl:evaluate xpath=\"'sum(('\"/>", "XTDE3160"},
            {"<xsl:evaluate xpath=\"'$missing'\"/>", "XTDE3160"},
            {"<xsl:evaluate xpath=\"'(1, 2)'\" as='xs:integer'/>", "XPTY0004"},
            {"<xsl:evaluate xpath=\"'.'\"/>", "XPDY0002"},
            {"<xsl:evaluate xpath=\"'$x'\" with-params=\"map{'x': 1}\"/>", "XTTE3170"},
            {"<xsl:evaluate xpath=\"'doc/a'\" context-item='(doc, doc)'/>", "XTTE3210"},
        };
        for (String[] e : errors) {
            try {
                fail(transform(e[0]));
            } catch (XPathException err) {
                assertEquals(e[0], e[1], err.getErrorCodeLocalPart());
            }
        }
    }

    @Test
    public void memoFunctionReturnsRememberedResult() throws Exception {
        // "is" compares node identity. The memo function returns the same node for a repeated
        // argument but a new node for another argument, while the plain function builds a new
        // element on every call.
        assertEquals("<r>true false false</r>",
                transform("<xsl:value-of select='f:new(1) is f:new(1), f:new(1) is f:new(2), f:plain(1) is f:plain(1)'/>"));
    }
}
