package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.EnterpriseTransformerFactory;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.trans.ThreadManagerEE;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.NamedTemplate;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Multithreading: xsl:for-each with saxon:threads, and the thread manager of asynchronous
 * xsl:result-document.
 */
public class MultithreadingTest {

    private static final String XSL = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:saxon='http://saxon.sf.net/' exclude-result-prefixes='saxon'><xsl:template name='main'>"
            + "<xsl:for-each select='(1 to 40)' saxon:threads='4'><v><xsl:value-of select='position(), . * 2, last()'/></v></xsl:for-each>"
            + "</xsl:template></xsl:stylesheet>";

    @Test
    public void multithreadedForEachGivesSequentialResult() throws Exception {
        Processor proc = new Processor(new EnterpriseConfiguration());
        XsltExecutable exec = proc.newXsltCompiler().compile(new StreamSource(new StringReader(XSL)));
        String sequential = exec.load30().callTemplate(new QName("main")).toString();
        assertTrue(sequential, sequential.contains("<v>40 80 40</v>"));

        PreparedStylesheet pss = exec.getUnderlyingCompiledStylesheet();
        NamedTemplate template = pss.getNamedTemplate(new StructuredQName("", "", "main"));
        ForEach forEach = (ForEach) find(template.getBody());
        assertFalse(forEach instanceof MultithreadedForEach);
        MultithreadedForEach parallel = new MultithreadedForEach(
                forEach.getSelect(), forEach.getAction(), false, forEach.getThreads());
        parallel.setInstruction(true);

        Controller controller = pss.newController();
        XPathContextMajor context = controller.newXPathContext();
        context.openStackFrame(template.getStackFrameMap());
        SequenceOutputter out = new SequenceOutputter(controller.makePipelineConfiguration());
        context.setReceiver(out);
        parallel.process(context);
        assertEquals(sequential, XdmValue.wrap(out.getSequence()).toString());
        assertEquals(sequential, XdmValue.wrap(SequenceExtent.makeSequenceExtent(parallel.iterate(context))).toString());
    }

    @Test
    public void resultDocumentsWrittenWithoutLicence() throws Exception {
        File dir = Files.createTempDirectory("rd").toFile();
        String xsl = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:saxon='http://saxon.sf.net/' exclude-result-prefixes='saxon'><xsl:template match='/'>"
                + "<xsl:for-each select='1 to 5'><xsl:result-document href='r{.}.xml' saxon:asynchronous='yes'>"
                + "<n><xsl:value-of select='. * 10'/></n></xsl:result-document></xsl:for-each><done/></xsl:template>"
                + "</xsl:stylesheet>";
        EnterpriseTransformerFactory factory = new EnterpriseTransformerFactory();
        factory.getConfiguration().setBooleanProperty(Feature.ALLOW_MULTITHREADING, true);
        File main = new File(dir, "main.xml");
        factory.newTransformer(new StreamSource(new StringReader(xsl)))
                .transform(new StreamSource(new StringReader("<a/>")), new StreamResult(main));
        for (int i = 1; i <= 5; i++) {
            String text = new String(Files.readAllBytes(new File(dir, "r" + i + ".xml").toPath()));
            assertTrue(text, text.endsWith("<n>" + (i * 10) + "</n>"));
        }
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    @Test
    public void threadManagerWaitsForResultDocumentTasks() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        config.setBooleanProperty(Feature.ALLOW_MULTITHREADING, true);
        ThreadManagerEE manager = (ThreadManagerEE) config.makeThreadManager();
        java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
        for (int i = 0; i < 5; i++) {
            manager.getCompletionService().submit(() -> {
                Thread.sleep(20);
                done.incrementAndGet();
                return new Outcome<>(Boolean.TRUE);
            });
        }
        manager.waitForChildThreads();
        assertEquals(5, done.get());

        ThreadManagerEE failing = (ThreadManagerEE) config.makeThreadManager();
        failing.getCompletionService().submit(() -> new Outcome<>(Boolean.TRUE));
        failing.getCompletionService().submit(() -> new Outcome<>(new XPathException("cannot write", "SXXX0001")));
        try {
            failing.waitForChildThreads();
            fail("failure of a child thread was not reported");
        } catch (XPathException e) {
            assertEquals("cannot write", e.getMessage());
        }
    }

    private static Expression find(Expression exp) {
        if (exp instanceof ForEach) {
            return exp;
        }
        for (net.sf.saxon.expr.Operand o : exp.operands()) {
            Expression f = find(o.getChildExpression());
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
