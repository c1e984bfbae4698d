/*
 * Checks the vendor extension functions and the EXPath file module by compiling and running XPath
 * 3.1 expressions against a small fixed document, and checks that an unlicensed transformer
 * factory refuses a stylesheet that calls a vendor function. The static eval helper builds a fresh
 * configuration, static context and function library list on every call. It then parses,
 * simplifies and type-checks the expression, allocates its variable slots, and evaluates it with
 * the document node as context item, returning the result's string form. The data-driven tests
 * compare each expression's output, or the local part of its error code, with a table entry. The
 * file test's steps share one temporary directory and depend on the steps before them.
 */
package com.welromex.functions.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.EnterpriseTransformerFactory;
import com.welromex.expr.HofParserExtension;
import com.welromex.functions.registry.XPath31HOFunctionSet;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.transform.TransformerConfigurationException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.registry.ConstructorFunctionLibrary;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The saxon: vendor functions and the EXPath file module, bound through the function sets that
 * the configuration installs when licensed.
 */
public class VendorFunctionsTest {

    /**
     * Evaluate an expression with the vendor function set and the EXPath file module in front of
     * the standard library, as the licensed configuration's extension library list has them
     */
    static String eval(String xpath) throws XPathException {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        IndependentContext env = new IndependentContext(config);
        env.setXPathLanguageLevel(31);
        // A FunctionLibraryList consults its libraries in the order they are added, so a name is
        // looked up first in the vendor set and the file module, then in the standard, map, array
        // and constructor libraries; the constructor library supplies calls such as
        // xs:base64Binary used in the file test.
        FunctionLibraryList library = new FunctionLibraryList();
        library.addFunctionLibrary(new VendorFunctionSetPE(config));
        library.addFunctionLibrary(EXPathFileFunctionSet.getInstance());
        library.addFunctionLibrary(XPath31HOFunctionSet.getInstance());
        library.addFunctionLibrary(MapFunctionSet.getInstance());
        library.addFunctionLibrary(ArrayFunctionSet.getInstance());
        library.addFunctionLibrary(new ConstructorFunctionLibrary(config));
        env.setFunctionLibrary(library);
        // These prefixes must match the ones the test expressions use; an undeclared prefix makes
        // the call fail at parse time.
        env.declareNamespace("saxon", NamespaceConstant.SAXON);
        env.declareNamespace("file", "http://expath.org/ns/file");
        env.declareNamespace("array", NamespaceConstant.ARRAY_FUNCTIONS);
        env.declareNamespace("map", NamespaceConstant.MAP_FUNCTIONS);
        XPathParser parser = new XPathParser();
        parser.setLanguage(XPathParser.XPATH, 31);
        // The extension is set before parse, and the cases rely on inline function literals such
        // as function($x) { $x lt 4 }.
        parser.setParserExtension(new HofParserExtension());
        Expression exp = parser.parse(xpath, 0, Token.EOF, env);
        // The static context item type is a document node, which matches the document node
        // supplied as context at run time, so path expressions such as //a type-check.
        exp = exp.simplify().typeCheck(ExpressionVisitor.make(env),
                config.makeContextItemStaticInfo(NodeKindTest.DOCUMENT, false));
        // Slots are allocated after simplify and typeCheck so that they number the variables of
        // the final rewritten tree; the returned count sizes the stack frame opened below.
        int slots = ExpressionTool.allocateSlots(exp, 0, env.getStackFrameMap());
        // The fixed input has three a elements with n values 3, 7, 5 and text x, y, z; for
        // example, the highest n is 7, whose element holds "y".
        NodeInfo doc = config.buildDocumentTree(new StreamSource(new StringReader(
                "<doc><a n='3'>x</a><a n='7'>y</a><a n='5'>z</a></doc>"))).getRootNode();
        XPathContextMajor context = new Controller(config).newXPathContext();
        context.openStackFrame(slots);
        // Positioning the iterator on the document node makes it the context item, so "." and "/"
        // refer to it.
        context.setCurrentIterator(new ManualIterator<>(doc));
        // materialize evaluates the whole sequence while the context is still open; as the
        // expected strings show, one item prints bare, while a longer sequence puts each item on
        // its own line, with strings quoted.
        return XdmValue.wrap(exp.iterate(context).materialize()).toString();
    }

