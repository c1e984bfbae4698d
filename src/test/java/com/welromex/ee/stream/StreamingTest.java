package com.welromex.ee.stream;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.StreamingTransformerFactory;
import com.welromex.ee.optim.OptimizerEE;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.StylesheetPackageEE;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.instruct.NamedTemplate;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.SourceDocument;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.Xslt30Transformer;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.AnyItemType;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Streaming: the factory a user starts from, and the streaming machinery behind the licence check.
 */
public class StreamingTest {

    private static final String DOC = "<doc><item p='1'>a</item><item p='2'>b</item><item p='4'>c</item></doc>";

    private static final String XSL_HEAD = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

    /**
     * Runs the body of the named template "main" both on a tree and streamed, and returns both results
     */
    private static String[] runBothWays(String body) throws Exception {
        Processor proc = new Processor(new EnterpriseConfiguration());
        XsltExecutable exec = proc.newXsltCompiler().compile(new StreamSource(new StringReader(
                XSL_HEAD + "<xsl:template name='main'>" + body + "</xsl:template></xsl:stylesheet>")));
        Xslt30Transformer tree = exec.load30();
        tree.setGlobalContextItem(proc.newDocumentBuilder().build(new StreamSource(new StringReader(DOC))));
        String unstreamed = tree.callTemplate(new QName("main")).toString();

        return new String[]{unstreamed, streamMain(exec.getUnderlyingCompiledStylesheet())};
    }

    /**
     * Runs the body of the named template "main" streamed: inverted and driven by the parse events
     * of DOC, as StreamInstr does
     */
    private static String streamMain(PreparedStylesheet pss) throws Exception {
        NamedTemplate template = pss.getNamedTemplate(new StructuredQName("", "", "main"));
        return streamBody(template.getBody(), template.getStackFrameMap(), pss.newController());
    }

    /**
     * Runs an expression streamed over DOC: inverted and driven by the parse events, as StreamInstr does
     */
    private static String streamBody(Expression exp, SlotManager frame, Controller controller) throws Exception {
        List<String> reasons = new ArrayList<>();
        PostureAndSweep ps = Streamability.getStreamability(exp,
                new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING), reasons);
        assertEquals(reasons.toString(), Posture.GROUNDED, ps.getPosture());
        Inversion inversion = Inversion.invertExpression(exp, false);

