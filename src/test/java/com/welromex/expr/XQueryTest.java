/*
 * Tests XQuery compiled through the static query contexts of the enterprise and professional
 * configurations. run executes a compiled query with a fresh dynamic context and serializes to a
 * string without an XML declaration. The tests cover a full query with maps and constructors, the
 * codes of static errors, library modules compiled on their own and linked into importing queries,
 * and refusal of schema awareness, streaming and type-alias syntax without a licence. The last
 * test then parses the alias syntax with a parser that has the extension and an alias manager
 * attached by hand.
 */
package com.welromex.expr;

import java.io.StringWriter;
import java.util.Properties;
import javax.xml.transform.stream.StreamResult;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ee.optim.StaticQueryContextEE;
import com.welromex.xsltextn.TypeAliasManagerPE;

import net.sf.saxon.lib.Feature;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 3: XQuery compiled through the static query context of the configurations.
 */
public class XQueryTest {

    private static String run(XQueryExpression exp) throws XPathException {
        StringWriter out = new StringWriter();
        Properties props = new Properties();
        // Without the declaration the output can be compared directly with the expected element
        // text.
        props.setProperty("omit-xml-declaration", "yes");
        // The dynamic context comes from the expression's own configuration, so run works for
        // queries from either configuration.
        exp.run(new DynamicQueryContext(exp.getConfiguration()), new StreamResult(out), props);
        return out.toString();
    }

