package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The EE optimizer. Without a licence the configuration hands out the host's optimizer, while the quick
 * XPath parser is set on every XPath 3.x parser; the EE rewrites are tested behind the check on an
 * OptimizerEE created with the configuration's options, as obtainOptimizer() does.
 */
public class OptimizerTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    @Test
    public void unlicensedConfigurationUsesHostOptimizer() {
        assertFalse(config.obtainOptimizer() instanceof OptimizerEE);
        assertFalse(config.obtainOptimizer(config.getOptimizerOptions()) instanceof OptimizerEE);
    }

    @Test
    public void quickParserAgreesWithFullParser() throws Exception {
        String xml = "<r xmlns:y='urn:x'><a id='1'>x</a><b id='2'/><a id='3'><c/><y:a id='4'/></a></r>";
        String[] expressions = {"()", ".", "..", "*", "'s'", "1.5e0", "/", "node()", "text()", "$v", "@id",
            "@*", "a", "a/c", "a|b", "b|a", "a/@id", "$v/@id", "$s[1]", "$s[2]", "$m?k", "$s = 'q'", "$s != 'p'",
            "$n = 2", "$n != 2", "$n + 1", "descendant::c", "following-sibling::a", "ancestor::r", "count(.)",
            "name(a)", "count($s)", "string(@id)", "upper-case('x')", "true()", "[]", "map{}", "array{}",
            "$s[0]", "$s[1.5]", "'it''s'", ".5", "x:a", "x:a/@id", "name(x:a)", "self::a", "$s = 'p'", "child::a"};
        Processor ee = new Processor(config);
        Processor he = new Processor(false);
        for (String exp : expressions) {
            assertEquals(exp, evaluate(he, exp, xml, false), evaluate(ee, exp, xml, false));
            // with a default element namespace, unprefixed element names are in it
            assertEquals(exp, evaluate(he, exp, xml, true), evaluate(ee, exp, xml, true));
        }
    }

    @Test
    public void quickParserTakesOnlySimpleForms() {
        IndependentContext env = new IndependentContext(config);
        env.declareVariable("", "x");
        String[] taken = {"a/c", "$x?a", "$x[2]", "descendant::a", "count(.)", "a/c   "};
        String[] declined = {"a/b/c", "attribute::id", "preceding::a", "p:a", "nosuch(.)",
            "'a string literal of more than thirty characters'", "$x[1] + 1"};
        for (String exp : taken) {
            assertTrue(exp, new QuickXPathParser().parse(new Tokenizer(), env, exp, 0, Token.EOF) != null);
        }
        for (String exp : declined) {
            assertTrue(exp, new QuickXPathParser().parse(new Tokenizer(), env, exp, 0, Token.EOF) == null);
        }
        assertTrue(new QuickXPathParser().parse(new Tokenizer(), env, "a}", 0, Token.RCURLY) instanceof AxisExpression);
    }

    private static String evaluate(Processor processor, String exp, String xml, boolean defaultNamespace)
            throws Exception {
        XdmNode doc = processor.newDocumentBuilder().build(new StreamSource(new StringReader(xml)));
        XdmNode a = (XdmNode) processor.newXPathCompiler().evaluateSingle("/r/a[1]", doc);
        XPathCompiler compiler = processor.newXPathCompiler();
        compiler.declareNamespace("x", "urn:x");
        if (defaultNamespace) {
            compiler.declareNamespace("", "urn:x");
        }
        for (String name : new String[]{"v", "s", "m", "n"}) {
            compiler.declareVariable(new QName(name));
        }
        XPathSelector selector = compiler.compile(exp).load();
        selector.setContextItem(a);
        selector.setVariable(new QName("v"), a);
        selector.setVariable(new QName("s"), new XdmValue(Arrays.asList(
                new XdmAtomicValue("p"), new XdmAtomicValue("q"))));
        selector.setVariable(new QName("m"), new XdmMap(Collections.singletonMap(
                new XdmAtomicValue("k"), new XdmAtomicValue(7))));
        selector.setVariable(new QName("n"), new XdmAtomicValue(3));
        StringBuilder sb = new StringBuilder();
        for (XdmItem item : selector.evaluate()) {
            sb.append(item.isAtomicValue() ? item.getStringValue() : item.toString()).append('|');
        }
        return sb.toString();
    }

    private OptimizerEE optimizer() {
        OptimizerEE optimizer = new OptimizerEE(config);
        optimizer.setOptimizerOptions(config.getOptimizerOptions());
        return optimizer;
    }

    @Test
    public void choiceOnConstantsBecomesSwitch() throws XPathException {
        XPathEvaluator evaluator = new XPathEvaluator(config);
        IndependentContext env = (IndependentContext) evaluator.getStaticContext();
        XPathVariable x = env.declareVariable("", "x");
        x.setRequiredType(SequenceType.SINGLE_INTEGER);
        XPathVariable s = env.declareVariable("", "s");
        s.setRequiredType(SequenceType.SINGLE_STRING);
        Optimizer optimizer = optimizer();
        String[] choices = {
            "if ($x eq 1) then 'one' else if ($x = (1, 2, 3)) then 'few' else if ($x eq 10) then 'ten' else 'many'",
            "if ($x = 1 or $x = 5) then 'odd' else if ($x eq 2) then 'two' else ()",
            "if ($s eq 'A') then 1 else if ($s = ('b', 'a')) then 2 else 3"};
        Object[] inputs = {0L, 1L, 2L, 3L, 5L, 10L, 11L, "A", "a", "b", "B"};
        for (String choice : choices) {
            XPathExpression xe = evaluator.createExpression(choice);
            Choose choose = (Choose) xe.getInternalExpression();
            Expression switchExp = optimizer.trySwitch(choose, ExpressionVisitor.make(env));
            assertTrue(choice, switchExp instanceof SwitchExpression);
            for (Object input : inputs) {
                XPathDynamicContext dc = xe.createDynamicContext();
                dc.setVariable(x, Int64Value.makeIntegerValue(input instanceof Long ? (Long) input : -1));
                dc.setVariable(s, StringValue.makeStringValue(input instanceof String ? (String) input : ""));
                XPathContext context = dc.getXPathContextObject();
                assertEquals(choice + " for " + input,
                        SequenceTool.toGroundedValue(choose.iterate(context)).toString(),
                        SequenceTool.toGroundedValue(switchExp.iterate(context)).toString());
            }
        }
        XPathExpression mixed = evaluator.createExpression("if ($x eq 1) then 'one' else if ($x lt 5) then 'few' else 'many'");
        assertSame(mixed.getInternalExpression(),
                optimizer.trySwitch((Choose) mixed.getInternalExpression(), ExpressionVisitor.make(env)));
    }

    @Test
    public void filterOnVariableIsIndexed() throws XPathException {
        XPathEvaluator evaluator = new XPathEvaluator(config);
        IndependentContext env = (IndependentContext) evaluator.getStaticContext();
        XPathVariable v = env.declareVariable("", "v");
        XPathVariable k = env.declareVariable("", "k");
        XPathExpression xe = evaluator.createExpression("$v[. = $k]");
        Operand holder = findFilter(null, xe.getInternalExpression());
        FilterExpression filter = (FilterExpression) holder.getChildExpression();
        Optimizer optimizer = optimizer();
        int operand = optimizer.isIndexableFilter(filter.getFilter());
        assertTrue(operand != 0);
        Expression indexed = optimizer.tryIndexedFilter(filter, ExpressionVisitor.make(env), operand > 0, false);
        assertTrue(indexed.getClass().getName(), indexed instanceof IndexedFilterExpression);

        Sequence<?> values = new SequenceExtent(Arrays.asList(Int64Value.makeIntegerValue(1),
                new DoubleValue(2.0), Int64Value.makeIntegerValue(3), Int64Value.makeIntegerValue(2),
                new UntypedAtomicValue("2")));
        Sequence<?>[] keys = {Int64Value.makeIntegerValue(2),
                new SequenceExtent(Arrays.asList(Int64Value.makeIntegerValue(3), new DoubleValue(1.0))),
                Int64Value.makeIntegerValue(5), EmptySequence.getInstance(),
                new SequenceExtent(Arrays.asList(Int64Value.makeIntegerValue(2), new DoubleValue(2.0)))};
        String[] expected = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            expected[i] = evaluate(xe, v, values, k, keys[i]);
        }
        holder.setChildExpression(indexed);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i].toString(), expected[i], evaluate(xe, v, values, k, keys[i]));
        }
    }

    private static String evaluate(XPathExpression xe, XPathVariable v, Sequence<?> values, XPathVariable k,
                                   Sequence<?> key) throws XPathException {
        XPathDynamicContext dc = xe.createDynamicContext();
        dc.setVariable(v, values);
        dc.setVariable(k, key);
        return xe.evaluate(dc).toString();
    }

    /** Find the operand that holds the filter expression. */
    private static Operand findFilter(Operand holder, Expression exp) {
        if (exp instanceof FilterExpression) {
            return holder;
        }
        for (Operand o : exp.operands()) {
            Operand f = findFilter(o, o.getChildExpression());
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
