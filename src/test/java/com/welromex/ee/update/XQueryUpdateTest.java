package com.welromex.ee.update;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaModelLoader;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * XQuery Update: the unlicensed start refuses update syntax; behind the licence check the update parser
 * extension is set on an XQueryParser, as the configuration does, and the pending update list applies
 * the updates or reports their conflicts.
 */
public class XQueryUpdateTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    /** Compile a query with the EE parser extension set on an XQueryParser, as the configuration does. */
    private XQueryExpression compile(String query, boolean updating) throws XPathException {
        StaticQueryContext sqc = config.newStaticQueryContext();
        sqc.setUpdatingEnabled(updating);
        XQueryParser parser = new XQueryParser();
        parser.setParserExtension(new XQueryParserExtensionEE(updating));
        return parser.makeXQueryExpression(query, new QueryModule(sqc), config);
    }

    /** Compile an updating query and apply it to a linked tree. */
    private String update(String query, String xml) throws XPathException {
        XQueryExpression exp = compile(query, true);
        ParseOptions options = new ParseOptions();
        options.setModel(TreeModel.LINKED_TREE);
        NodeInfo doc = config.buildDocumentTree(new StreamSource(new StringReader(xml)), options).getRootNode();
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        dqc.setContextItem(doc);
        if (exp.isUpdateQuery()) {
            exp.runUpdate(dqc);
            return QueryResult.serialize(doc).replaceAll(">\\s+<", "><").trim();
        }
        return QueryResult.serialize((NodeInfo) exp.evaluateSingle(dqc)).replaceAll(">\\s+<", "><").trim()
                + "|" + QueryResult.serialize(doc).replaceAll(">\\s+<", "><").trim();
    }

    private void assertUpdateError(String code, String query, String xml) {
        try {
            update(query, xml);
            fail("expected " + code + " for " + query);
        } catch (XPathException e) {
            assertEquals(query, code, e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void unlicensedStartRefusesUpdates() throws XPathException {
        StaticQueryContext sqc = config.newStaticQueryContext();
        sqc.setUpdatingEnabled(true);
        try {
            sqc.compileQuery("delete node //a");
            fail("an updating query compiled without a licence");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("XQuery Update"));
        }
        try {
            config.newStaticQueryContext().compileQuery("copy $c := <a/> modify () return $c");
            fail("copy-modify compiled without a licence");
        } catch (XPathException e) {
            assertEquals("XPST0003", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void insertPositionsAndOtherPrimitives() throws XPathException {
        assertEquals("<r><f/><b/><m/><a/><l/></r>", update(
                "let $r := /r return (insert node <l/> as last into $r, insert node <f/> as first into $r,"
                        + " insert node <a/> after $r/m, insert node <b/> before $r/m)", "<r><m/></r>"));
        // replacing the content of p comes after the insertion into it, so q is gone
        assertEquals("<r><p>1</p><z>v</z>x</r>", update(
                "(insert node <q/> into /r/p, delete node /r/d, rename node /r/e as 'z',"
                        + " replace value of node /r/e with 'v', replace node /r/s with 'x',"
                        + " replace value of node /r/p with string(count(/r/p)))",
                "<r><p>0</p><d/><e>u</e><s/></r>"));
        assertEquals("<r><e b=\"2\" c=\"3\"/></r>", update(
                "(delete node /r/e/@a, insert node attribute c {'3'} into /r/e, replace value of node /r/e/@b with '2')",
                "<r><e a='1' b='0'/></r>"));
        // copy-modify-return changes the copy only
        assertEquals("<c><n/></c>|<c><m/></c>",
                update("copy $c := /c modify rename node $c/m as 'n' return $c", "<c><m/></c>"));
        assertEquals("<e b=\"1\"/>|<c/>",
                update("copy $c := attribute a {1} modify rename node $c as 'b' return <e>{$c}</e>", "<c/>"));
        // attributes may swap names within one snapshot
        assertEquals("<e b=\"1\" a=\"2\"/>",
                update("(rename node /e/@a as 'b', rename node /e/@b as 'a')", "<e a='1' b='2'/>"));
    }

    @Test
    public void conflictingUpdatesAreRejected() {
        String xml = "<r xmlns:p='urn:p'><e a='1'/><f/></r>";
        assertUpdateError("XUDY0015", "(rename node /r/e as 'x', rename node /r/e as 'y')", xml);
        assertUpdateError("XUDY0016", "(replace node /r/e with <x/>, replace node /r/e with <y/>)", xml);
        assertUpdateError("XUDY0016", "(replace node /r/e/@a with attribute b {1}, replace node /r/e/@a with attribute c {1})", xml);
        assertUpdateError("XUDY0017", "(replace value of node /r/e with 'x', replace value of node /r/e with 'y')", xml);
        assertUpdateError("XUDY0021", "insert node attribute a {'2'} into /r/e", xml);
        assertUpdateError("XUDY0021", "(insert node attribute b {'2'} into /r/e, rename node /r/e/@a as 'b')", xml);
        assertUpdateError("XUDY0023", "rename node /r/f as QName('urn:other', 'p:f')", xml);
        assertUpdateError("XUDY0024", "(insert node attribute {QName('urn:1', 'q:a')} {1} into /r/f,"
                + " insert node attribute {QName('urn:2', 'q:b')} {1} into /r/f)", xml);
    }

    @Test
    public void invalidTargetsAreRejected() {
        String xml = "<r><e a='1'/><f/></r>";
        assertUpdateError("XUDY0027", "insert node <x/> into /r/none", xml);
        assertUpdateError("XUTY0005", "insert node <x/> into /r/e/@a", xml);
        assertUpdateError("XUTY0006", "insert node <x/> before (/)", xml);
        assertUpdateError("XUTY0007", "delete node 'x'", xml);
        assertUpdateError("XUTY0008", "replace node (/) with <x/>", xml);
        assertUpdateError("XUDY0009", "copy $c := <a/> modify replace node $c with <b/> return $c", xml);
        assertUpdateError("XUTY0012", "rename node /r/* as 'x'", xml);
        assertUpdateError("XUTY0013", "copy $c := (<a/>, <b/>) modify () return $c", xml);
        assertUpdateError("XUDY0014", "copy $c := <a/> modify delete node /r/f return $c", xml);
        assertUpdateError("XUTY0011", "replace node /r/e/@a with <x/>", xml);
    }

    private void assertStaticError(String code, String query, boolean updating) {
        try {
            compile(query, updating);
            fail("expected " + code + " for " + query);
        } catch (XPathException e) {
            assertEquals(query, code, e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void staticRules() {
        assertStaticError("XUST0001", "delete node /r, 1", true);
        assertStaticError("XUST0001", "declare function local:f($n) { delete node $n }; local:f(<a/>)", true);
        assertStaticError("XUST0001", "copy $c := <a/> modify delete node $c/b return delete node $c", true);
        assertStaticError("XUST0002", "copy $c := <a/> modify 1 return $c", true);
        assertStaticError("XUST0002", "declare updating function local:f() { 1 }; local:f()", true);
        assertStaticError("XUST0003", "declare revalidation strict; declare revalidation lax; delete node /r/d", true);
        assertStaticError("XPST0003", "insert node <a/> into <b/>", false);
        assertStaticError("XPST0003", "declare revalidation strict; 1", false);
    }

    @Test
    public void putAndUpdatingFunctions() throws Exception {
        File file = File.createTempFile("put", ".xml");
        try {
            assertEquals("<r><d>x</d></r>", update("put(/r, '" + file.toURI() + "')", "<r><d>x</d></r>"));
            String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(written, written.endsWith("<r><d>x</d></r>"));
        } finally {
            file.delete();
        }
        assertUpdateError("XUDY0031", "(put(/r, 'file:///nowhere/p.xml'), put(/r/d, 'file:///nowhere/p.xml'))", "<r><d/></r>");
        assertEquals("<r/>", update("declare updating function local:f($n) { delete node $n }; local:f(/r/d)", "<r><d/></r>"));
    }

    @Test
    public void revalidationAfterUpdate() throws Exception {
        PreparedSchema schema = new SchemaModelLoader(config).load(
                new StreamSource(getClass().getResource("/scm/list.scm").toString()));
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        assertEquals("<n>5</n>", update("declare revalidation strict; replace value of node /n with '5'", "<n>7</n>"));
        try {
            update("declare revalidation strict; replace value of node /n with '50'", "<n>7</n>");
            fail("revalidation accepted an invalid result");
        } catch (ValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("maxInclusive"));
        }
        assertEquals("<n>50</n>", update("declare revalidation skip; replace value of node /n with '50'", "<n>7</n>"));
    }

    @Test
    public void failedUpdateLeavesTreeUnchanged() throws XPathException {
        XQueryExpression exp = compile("(delete node /r/d, insert node attribute a {2} into /r)", true);
        ParseOptions options = new ParseOptions();
        options.setModel(TreeModel.LINKED_TREE);
        NodeInfo doc = config.buildDocumentTree(new StreamSource(new StringReader("<r a='1'><d/></r>")), options).getRootNode();
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        dqc.setContextItem(doc);
        try {
            exp.runUpdate(dqc);
            fail("duplicate attribute accepted");
        } catch (XPathException e) {
            assertEquals("XUDY0021", e.getErrorCodeLocalPart());
        }
        assertEquals("<r a=\"1\"><d/></r>", QueryResult.serialize(doc).replaceAll(">\\s+<", "><").trim());
        // a copy-modify whose modify clause targets the input is refused before anything changes
        try {
            compile("copy $c := <a/> modify delete node /r/d return $c", true).evaluateSingle(dqc);
            fail("update of the input accepted");
        } catch (XPathException e) {
            assertEquals("XUDY0014", e.getErrorCodeLocalPart());
        }
        assertEquals("<r a=\"1\"><d/></r>", QueryResult.serialize(doc).replaceAll(">\\s+<", "><").trim());
    }
}