    @Test
    public void compilesAndRunsAQuery() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // Keys sorted descending put y first; values times 10 give 20 then 10, and the arrow call
        // joins a and b as a-b.
        XQueryExpression exp = config.newStaticQueryContext().compileQuery(
                "declare namespace map = 'http://www.w3.org/2005/xpath-functions/map';"
                        + " declare variable $m := map{'x': 1, 'y': 2};"
                        + " <r>{for $k in map:keys($m) order by $k descending return <e k='{$k}'>{$m($k) * 10}</e>}"
                        + "{('a', 'b') => string-join('-')}</r>");
        assertEquals("<r><e k=\"y\">20</e><e k=\"x\">10</e>a-b</r>", run(exp));
        ProfessionalConfiguration pe = new ProfessionalConfiguration();
        // The professional configuration compiles a plain query too: 1+2+3 = 6.
        assertEquals("6", run(pe.newStaticQueryContext().compileQuery("sum((1, 2, 3))")));
    }

    @Test
    public void staticErrorsCarryTheirCodes() {
        StaticQueryContext sqc = new EnterpriseConfiguration().newStaticQueryContext();
        // In order: incomplete syntax, an undeclared variable, an undeclared function, and a
        // function declared twice with the same arity.
        String[][] cases = {{"1 +", "XPST0003"}, {"$undeclared", "XPST0008"}, {"local:f(1)", "XPST0017"},
                {"declare function local:f($a) {1}; declare function local:f($b) {2}; 0", "XQST0034"}};
        for (String[] c : cases) {
            try {
                sqc.compileQuery(c[0]);
                fail("accepted " + c[0]);
            } catch (XPathException e) {
                assertEquals(c[0], c[1], e.getErrorCodeLocalPart());
            }
        }
    }

    @Test
    public void separatelyCompiledLibraryIsLinkedIntoImportingQuery() throws Exception {
        StaticQueryContextEE sqc = (StaticQueryContextEE) new EnterpriseConfiguration().newStaticQueryContext();
        // The compiled library is kept in this static context under its namespace urn:lib, where
        // later imports find it.
        sqc.compileLibrary("module namespace m = 'urn:lib'; declare variable $m:base := 100;"
                + " declare function m:add($x) { $x + $m:base }; declare %private function m:hidden() { 1 };");
        assertTrue(sqc.getCompiledLibrary("urn:lib") instanceof QueryLibraryImpl);
        // m:add(5) is 5+100 = 105, and adding $m:base again gives 205.
        XQueryExpression exp = sqc.compileQuery("import module namespace m = 'urn:lib'; m:add(5) + $m:base");
        assertEquals("205", run(exp));
        String imp = "import module namespace m = 'urn:lib'; ";
        // Redeclaring an imported function or variable is refused, and the %private function is
        // not visible to the importer.
        String[][] clashes = {{"declare function m:add($x) { 0 }; m:add(5)", "XQST0034"},
                {"declare variable $m:base := 1; $m:base", "XQST0049"}, {"m:hidden()", "XPST0017"}};
        for (String[] c : clashes) {
            try {
                sqc.compileQuery(imp + c[0]);
                fail("accepted " + c[0]);
            } catch (XPathException e) {
                assertEquals(c[0], c[1], e.getErrorCodeLocalPart());
            }
        }
        try {
            // The function body uses a variable the module never declares, so library compilation
            // fails.
            sqc.compileLibrary("module namespace m = 'urn:bad'; declare function m:f() { $m:nosuch };");
            fail("library with an undeclared variable accepted");
        } catch (XPathException e) {
            assertEquals("XPST0008", e.getErrorCodeLocalPart());
            // A library that failed to compile is not registered under its namespace.
            assertEquals(null, sqc.getCompiledLibrary("urn:bad"));
        }
    }

    @Test
    public void licensedQueryFeaturesAreOffWithoutLicence() throws Exception {
        EnterpriseConfiguration ee = new EnterpriseConfiguration();
        // With syntax extensions switched on, the XPST0003 below comes from the parser lacking the
        // extension rather than from this flag.
        ee.setBooleanProperty(Feature.ALLOW_SYNTAX_EXTENSIONS, true);
        StaticQueryContextEE sqc = (StaticQueryContextEE) ee.newStaticQueryContext();
        try {
            // Refused with reason NOT_FOUND, since no licence is present.
            sqc.setSchemaAware(true);
            fail("schema awareness allowed without a licence");
        } catch (LicenseException e) {
            assertEquals(LicenseException.NOT_FOUND, e.getReason());
        }
        // The refusal leaves the flag off instead of half-setting it.
        assertFalse(sqc.isSchemaAware());
        try {
            sqc.setStreaming(true);
            fail("streaming allowed without a licence");
        } catch (LicenseException e) {
            assertEquals(LicenseException.NOT_FOUND, e.getReason());
        }
        assertFalse(sqc.isStreaming());
        // The type alias syntax belongs to the licensed parser extension: refused without it ...
        String query = "declare type my:t = xs:integer; 3 instance of ~my:t";
        try {
            sqc.compileQuery("declare namespace my = 'urn:my'; " + query);
            fail("type alias accepted without a licence");
        } catch (XPathException e) {
            assertEquals("XPST0003", e.getErrorCodeLocalPart());
        }
        // ... and understood by a parser that has the extension, with the alias manager that a
        // licensed configuration makes.
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        config.setBooleanProperty(Feature.ALLOW_SYNTAX_EXTENSIONS, true);
        StaticQueryContext pqc = config.newStaticQueryContext();
        pqc.declareNamespace("my", "urn:my");
        // A parser is built directly so the extension can be set on it, which compileQuery does
        // not do.
        XQueryParser parser = new XQueryParser();
        parser.setLanguage(3, 31);
        parser.setParserExtension(new XQueryParserExtensionPE());
        QueryModule module = new QueryModule(pqc);
        // The alias manager is attached to the module's package data before parsing starts.
        module.getPackageData().setTypeAliasManager(new TypeAliasManagerPE());
        // Parsing is done against this module, so the namespace declared on pqc and the alias
        // manager are both in scope.
        XQueryExpression exp = parser.makeXQueryExpression(query, module, config);
        // 3 is an xs:integer, so it is an instance of the alias declared for xs:integer.
        assertEquals("true", run(exp));
    }
}
