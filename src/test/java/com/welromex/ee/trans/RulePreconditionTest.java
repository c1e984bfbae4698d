package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.optim.OptimizerEE;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Rule preconditions of the EE mode. Without a licence the stylesheet compiles into the host's mode;
 * its rules are copied into a ModeEE built directly, which gets its preconditions from an OptimizerEE
 * built with the configuration's options, as the licensed compilation does. The operand of
 * contains-token counts its evaluations.
 */
public class RulePreconditionTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private int calls;

    @Test
    public void preconditionSharesTheOperandAndSkipsPatterns() throws Exception {
        Processor processor = new Processor(config);
        processor.registerExtensionFunction(new Counter());
        PreparedStylesheet stylesheet = processor.newXsltCompiler().compile(new StreamSource(new StringReader(
                "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:t='urn:t'>"
                        + "<xsl:template match=\"a[contains-token(t:count(@class), 'x')]\"/>"
                        + "<xsl:template match=\"a[contains-token(t:count(@class), ' y ')]\" priority='2'/>"
                        + "<xsl:template match=\"a[contains-token(t:count(@class), 'z')]\" priority='3'/>"
                        + "</xsl:stylesheet>"))).getUnderlyingCompiledStylesheet();
        SimpleMode plain = stylesheet.getRuleManager().getUnnamedMode();
        ModeEE mode = new ModeEE(plain.getModeName(), config.getDefaultXsltCompilerInfo());
        SimpleMode.copyRules(plain, mode);
        mode.computeRankings(1);
        OptimizerEE optimizer = new OptimizerEE(config);
        optimizer.setOptimizerOptions(config.getOptimizerOptions());
        mode.makeRulePreconditions(optimizer);

        XdmValue items = processor.newXPathCompiler().evaluate("//a", processor.newDocumentBuilder().build(
                new StreamSource(new StringReader("<r><a class='p q'/><a class='q x'/><a class='y x'/><a/></r>"))));
        XPathContext context = stylesheet.newController().newXPathContext();
        // calls of the operand with the host mode, then with the EE mode, for each item
        int[][] expected = {{3, 1}, {3, 2}, {2, 2}, {3, 1}};
        for (int i = 0; i < items.size(); i++) {
            Item<?> a = ((XdmNode) items.itemAt(i)).getUnderlyingNode();
            calls = 0;
            Rule plainRule = plain.getRule(a, context);
            assertEquals("item " + i, expected[i][0], calls);
            calls = 0;
            Rule rule = mode.getRule(a, context);
            assertEquals("item " + i, expected[i][1], calls);
            assertEquals("item " + i, plainRule == null ? null : plainRule.getPriority(),
                    rule == null ? null : rule.getPriority());
        }

        optimizer.setOptimizerOptions(new OptimizerOptions(0));
        mode.makeRulePreconditions(optimizer);
        calls = 0;
        mode.getRule(((XdmNode) items.itemAt(0)).getUnderlyingNode(), context);
        assertEquals(3, calls);
    }

    /**
     * t:count($s as xs:string?) returns $s and counts its calls
     */
    private class Counter extends ExtensionFunctionDefinition {
        @Override
        public StructuredQName getFunctionQName() {
            return new StructuredQName("t", "urn:t", "count");
        }

        @Override
        public SequenceType[] getArgumentTypes() {
            return new SequenceType[]{SequenceType.OPTIONAL_STRING};
        }

        @Override
        public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
            return SequenceType.SINGLE_STRING;
        }

        @Override
        public ExtensionFunctionCall makeCallExpression() {
            return new ExtensionFunctionCall() {
                @Override
                public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
                    calls++;
                    Item<?> s = arguments[0].head();
                    return new StringValue(s == null ? "" : s.getStringValueCS());
                }
            };
        }
    }
}
