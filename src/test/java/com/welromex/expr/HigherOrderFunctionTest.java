/*
 * Tests XPath 3.1 higher-order functions in two ways: the standard JAXP factory must refuse an
 * inline function, and a hand-built parser must compile and run each case. hof sets up a fresh
 * configuration and static context with the higher-order, map, array and constructor function
 * libraries, then parses, simplifies, type-checks, allocates variable slots and evaluates. The
 * result is rendered through XdmValue.toString, which puts each item on its own line, quotes
 * strings and shows booleans as true() or false(). The error test passes when either the thrown
 * error code or the returned text equals the expected string.
 */
package com.welromex.expr;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.EnterpriseXPathFactory;
import com.welromex.functions.registry.XPath31HOFunctionSet;

import java.io.StringReader;

import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;
import org.xml.sax.InputSource;

import static org.junit.Assert.*;

/**
 * Higher-order functions: without a licence they are refused; behind the check the parser
 * extension and the higher-order function library that the configuration would install.
 */
public class HigherOrderFunctionTest {

    /**
     * Compile and run an XPath 3.1 expression with a parser carrying the HofParserExtension and
     * the higher-order function library, as ProfessionalConfiguration sets them up when licensed
     */
    private static String hof(String xpath) throws XPathException {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        IndependentContext env = new IndependentContext(config);
        // Level 31 matches the parser language set below, so both sides accept 3.1 syntax.
        env.setXPathLanguageLevel(31);
        FunctionLibraryList library = new FunctionLibraryList();
        // The constructor library added last provides xs:integer and the other types used in the
        // instance-of case.
        library.addFunctionLibrary(XPath31HOFunctionSet.getInstance());
        library.addFunctionLibrary(MapFunctionSet.getInstance());
        library.addFunctionLibrary(ArrayFunctionSet.getInstance());
        library.addFunctionLibrary(new net.sf.saxon.functions.registry.ConstructorFunctionLibrary(config));
        env.setFunctionLibrary(library);
        // Binds the map and array prefixes, used by cases such as array:fold-left.
        env.declareNamespace("map", net.sf.saxon.lib.NamespaceConstant.MAP_FUNCTIONS);
        env.declareNamespace("array", net.sf.saxon.lib.NamespaceConstant.ARRAY_FUNCTIONS);
        XPathParser parser = new XPathParser();
        parser.setLanguage(XPathParser.XPATH, 31);
        parser.setParserExtension(new HofParserExtension());
        // Parses the whole string, from offset 0 up to end of input.
        Expression exp = parser.parse(xpath, 0, Token.EOF, env);
        // Type checking runs with no context item, so an expression that needs the focus fails, as
        // the XPDY0002 case expects.
        exp = exp.simplify().typeCheck(ExpressionVisitor.make(env), ContextItemStaticInfo.ABSENT);
        // The returned count is the number of local variable slots the let, for and parameter
        // bindings need.
        int slots = ExpressionTool.allocateSlots(exp, 0, env.getStackFrameMap());
        XPathContextMajor context = new Controller(config).newXPathContext();
        // The stack frame must have that many slots, or bound variables would have nowhere to be
        // stored.
        context.openStackFrame(slots);
        // materialize evaluates the full sequence before wrapping, e.g. for-each(1 to 3, ...)
        // renders as "1\n4\n9".
        return XdmValue.wrap(exp.iterate(context).materialize()).toString();
    }