    @Test
    public void vendorFunctionsNeedLicence() throws Exception {
        // The stylesheet is compiled by a default factory with no licence, so compilation must
        // fail with TransformerConfigurationException; the AssertionError from fail is not of that
        // type and escapes the catch.
        String xsl = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:saxon='http://saxon.sf.net/'><xsl:template name='main'>"
                + "<xsl:sequence select='saxon:highest((3, 7, 5))'/></xsl:template></xsl:stylesheet>";
        try {
            new EnterpriseTransformerFactory().newTemplates(new StreamSource(new StringReader(xsl)));
            fail("saxon:highest bound without a licence");
        } catch (TransformerConfigurationException e) {
            // expected: the unlicensed configuration has no PE vendor functions
        }
    }

    @Test
    public void vendorFunctions() throws Exception {
        // Worked cases: leading stops at the first item failing $x lt 4, giving 1 and 2, since 5
        // fails and 3 is never reached. decimal-divide truncates to two places, so 10/3 gives 3.33
        // and -2/3 gives -0.66, not -0.67. group-starting on 1 to 6 with $x mod 3 = 1 starts
        // groups at 1 and 4, giving two arrays of size 3. deep-equal ignores whitespace-only text
        // with flag 'w' but not with ''. highest((1, 3, 3.0, 2)) returns both equal maxima. lowest
        // picks 'A' because capitals sort before lower case by codepoint.
        String[][] cases = {
            {"saxon:highest(//a/@n)/string()", "7"},
            {"saxon:highest(//a, function($a) { number($a/@n) })/string()", "y"},
            {"saxon:lowest(//a/@n)/string()", "3"},
            {"saxon:leading((1, 2, 5, 3), function($x) { $x lt 4 })", "1\n2"},
            {"saxon:decimal-divide(10, 3, 2)", "3.33"},
            {"saxon:deep-equal(saxon:parse('<a> <b/></a>'), saxon:parse('<a><b/></a>'), (), 'w')", "true"},
            {"saxon:deep-equal(saxon:parse('<a> <b/></a>'), saxon:parse('<a><b/></a>'), (), '')", "false"},
            {"saxon:parse('<x><y/></x>')/x/y => exists()", "true"},
            {"saxon:group-starting(1 to 6, function($x) { $x mod 3 = 1 }) ! array:size(.)", "3\n3"},
            {"saxon:group-starting(1 to 5, function($x) { $x = 3 }) ! string-join(?*, ',')", "\"1,2\"\n\"3,4,5\""},
            {"count(saxon:group-starting((), function($x) { true() }))", "0"},
            {"saxon:index(//a, function($a) { $a/@n/string() })('7')/string()", "y"},
            {"saxon:map-search(map{'a': map{'b': 1}}, 'b')?value", "1"},
            {"saxon:highest((1, 3, 3.0, 2))", "3\n3"},
            {"saxon:lowest(('b', 'a', 'A'))", "A"},
            {"saxon:decimal-divide(-2, 3, 2)", "-0.66"},
            {"saxon:with-pedigree(map{'a': [map{'b': 1}]})?a?1 => saxon:pedigree() => serialize(map{'method':'adaptive'})",
                    "map{\"container\":[map{\"b\":1}],\"index\":1}"},
            {"saxon:evaluate('$p1 + $p2', 3, 4)", "7"},
            {"saxon:evaluate-node(saxon:parse('<e>1+2</e>')/e)", "3"},
            {"saxon:query(saxon:compile-query('. * 2'), 4)", "8"},
            {"saxon:transform(saxon:compile-stylesheet(saxon:parse('<xsl:stylesheet version=\"3.0\""
                    + " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">"
                    + "<out><xsl:value-of select=\"count(//a)\"/></out></xsl:template></xsl:stylesheet>')), /)", "<out>3</out>"},
        };
        for (String[] c : cases) {
            // The expression doubles as the assertion message, so a failure names the case that
            // broke.
            assertEquals(c[0], c[1], eval(c[0]));
        }
        // Each row pairs an expression with the local part of the error code it must raise:
        // division by zero, an integer compared with a string, an unknown flag letter, and an
        // unclosed element.
        String[][] errors = {
            {"saxon:decimal-divide(1, 0, 2)", "FOAR0001"},
            {"saxon:highest((1, 'a'))", "FORG0006"},
            {"saxon:deep-equal(1, 1, (), 'x')", "SXJE0001"},
            {"saxon:parse('<x>')", "SXXP0003"},
        };
        for (String[] e : errors) {
            try {
                // If no error occurs, the returned value becomes the failure message; the
                // AssertionError is not an XPathException, so the catch below does not swallow it.
                fail(eval(e[0]));
            } catch (XPathException err) {
                assertEquals(e[0], e[1], err.getErrorCodeLocalPart());
            }
        }
    }

