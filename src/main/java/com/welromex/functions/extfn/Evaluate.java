package com.welromex.functions.extfn;

import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;

/**
 * Implements saxon:evaluate($xpath as xs:string, $p1 ... $p9 as item()*) as item()*: the string
 * is compiled as an XPath 3.1 expression, with the namespaces, default element namespace, default
 * collation and base URI of the caller's static context, and evaluated with the caller's context
 * item. Within it, the variables $p1 to $p9 are bound to the second and later arguments (those not
 * supplied are empty). Also holds the compiled form, {@link PreparedExpression}, shared with
 * saxon:expression(), saxon:eval() and saxon:evaluate-node().
 */
public class Evaluate extends SystemFunction {

    /**
     * The number of parameter variables ($p1 to $p9) declared for every dynamic expression
     */
    private static final int MAX_PARAMS = 9;

    /**
     * A compiled dynamic XPath expression, as returned (wrapped in an external object) by
     * saxon:expression() and evaluated by saxon:eval().
     */
    public static class PreparedExpression {

        private final XPathExpression expression;
        private final XPathVariable[] variables;

        private PreparedExpression(XPathExpression expression, XPathVariable[] variables) {
            this.expression = expression;
            this.variables = variables;
        }

        /**
         * Evaluate the expression
         *
         * @param context     the caller's dynamic context, whose controller is used
         * @param contextItem the context item for the expression, or null if absent
         * @param params      the values for $p1, $p2, ...; missing ones are empty
         * @return the result of the expression
         * @throws XPathException if evaluation fails
         */
        public Sequence<?> evaluate(XPathContext context, Item<?> contextItem, Sequence<?>[] params)
                throws XPathException {
            Controller controller = context.getController();
            XPathDynamicContext dc = controller == null
                    ? expression.createDynamicContext()
                    : expression.createDynamicContext(controller, null);
            if (contextItem != null) {
                dc.setContextItem(contextItem);
            }
            for (int i = 0; i < variables.length; i++) {
                dc.setVariable(variables[i], i < params.length ? params[i] : EmptySequence.getInstance());
            }
            return SequenceTool.toLazySequence(expression.iterate(dc));
        }
    }

    /**
     * Make a static context for a dynamic expression taking its namespaces and other static
     * properties from the static context of a function call
     *
     * @param config the configuration
     * @param rsc    the retained static context of the calling function
     * @return the static context
     */
    static IndependentContext makeStaticContext(Configuration config, RetainedStaticContext rsc) {
        IndependentContext env = new IndependentContext(config);
        env.setXPathLanguageLevel(31);
        env.setNamespaceResolver(rsc);
        env.setDefaultElementNamespace(rsc.getDefaultElementNamespace());
        env.setDefaultCollationName(rsc.getDefaultCollationName());
        env.setBaseURI(rsc.getStaticBaseUriString());
        return env;
    }

    /**
     * Make a static context for a dynamic expression taking its namespaces and base URI from a
     * node: to the predeclared prefixes (xml, xs, xsi, fn, saxon) are added the in-scope
     * namespaces of the node if it is an element, or of its parent otherwise, whose default
     * namespace becomes the default element namespace
     *
     * @param config the configuration
     * @param node   the node
     * @return the static context
     */
    static IndependentContext makeStaticContext(Configuration config, NodeInfo node) {
        IndependentContext env = new IndependentContext(config);
        env.setXPathLanguageLevel(31);
        NodeInfo element = node.getNodeKind() == Type.ELEMENT ? node : node.getParent();
        if (element != null && element.getNodeKind() == Type.ELEMENT) {
            NamespaceResolver resolver = new InscopeNamespaceResolver(element);
            for (Iterator<String> prefixes = resolver.iteratePrefixes(); prefixes.hasNext(); ) {
                String prefix = prefixes.next();
                String uri = resolver.getURIForPrefix(prefix, true);
                if (prefix.isEmpty()) {
                    env.setDefaultElementNamespace(uri);
                } else {
                    env.declareNamespace(prefix, uri);
                }
            }
        }
        env.setBaseURI(node.getBaseURI());
        return env;
    }

    /**
     * Compile a dynamic expression, with the variables $p1 to $p9 declared
     *
     * @param config the configuration
     * @param env    the static context
     * @param xpath  the expression text
     * @return the compiled expression
     * @throws XPathException if the expression has static errors
     */
    static PreparedExpression prepare(Configuration config, IndependentContext env, String xpath)
            throws XPathException {
        XPathVariable[] variables = new XPathVariable[MAX_PARAMS];
        for (int i = 0; i < MAX_PARAMS; i++) {
            variables[i] = env.declareVariable("", "p" + (i + 1));
        }
        XPathEvaluator evaluator = new XPathEvaluator(config);
        evaluator.setStaticContext(env);
        return new PreparedExpression(evaluator.createExpression(xpath), variables);
    }

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the expression text followed by up to nine parameter values
     * @return the result of the expression
     * @throws XPathException if the expression has static or dynamic errors
     */
    @Override
    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        Configuration config = context.getConfiguration();
        String xpath = arguments[0].head().getStringValue();
        PreparedExpression pexpr = prepare(config, makeStaticContext(config, getRetainedStaticContext()), xpath);
        Sequence<?>[] params = new Sequence<?>[arguments.length - 1];
        System.arraycopy(arguments, 1, params, 0, params.length);
        return pexpr.evaluate(context, context.getContextItem(), params);
    }

}