        XPathContextMajor context = controller.newXPathContext();
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        SequenceOutputter out = new SequenceOutputter(pipe);
        context.setReceiver(out);
        WatchManager watchManager = new WatchManager(pipe);
        watchManager.setXPathContext(context);
        AccumulatorRegistry registry = exp.getRetainedStaticContext().getPackageData().getAccumulatorRegistry();
        if (registry instanceof AccumulatorRegistryEE) {
            // the watches StreamInstr registers for the accumulators a streamed document uses
            Set<Accumulator> used = new HashSet<>();
            registry.getAllAccumulators().forEach(used::add);
            watchManager.setAccumulatorWatchMap(AccumulatorRegistryEE.registerSelectedAccumulators(watchManager, used));
        }
        StartTagBuffer startTagBuffer = new StartTagBuffer(watchManager);
        watchManager.setStartTagBuffer(startTagBuffer);
        startTagBuffer.setUnderlyingReceiver(watchManager);
        XPathContextMajor streamContext = context.newContext();
        streamContext.openStackFrame(frame);
        watchManager.addWatch(new StreamWatch(inversion, watchManager, streamContext), true);
        Sender.send(new StreamSource(new StringReader(DOC)), new ContentDetector(startTagBuffer), new ParseOptions());
        return XdmValue.wrap(out.getSequence()).toString();
    }

    @Test
    public void streamingFactoryWithoutLicence() throws Exception {
        try {
            new StreamingTransformerFactory(new EnterpriseConfiguration());
            fail("streaming factory accepted an unlicensed configuration");
        } catch (LicenseException e) {
            // expected: XSLT streaming needs feature 2
        }
        String xsl = XSL_HEAD + "<xsl:mode streamable='yes'/><xsl:template match='/'>"
                + "<r><xsl:value-of select='sum(doc/item/@p)'/></r></xsl:template></xsl:stylesheet>";
        Transformer t = new StreamingTransformerFactory().newTransformer(new StreamSource(new StringReader(xsl)));
        StringWriter w = new StringWriter();
        t.transform(new StreamSource(new StringReader(DOC)), new StreamResult(w));
        assertTrue(w.toString(), w.toString().endsWith("<r>7</r>"));
        assertEquals(0, new EnterpriseConfiguration().getStreamability());
    }

    @Test
    public void streamedRunGivesUnstreamedResult() throws Exception {
        String[] cases = {
            "<r><xsl:value-of select='sum(doc/item/@p)'/></r>",
            "<xsl:iterate select='doc/item'><xsl:param name='t' select='0'/>"
                    + "<xsl:on-completion><t><xsl:value-of select='$t'/></t></xsl:on-completion>"
                    + "<i><xsl:value-of select='$t + @p'/></i>"
                    + "<xsl:next-iteration><xsl:with-param name='t' select='$t + @p'/></xsl:next-iteration></xsl:iterate>",
            "<xsl:fork><xsl:sequence select='count(doc/item)'/>"
                    + "<xsl:sequence select='string-join(doc/item, \"-\")'/></xsl:fork>",
            "<xsl:for-each-group select='doc/item' group-adjacent='@p mod 2'>"
                    + "<g><xsl:value-of select='current-group()'/></g></xsl:for-each-group>",
            "<xsl:for-each select='doc/item[@p > 1]'><x n='{@p}'><xsl:copy-of select='.'/></x></xsl:for-each>",
            "<r><xsl:value-of select='count(doc/none)'/><xsl:on-empty><e/></xsl:on-empty></r>",
            "<r><xsl:on-non-empty><h/></xsl:on-non-empty><xsl:value-of select='count(doc/item)'/><a/><b/></r>",
            "<r><xsl:value-of select='subsequence(doc/item, 2, 1 div 0e0)'/></r>",
            "<r><xsl:value-of select='xml-to-json(doc/none)'/></r>",
            "<xsl:for-each-group select='doc/item' group-adjacent='@p mod 2'><g><xsl:copy-of select='.'/></g></xsl:for-each-group>",
            "<xsl:fork><xsl:for-each-group select='doc/item/text()' group-by=\". = 'b'\"><g><xsl:value-of select='current-group()'/></g></xsl:for-each-group></xsl:fork>",
        };
        for (String c : cases) {
            String[] r = runBothWays(c);
            assertEquals(c, r[0], r[1]);
        }
    }

    @Test
    public void streamedAccumulatorErrorRaisedOnlyWhereReadValueDependsOnIt() throws Exception {
        PreparedStylesheet pss = new Processor(new EnterpriseConfiguration()).newXsltCompiler().compile(new StreamSource(new StringReader(XSL_HEAD
                + "<xsl:accumulator name='a' initial-value='0'><xsl:accumulator-rule match='item' select='$value + 1 idiv (@p - 2)'/></xsl:accumulator>"
                + "<xsl:template name='main'><xsl:for-each select='doc'><r><xsl:value-of select='sum(item/@p)'/>|<xsl:value-of select='accumulator-before(\"a\")'/></r>"
                + "</xsl:for-each></xsl:template></xsl:stylesheet>"))).getUnderlyingCompiledStylesheet();
        // the registry the licensed configuration makes, with the accumulator streamable as the licensed compilation declares it
        AccumulatorRegistryEE registry = new AccumulatorRegistryEE();
        for (Accumulator a : pss.getTopLevelPackage().getAccumulatorRegistry().getAllAccumulators()) {
            a.setDeclaredStreamable(true);
            registry.addAccumulator(a);
        }
        pss.getTopLevelPackage().setAccumulatorRegistry(registry);
        // the rule fails on the second item; the value before doc, read after its children, does not depend on it
        assertEquals("<r>7|0</r>", streamMain(pss));
    }

    @Test
    public void projectionKeepsWholeReturnedElements() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        String doc = DOC.replace(">a<", "><!--c-->a<");
        XPathExpression path = new XPathEvaluator(config).createExpression("/doc/item");
        // the projector that the licensed configuration's makeDocumentProjector makes
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader(doc)), new Projector(
                new PathMap(path.getInternalExpression()).getContextDocumentRoot(), builder), new ParseOptions());
        assertEquals(doc.replace('\'', '"'), XdmValue.wrap(builder.getCurrentRoot()).toString().replaceAll("\n *", ""));
    }

    /**
     * Compiles the template rules and copies them, as the host copies the rules of a mode that a
     * using package overrides, into a streamable mode made as the licensed configuration makes it,
     * in a package made as the licensed configuration makes it; the rules are then inverted, as
     * the compilation of the package does with each mode
     */
    private static ModeEE streamableMode(XsltCompiler compiler, XsltExecutable exec) throws XPathException {
        PreparedStylesheet pss = exec.getUnderlyingCompiledStylesheet();
        SimpleMode compiled = pss.getRuleManager().getUnnamedMode();
        StylesheetPackageEE pack = new StylesheetPackageEE((EnterpriseConfiguration) pss.getConfiguration());
        ModeEE mode = new ModeEE(compiled.getModeName(), compiler.getUnderlyingCompilerInfo());
        SimpleMode.copyRules(compiled, mode);
        mode.processRules(r -> ((TemplateRule) r.getAction()).getBody().getRetainedStaticContext().setPackageData(pack));
        mode.setStreamable(true);
        mode.makeDeclaringComponent(Visibility.PRIVATE, pack);
        mode.invertStreamableTemplates();
        return mode;
    }

    @Test
    public void streamableModeRunsRulesReadingChildrenStreamed() throws Exception {
        Processor proc = new Processor(new EnterpriseConfiguration());
        XsltCompiler compiler = proc.newXsltCompiler();
        XsltExecutable exec = compiler.compile(new StreamSource(new StringReader(XSL_HEAD
                + "<xsl:template match='item'><x n='{@p}'><xsl:value-of select='.'/></x></xsl:template>"
                + "</xsl:stylesheet>")));
        String unstreamed = exec.load30().applyTemplates(new StreamSource(new StringReader(DOC))).toString();
        ModeEE mode = streamableMode(compiler, exec);

        // driven as makeStreamingTransformer drives a streamable mode
        Controller controller = exec.getUnderlyingCompiledStylesheet().newController();
        XPathContextMajor context = controller.newXPathContext();
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        SequenceOutputter out = new SequenceOutputter(pipe);
        context.setReceiver(out);
        WatchManager watchManager = new WatchManager(pipe);
        watchManager.setXPathContext(context);
        StartTagBuffer startTagBuffer = new StartTagBuffer(watchManager);
        watchManager.setStartTagBuffer(startTagBuffer);
        ApplyTemplatesAction docWatch = new ApplyTemplatesAction(null, new DecomposingFeed(out), context);
        docWatch.setMode(mode.getDeclaringComponent());
        docWatch.setWatchManager(watchManager);
        watchManager.addWatch(new Trigger(new NodeTestPattern(NodeKindTest.DOCUMENT), docWatch, context), true);
        startTagBuffer.setUnderlyingReceiver(watchManager);
        Sender.send(new StreamSource(new StringReader(DOC)), new ContentDetector(startTagBuffer), new ParseOptions());
        assertEquals(unstreamed, XdmValue.wrap(out.getSequence()).toString());
    }

    @Test
    public void nonStreamableRuleInStreamableModeRefused() throws Exception {
        XsltCompiler compiler = new Processor(new EnterpriseConfiguration()).newXsltCompiler();
        XsltExecutable exec = compiler.compile(new StreamSource(new StringReader(XSL_HEAD
                + "<xsl:template match='item'><x><xsl:value-of select='count(*) div count(*)'/></x></xsl:template>"
                + "</xsl:stylesheet>")));
        try {
            streamableMode(compiler, exec);
            fail("non-streamable template rule accepted in a streamable mode");
        } catch (XPathException e) {
            assertEquals("XTSE3430", e.getErrorCodeLocalPart());
            assertTrue(e.getMessage(), e.getMessage().startsWith("Template rule is not streamable"));
        }
    }

    private static File docFile() throws Exception {
        File in = File.createTempFile("stream", ".xml");
        in.deleteOnExit();
        Files.write(in.toPath(), DOC.getBytes(StandardCharsets.UTF_8));
        return in;
    }

    @Test
    public void saxonStreamReturnsSelectedItems() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        XPathExpression path = new XPathEvaluator(config).createExpression(
                "doc('" + docFile().toURI() + "')/doc/item[@p > 1]");
        // the argument of saxon:stream() as StreamFn hands it to the optimizer of the licensed configuration
        Expression streamed = new OptimizerEE(config).optimizeSaxonStreamFunction(new ExpressionVisitor(config),
                config.makeContextItemStaticInfo(AnyItemType.getInstance(), true), path.getInternalExpression());
        // without a licence the configuration makes the unstreamed instruction; its body is the one
        // the licensed configuration streams
        SourceDocument instr = (SourceDocument) streamed;
        assertNull(new StreamInstr(instr.getHref(), instr.getBody(), new ParseOptions())
                .checkStreamability(new ArrayList<>(), 1, false));
        String unstreamed = XdmValue.wrap(SequenceTool.toGroundedValue(
                streamed.iterate(path.createDynamicContext().getXPathContextObject()))).toString();
        assertEquals("<item p=\"2\">b</item><item p=\"4\">c</item>", unstreamed.replace("\n", ""));
        assertEquals(unstreamed, streamBody(instr.getBody(), new SlotManager(), new Controller(config)));
    }

    @Test
    public void sourceDocumentInLicensedPackageStreams() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        XsltExecutable exec = new Processor(config).newXsltCompiler().compile(new StreamSource(new StringReader(XSL_HEAD
                + "<xsl:template name='main'><xsl:source-document href='" + docFile().toURI() + "' streamable='yes'>"
                + "<r><xsl:value-of select='sum(doc/item/@p)'/></r></xsl:source-document></xsl:template></xsl:stylesheet>")));
        PreparedStylesheet pss = exec.getUnderlyingCompiledStylesheet();
        SourceDocument compiled = (SourceDocument) pss.getNamedTemplate(new StructuredQName("", "", "main")).getBody();
        // made as the licensed configuration's makeStreamInstruction makes it, in a package made as it makes one
        StreamInstr instr = new StreamInstr(compiled.getHref(), compiled.getBody(), new ParseOptions());
        RetainedStaticContext rsc = new RetainedStaticContext(config);
        rsc.setPackageData(new StylesheetPackageEE(config));
        instr.setRetainedStaticContext(rsc);
        XPathContextMajor context = pss.newController().newXPathContext();
        context.setReceiver(new SequenceOutputter(context.getController().makePipelineConfiguration()));
        try {
            instr.push(context);
            fail("the package fell back to unstreamed processing");
        } catch (XPathException e) {
            // the streamed path asks the configuration whether it may stream: without a licence it may not
            assertEquals("XTSE3430", e.getErrorCodeLocalPart());
            assertTrue(e.getMessage(), e.getMessage().contains("Streaming is disabled for this Saxon Configuration"));
        }
    }

    @Test
    public void nonStreamableBodyRefused() throws Exception {
        Processor proc = new Processor(new EnterpriseConfiguration());
        XsltExecutable exec = proc.newXsltCompiler().compile(new StreamSource(new StringReader(XSL_HEAD
                + "<xsl:template name='main'><r><xsl:value-of select='sum(doc/item/@p) div count(doc/item)'/></r>"
                + "</xsl:template></xsl:stylesheet>")));
        Expression body = exec.getUnderlyingCompiledStylesheet()
                .getNamedTemplate(new StructuredQName("", "", "main")).getBody();
        List<String> reasons = new ArrayList<>();
        PostureAndSweep ps = Streamability.getStreamability(body,
                new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING), reasons);
        assertEquals(Sweep.FREE_RANGING, ps.getSweep());
        assertTrue(reasons.toString(), reasons.get(0).contains("more than one of its operands is consuming"));
        StreamInstr instr = new StreamInstr(new StringLiteral("in.xml"), body, new ParseOptions());
        instr.setRetainedStaticContext(body.getRetainedStaticContext());
        try {
            instr.checkStreamability(new ArrayList<>(), 1, false);
            fail("non-streamable body accepted");
        } catch (XPathException e) {
            assertEquals("XTSE3430", e.getErrorCodeLocalPart());
            assertTrue(e.getMessage(), e.getMessage().contains("more than one of its operands is consuming"));
        }
        try {
            instr.checkStreamability(new ArrayList<>(), proc.getUnderlyingConfiguration().getStreamability(), false);
            fail("streaming was not disabled without a licence");
        } catch (XPathException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Streaming is disabled"));
        }
    }

    @Test
    public void streamableFunctionCategoryRules() throws Exception {
        String[][] cases = {
            {"absorbing", "sum($n//@p)", null},
            {"absorbing", "$n//item", "declared streamability=\"absorbing\" must be grounded, but it is crawling"},
            {"inspection", "name($n)", null},
            {"inspection", "string($n)", "declared streamability=\"inspection\" must be motionless, but it is consuming"},
            {"deep-descent", "$n//item[@p > 1]", null},
            {"filter", "$n/*", "declared streamability=\"filter\" must be motionless, but it is consuming"},
        };
        for (String[] c : cases) {
            Processor proc = new Processor(new EnterpriseConfiguration());
            XsltExecutable exec = proc.newXsltCompiler().compile(new StreamSource(new StringReader(
                    XSL_HEAD.replace("version='3.0'", "version='3.0' xmlns:f='f'")
                    + "<xsl:function name='f:f' streamability='" + c[0] + "'><xsl:param name='n' as='node()'/>"
                    + "<xsl:sequence select='" + c[1] + "'/></xsl:function>"
                    + "<xsl:template name='main'><xsl:sequence select='f:f(doc) ! string()'/></xsl:template></xsl:stylesheet>")));
            // without a licence the function is compiled as an ordinary one; it is rebuilt here as
            // the licensed compilation makes it, with its first parameter streamed, and assessed by
            // the optimizer of the licensed configuration
            UserFunction compiled = ((UserFunctionCall) exec.getUnderlyingCompiledStylesheet().getTopLevelPackage()
                    .getFunctionLibrary().bind(new SymbolicName.F(new StructuredQName("", "f", "f"), 1),
                            new Expression[]{new ContextItemExpression()},
                            new IndependentContext(proc.getUnderlyingConfiguration()), new ArrayList<>())).getFunction();
            StreamableUserFunction function = new StreamableUserFunction();
            function.setFunctionName(compiled.getFunctionName());
            function.setParameterDefinitions(compiled.getParameterDefinitions());
            function.setBody(compiled.getBody());
            function.setDeclaredStreamability(FunctionStreamability.valueOf(c[0].toUpperCase().replace('-', '_')));
            compiled.getParameterDefinitions()[0].setFunctionStreamability(function.getDeclaredStreamability());
            try {
                new OptimizerEE((EnterpriseConfiguration) proc.getUnderlyingConfiguration())
                        .assessFunctionStreamability(null, function);
                assertNull(c[1], c[2]);
                assertNotNull(function.getInversion());
                if (!c[0].equals("inspection")) {
                    // the call of main, with a streamed argument, runs through the function's inversion
                    PreparedStylesheet pss = exec.getUnderlyingCompiledStylesheet();
                    Xslt30Transformer tree = exec.load30();
                    tree.setGlobalContextItem(proc.newDocumentBuilder().build(new StreamSource(new StringReader(DOC))));
                    String unstreamed = tree.callTemplate(new QName("main")).toString();
                    function.setStackFrameMap(compiled.getStackFrameMap());
                    function.makeDeclaringComponent(Visibility.PRIVATE, pss.getTopLevelPackage());
                    ExpressionTool.processExpressionTree(pss.getNamedTemplate(new StructuredQName("", "", "main")).getBody(),
                            null, (call, r) -> {
                                if (call instanceof UserFunctionCall) {
                                    ((UserFunctionCall) call).setFunction(function);
                                    ((UserFunctionCall) call).setBindingSlot(-1);
                                }
                                return false;
                            });
                    assertEquals(unstreamed, streamMain(pss));
                }
            } catch (XPathException e) {
                assertNotNull(e.getMessage(), c[2]);
                assertEquals("XTSE3430", e.getErrorCodeLocalPart());
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
    }
}
