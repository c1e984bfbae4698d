/*
 * Compares the results of generated byte code with the interpreter's results for the same
 * expressions, and checks what happens when no code can be generated or no licence allows it. The
 * tests compile expressions with XPathEvaluator or StaticQueryContext over a tree built from DOC.
 * They then pass the internal Expression to CompilerService.compileToByteCode and run the returned
 * CompiledExpression against the same context. runQuery serializes a query's result and then
 * appends each item from a second, iterator-driven evaluation, so both ways of running are
 * compared. The last test goes through a Processor and a ByteCodeCandidate, and reads the
 * configuration's byte-code report.
 */
package com.welromex.ee.bytecode;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.iter.OneToOneMappingIterator;
import com.welromex.ee.bytecode.util.CompilerService;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Byte-code generation: the unlicensed fallback, and the compiler service behind the licence check.
 */
public class ByteCodeTest {

    /**
     * There are three item elements with p values 1, 2 and 4, so the expressions below have small
     * known answers: for example a sum of 7, an average of 7 div 3, and 4 for the last item.
     */
    private static final String DOC = "<doc><item p='1'>a</item><item p='2'>b</item><item p='4'>c</item></doc>";

    @Test
    public void compiledExpressionGivesInterpretedResult() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        NodeInfo doc = config.buildDocumentTree(new StreamSource(new StringReader(DOC))).getRootNode();
        // CompilerService is constructed and called directly here, and the assertNotNull below
        // requires code from it on a fresh configuration.
        CompilerService compiler = new CompilerService(config, Configuration.XSLT);
        // Worked values: the first expression gives (1 + 2 + 4) * 2 - 1 = 13. In the last two, $z
        // is 0, so the predicates ask for position 0 and position -4294967295, which lies below
        // the int range. Both match no item, so both evaluators must give the empty sequence.
        String[] exprs = {
            "sum(//item/@p) * 2 - 1",
            "for $i in doc/item return string-length($i) + number($i/@p)",
            "doc/item[@p > 1]/string()",
            "let $n := count(//item) return if ($n eq 3) then 'three' else 'other'",
            "concat(substring-before('a-b', '-'), upper-case(name(doc)), string-join(reverse(1 to 3), ','))",
            "//item[last()]/@p = 4 and not(empty(doc))",
            "reverse(//item/string())",
            "string-join(for $i in //item return $i || $i/@p, '/')",
            "//item[position() = 2]/@p/string(), //item[@p = (2, 4)]/string()",
            "//item/(@p div 3), avg(//item/@p), //item/(xs:integer(@p) idiv 2)",
            "//item[. = 'b']/@p/number() + 0.5, (//item)[last()]/@p/number() * 1.5e0",
            "translate(string(doc), 'abc', 'xyz'), contains(doc, 'bc'), starts-with(doc, 'ab')",
            "let $z := count(//nothing) return (//item/string())[$z]",
            "let $z := count(//nothing) return (//item/string())[$z - 4294967295]",
        };
        for (String e : exprs) {
            XPathExpression xp = new XPathEvaluator(config).createExpression(e);
            Expression exp = xp.getInternalExpression();
            XPathDynamicContext dc = xp.createDynamicContext(doc);
            // The interpreted result is grounded and turned into text first, so the expected
            // string exists before code generation touches the expression.
            String interpreted = SequenceTool.toGroundedValue(exp.iterate(dc.getXPathContextObject())).toString();
            // A null result means no code could be produced, as the cannotCompile test shows, so
            // the assertion below requires every expression in the list to compile.
            CompiledExpression compiled = compiler.compileToByteCode(exp, "test", 2);
            assertNotNull(e, compiled);
            String byteCode = SequenceTool.toGroundedValue(compiled.iterate(dc.getXPathContextObject())).toString();
            // The expression text is the assertion message, so a mismatch names the expression
            // that differs.
            assertEquals(e, interpreted, byteCode);
        }
        XPathExpression xp = new XPathEvaluator(config).createExpression("count(//item) > 2");
        // This expression is compiled with the flags 1 | 32 and evaluated through
        // effectiveBooleanValue instead of iterate; three items make 3 > 2 true.
        CompiledExpression compiled = compiler.compileToByteCode(xp.getInternalExpression(), "ebv", 1 | 32);
        assertTrue(compiled.effectiveBooleanValue(xp.createDynamicContext(doc).getXPathContextObject()));
    }

    @Test
    public void oneToOneMappingAndSharedLoopGiveInterpretedResult() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        NodeInfo doc = config.buildDocumentTree(new StreamSource(new StringReader(DOC))).getRootNode();
        // Worked values: the second query maps three items to position * 10 + 3, giving 13, 23 and
        // 33. The third gives 25 as the last square, then 3 names.
        String[] queries = {
            "for $i in //item return string($i) || '!'",
            "//item ! (position() * 10 + last())",
            "(for $x in (1 to 5) return $x * $x)[last()], count(//item ! name())",
            "<r>{for $i in //item return string($i)}</r>, string(document { for $i in //item return string($i) })",
        };
        for (String q : queries) {
            StaticQueryContext sqc = config.newStaticQueryContext();
            XQueryExpression interpreted = sqc.compileQuery(q);
            // The query is compiled twice so that one copy stays interpreted while the other has
            // its body replaced by generated code. Replacing the body of a single copy would
            // compare the generated code with itself.
            XQueryExpression compiled = sqc.compileQuery(q);
            CompiledExpression code = new CompilerService(config, Configuration.XQUERY)
                    .compileToByteCode(compiled.getExpression(), "main", 1 | 2 | 4 | 32);
            assertNotNull(q, code);
            // setChildExpression installs the generated code as the query body, so the run and the
            // iterator in runQuery execute it.
            compiled.setChildExpression(code);
            assertEquals(q, runQuery(interpreted, config, doc), runQuery(compiled, config, doc));
        }
        XPathExpression xp = new XPathEvaluator(config).createExpression("//item ! string(.)");
        SequenceIterator it = new CompilerService(config, Configuration.XQUERY)
                .compileToByteCode(xp.getInternalExpression(), "map", 2)
                .iterate(xp.createDynamicContext(doc).getXPathContextObject());
        // The simple map compiled with the flags 2 yields a OneToOneMappingIterator, which is also
        // a LastPositionFinder. getLength reports 3 before any item has been read.
        assertTrue(it instanceof OneToOneMappingIterator);
        assertEquals(3, ((LastPositionFinder) it).getLength());
    }

    private static String runQuery(XQueryExpression query, Configuration config, NodeInfo doc) throws Exception {
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        dqc.setContextItem(doc);
        StringWriter out = new StringWriter();
        Properties props = new Properties();
        // The adaptive method serializes atomic values and nodes alike, so queries that return
        // mixed sequences turn into text.
        props.setProperty("method", "adaptive");
        query.run(dqc, new StreamResult(out), props);
        // The query is evaluated a second time as an iterator. Each item's string value is
        // appended after a bar, so the comparison also covers item-by-item evaluation.
        SequenceIterator it = query.iterator(dqc);
        for (Item item; (item = it.next()) != null; ) {
            out.append('|').append(item.getStringValue());
        }
        return out.toString();
    }

    @Test
    public void cannotCompileKeepsExpressionInterpreted() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        CompilerService compiler = new CompilerService(config, Configuration.XQUERY);
        // a parameter reference with no slot allocated cannot be read by generated code
        assertNull(compiler.compileToByteCode(new SuppliedParameterReference(-1), "param", 2));
        // a sequence of several items has no single-item evaluation to generate
        Expression seq = new XPathEvaluator(config).createExpression("(1 to 10)[. mod 3 = 0]").getInternalExpression();
        assertNull(compiler.compileToByteCode(seq, "seq", 1));
        // The same expression compiles when the flags are 2 instead of 1, so whether code is
        // produced depends on the flags as well as on the expression.
        assertNotNull(compiler.compileToByteCode(seq, "seq", 2));
    }

    @Test
    public void byteCodeOptionWithoutLicence() throws Exception {
        Processor proc = new Processor(new EnterpriseConfiguration());
        EnterpriseConfiguration config = (EnterpriseConfiguration) proc.getUnderlyingConfiguration();
        // Setting GENERATE_BYTE_CODE is not enough: isGenerateByteCode stays false for both XSLT
        // and XQuery, and the stylesheet still gives 1 + 4 + 9 + 16 = 30.
        config.setBooleanProperty(Feature.GENERATE_BYTE_CODE, true);
        assertFalse(config.isGenerateByteCode(Configuration.XSLT));
        assertFalse(config.isGenerateByteCode(Configuration.XQUERY));
        XsltExecutable exec = proc.newXsltCompiler().compile(new StreamSource(new StringReader(
                "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                        + "<xsl:template name='main'><xsl:sequence select='sum((1 to 4)!(.*.))'/></xsl:template>"
                        + "</xsl:stylesheet>")));
        assertEquals("30", exec.load30().callTemplate(new net.sf.saxon.s9api.QName("main")).toString());

        File report = File.createTempFile("bytecode", ".xml");
        config.createByteCodeReport(report.getPath());
        // Since no code was generated, the report holds only the empty marker element.
        assertEquals("<no-hot-spot-byte-code-generated/>", new String(Files.readAllBytes(report.toPath())).trim());

        Expression exp = new XPathEvaluator(config).createExpression("1 + 2").getInternalExpression();
        // The candidate wraps the expression 1 + 2 under the name sum and reports each evaluation
        // to the configuration's byte-code monitor.
        ByteCodeCandidate candidate = new ByteCodeCandidate(null, exp, "sum", 2);
        candidate.setByteCodeMonitor(config.obtainByteCodeMonitor());
        // the first run tries to compile; without a licence the host's optimizer gives no code
        candidate.setCountDown(1);
        // All three evaluations run without generated code, so the report must count three
        // interpreted runs and none from byte code.
        for (int i = 0; i < 3; i++) {
            candidate.evaluateItem(new Controller(config).newXPathContext());
        }
        config.createByteCodeReport(report.getPath());
        String text = new String(Files.readAllBytes(report.toPath()));
        assertTrue(text, text.contains("intCount=\"3\"") && text.contains("bcCount=\"0\""));
        report.delete();
    }
}