    @Test
    public void expathFile() throws Exception {
        File dir = Files.createTempDirectory("expath").toFile();
        // Backslashes become forward slashes so the path can sit inside the XPath string literals
        // the same way on every platform.
        String d = dir.getPath().replace('\\', '/');
        try {
            // The rows must run in this order because each builds on earlier ones. The leading ''
            // ends the unterminated "hello" line, so three lines are read back. The size 16 is 5
            // for "hello" plus 1, 4 and 6 for the three appended lines, each followed by a
            // one-character separator. An empty expected string means the call returns the empty
            // sequence. sort makes the recursive list order fixed. read-binary from offset 1
            // returns the written bytes without the first.
            String[][] cases = {
                {"file:write-text('" + d + "/a.txt', 'hello')", ""},
                {"file:append-text-lines('" + d + "/a.txt', ('', 'two', 'three'))", ""},
                {"file:read-text-lines('" + d + "/a.txt')", "\"hello\"\n\"two\"\n\"three\""},
                {"file:exists('" + d + "/a.txt'), file:is-dir('" + d + "'), file:is-file('" + d + "')", "true()\ntrue()\nfalse()"},
                {"file:create-dir('" + d + "/sub/deeper'), file:copy('" + d + "/a.txt', '" + d + "/sub')", ""},
                {"sort(file:list('" + d + "', true(), '*.txt'))", "\"a.txt\"\n\"sub/a.txt\""},
                {"file:size('" + d + "/sub/a.txt')", "16"},
                {"file:write-binary('" + d + "/b.bin', xs:base64Binary('AQID')), file:read-binary('" + d + "/b.bin', 1)", "AgM="},
                {"file:name('" + d + "/sub/a.txt')", "a.txt"},
            };
            for (String[] c : cases) {
                assertEquals(c[0], c[1], eval(c[0]));
            }
            // Besides the local part, every error must be in the EXPath file namespace. create-dir
            // below a.txt fails with "exists" because a path component is an existing file. Offset
            // 5 lies past the end of b.bin.
            String[][] errors = {
                {"file:read-text('" + d + "/missing.txt')", "not-found"},
                {"file:read-text('" + d + "/sub')", "is-dir"},
                {"file:delete('" + d + "/sub')", "is-dir"},
                {"file:create-dir('" + d + "/a.txt/x')", "exists"},
                {"file:read-binary('" + d + "/b.bin', 5)", "out-of-range"},
            };
            for (String[] e : errors) {
                try {
                    fail(eval(e[0]));
                } catch (XPathException err) {
                    assertEquals(e[0], e[1], err.getErrorCodeLocalPart());
                    assertEquals("http://expath.org/ns/file", err.getErrorCodeNamespace());
                }
            }
            // A recursive delete of the whole tree must remove the directory itself as well.
            eval("file:delete('" + d + "', true())");
            assertFalse(dir.exists());
        } finally {
            // The cleanup runs again only when an earlier failure left the directory behind.
            if (dir.exists()) {
                eval("file:delete('" + d + "', true())");
            }
        }
    }
}