    @Test
    public void functionItemsRefusedWithoutLicence() throws Exception {
        try {
            // Goes through the JAXP XPath factory, which has no higher-order support without the
            // licence.
            new EnterpriseXPathFactory().newXPath().evaluate("function($x) { $x + 1 }(2)",
                    new InputSource(new StringReader("<a/>")));
            fail("inline function accepted without the higher-order feature");
        } catch (XPathExpressionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("higher-order"));
        }
    }

    @Test
    public void functionItemsBehindTheCheck() throws Exception {
        // Each pair holds an expression and its expected rendering, for example fold-left over 1
        // to 4 from 0 gives 0+1+2+3+4 = 10.
        String[][] cases = {
            {"function($x) { $x + 1 }(2)", "3"},
            {"fold-left(1 to 4, 0, function($a, $b) { $a + $b })", "10"},
            {"fold-right(1 to 3, (), function($a, $b) { ($b, $a) })", "3\n2\n1"},
            {"concat('a', ?, 'c')('b')", "abc"},
            {"let $f := substring#2 return $f('abcdef', 3)", "cdef"},
            {"for-each(1 to 3, function($i) { $i * $i })", "1\n4\n9"},
            {"filter(1 to 10, function($i) { $i mod 4 = 0 })", "4\n8"},
            {"for-each-pair(1 to 3, 4 to 6, function($a, $b) { $a * $b })", "4\n10\n18"},
            {"function-name(upper-case#1), function-arity(concat#4)",
                    "Q{http://www.w3.org/2005/xpath-functions}upper-case\n4"},
            {"function-lookup(QName('http://www.w3.org/2005/xpath-functions', 'abs'), 1)(-3)", "3"},
            {"sort((3, -1, -2), (), abs#1)", "-1\n-2\n3"},
            {"apply(concat#2, ['x', 'y'])", "xy"},
            {"let $add := function($a) { function($b) { $a + $b } } return $add(10)(5)", "15"},
            {"(upper-case#1, lower-case#1) ! .('Ab')", "\"AB\"\n\"ab\""},
            {"map{'k': function($x) { 2 * $x }}?k(21)", "42"},
            {"let $f := function($x as xs:integer) as xs:integer { $x * 2 } return ($f instance of function(xs:integer) as xs:integer,"
                    + " $f instance of function(xs:string) as xs:integer)", "true()\nfalse()"},
            {"function-arity(concat('a', ?, ?)), function-arity(substring(?, 2))", "2\n1"},
            {"substring(?, 2, ?)('abcdef', 3)", "bcd"},
            {"let $y := 10, $f := function($x) { $x + $y } return for $y in 1 return $f(1)", "11"},
            {"let $compose := function($f, $g) { function($x) { $g($f($x)) } }"
                    + " return $compose(upper-case#1, string-length#1)('abc')", "3"},
            {"for-each-pair(1 to 3, ('a', 'b'), concat#2)", "\"1a\"\n\"2b\""},
            {"array:fold-left([1, 2, 3], 0, function($a, $b) { $a - $b })", "-6"},
            {"'ab' ! (function-name(string#0), string#0())",
                    "Q{http://www.w3.org/2005/xpath-functions}string\n\"ab\""},
        };
        for (String[] c : cases) {
            // The expression doubles as the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], hof(c[0]));
        }
    }

    @Test
    public void functionItemErrors() throws Exception {
        // An empty expected string means no error and an empty result: function-lookup finds no
        // abs of arity 3 and returns the empty sequence.
        String[][] cases = {
            {"for-each(1 to 2, function($a, $b) { $a })", "XPTY0004"},
            {"filter(1 to 2, function($a) { 'yes' })", "XPTY0004"},
            {"function($s as xs:integer) { $s }('x')", "XPTY0004"},
            {"apply(concat#3, ['a', 'b'])", "FOAP0001"},
            {"(function($a) { $a })(1, 2)", "XPTY0004"},
            {"function-lookup(QName('http://www.w3.org/2005/xpath-functions', 'abs'), 3)", ""},
            {"function-lookup(QName('http://www.w3.org/2005/xpath-functions', 'name'), 0)()", "XPDY0002"},
        };
        for (String[] c : cases) {
            try {
                // If nothing is thrown, the rendered result is compared with the expected code, so
                // a case that should fail shows its actual value.
                String r = hof(c[0]);
                assertEquals(c[0], c[1], r);
            } catch (XPathException e) {
                // Only the local part of the error code is compared, without its namespace.
                assertEquals(c[0], c[1], e.getErrorCodeLocalPart());
            }
        }
    }
}
