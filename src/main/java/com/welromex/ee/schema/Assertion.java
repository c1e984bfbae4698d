package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.validate.ValidationContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An XSD 1.1 assertion: an XPath expression that must be true for a value to be valid. It is used
 * for xs:assert on a complex type, where the context item is the element being validated (as the
 * root of a tree of its own, built by the AssertionTreeBuilder) and the variable $value holds the
 * typed value of simple content; and for the assertion facet of a simple type, where there is no
 * context item and $value holds the typed value being checked.
 */
public class Assertion extends SchemaStructure implements SchemaComponent {

    private XPathExpression condition;
    private String conditionText;
    private XPathVariable valueVariable;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;
    private Map<StructuredQName, XPathVariable> declaredParams;
    private String message;

    /**
     * Create an assertion from a compiled test
     *
     * @param config        the configuration
     * @param condition     the compiled XPath expression
     * @param conditionText the XPath expression as written in the test attribute
     */

    public Assertion(EnterpriseConfiguration config, XPathExpression condition, String conditionText) {
        setConfiguration(config);
        this.condition = condition;
        this.conditionText = conditionText;
    }

    /**
     * Compile the test of an assertion in a given static context. The variable $value is
     * declared in that context before the expression is compiled.
     *
     * @param config        the configuration
     * @param conditionText the XPath expression as written in the test attribute
     * @param env           the static context: namespaces, default element namespace, base URI
     *                      and any declared parameters
     * @return the compiled assertion
     * @throws SchemaException if the expression has a static error
     */

    public static Assertion compile(EnterpriseConfiguration config, String conditionText, XPathStaticContext env)
            throws SchemaException {
        XPathVariable value = env.declareVariable("", "value");
        XPathEvaluator evaluator = new XPathEvaluator(config);
        evaluator.setStaticContext(env);
        try {
            Assertion a = new Assertion(config, evaluator.createExpression(conditionText), conditionText);
            a.setValueVariable(value);
            a.setNamespaceContext(env.getNamespaceResolver());
            a.setDefaultElementNamespace(env.getDefaultElementNamespace());
            a.setBaseURI(env.getStaticBaseURI());
            return a;
        } catch (XPathException e) {
            throw new SchemaException("Error in assertion " + conditionText + ": " + e.getMessage());
        }
    }

    /**
     * Get the compiled test
     *
     * @return the compiled XPath expression
     */

    public XPathExpression getCondition() {
        return condition;
    }

    /**
     * Get the test as written in the schema
     *
     * @return the text of the XPath expression
     */

    public String getConditionText() {
        return conditionText;
    }

    /**
     * Set the variable $value as declared in the static context of the test
     *
     * @param variable the declared variable, or null if the test was compiled without it
     */

    public void setValueVariable(XPathVariable variable) {
        this.valueVariable = variable;
    }

    /**
     * Set the namespace context of the test
     *
     * @param nsResolver the in-scope namespaces of the xs:assert or xs:assertion element
     */

    public void setNamespaceContext(NamespaceResolver nsResolver) {
        this.namespaceContext = nsResolver;
    }

    /**
     * Get the namespace context of the test
     *
     * @return the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the default element namespace of the test (from xpathDefaultNamespace)
     *
     * @param namespace the default namespace for element names
     */

    public void setDefaultElementNamespace(String namespace) {
        this.defaultNamespace = namespace;
    }

    /**
     * Get the default element namespace of the test
     *
     * @return the default namespace for element names
     */

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    /**
     * Set the static base URI of the test
     *
     * @param baseURI the base URI of the xs:assert or xs:assertion element
     */

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Get the static base URI of the test
     *
     * @return the base URI
     */

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Set the validation parameters (saxon:param) that the test may refer to
     *
     * @param parameters the declared parameters, keyed by name
     */

    public void setParameters(Map<StructuredQName, XPathVariable> parameters) {
        declaredParams = parameters;
    }

    /**
     * Get the validation parameters that the test may refer to
     *
     * @return the declared parameters, or null if there are none
     */

    public Map<StructuredQName, XPathVariable> getParameters() {
        return declaredParams;
    }

    /**
     * Get the message to report when the assertion is not satisfied (saxon:message)
     *
     * @return the message, or null to report the test itself
     */

    public String getMessage() {
        return message;
    }

    /**
     * Set the message to report when the assertion is not satisfied
     *
     * @param message the message (from saxon:message)
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Establish the documents and collections available to an assertion. XSD 1.1 says that
     * both are empty, so that the outcome of validation depends only on the element and its
     * content: fn:doc, fn:collection and fn:unparsed-text fail.
     *
     * @param config  the configuration
     * @param context the dynamic context of the assertion or type alternative test
     */

    public static void setDocumentsAndCollections(Configuration config, XPathDynamicContext context) {
        context.setURIResolver((href, base) -> {
            throw new TransformerException("No documents are available to an XSD assertion (" + href + ")");
        });
        context.setCollectionFinder((ctx, collectionURI) -> {
            throw new XPathException("No collections are available to an XSD assertion", "FODC0002");
        });
        context.setUnparsedTextURIResolver((absoluteURI, encoding, cfg) -> {
            throw new XPathException("No resources are available to an XSD assertion", "FOUT1170");
        });
    }

    /**
     * Test the assertion against an element of a complex type
     *
     * @param element the element, as the root of the tree built for assertions
     * @param value   the typed value of the element if its type has simple content; otherwise null
     * @param context the validation context
     * @return an empty list if the assertion is satisfied; otherwise a list holding the element.
     *         A dynamic error in the test means the assertion is not satisfied.
     * @throws XPathException if the dynamic context cannot be established
     */

    public List<NodeInfo> testComplex(NodeInfo element, AtomicSequence value, ValidationContext context) throws XPathException {
        Controller controller = context.getController();
        XPathDynamicContext dc = controller == null
                ? condition.createDynamicContext(element)
                : condition.createDynamicContext(controller, element);
        return evaluate(dc, value, context) ? Collections.emptyList() : Collections.singletonList(element);
    }

    /**
     * Test the assertion against a typed value, as an assertion facet of a simple type. There is
     * no context item.
     *
     * @param value the typed value, bound to $value
     * @param rules the conversion rules; if they are a validation context, its validation
     *              parameters are passed to the test
     * @return true if the assertion is satisfied; false if it is not, or if evaluation fails
     */

    public boolean testValue(AtomicSequence value, ConversionRules rules) {
        try {
            return evaluate(condition.createDynamicContext(), value, rules);
        } catch (XPathException e) {
            return false;
        }
    }

    private boolean evaluate(XPathDynamicContext dc, AtomicSequence value, ConversionRules rules) throws XPathException {
        setDocumentsAndCollections(getConfiguration(), dc);
        if (valueVariable != null) {
            dc.setVariable(valueVariable, value == null ? EmptySequence.getInstance() : value);
        }
        if (declaredParams != null) {
            ValidationParams actual = rules instanceof ValidationContext ? ((ValidationContext) rules).getValidationParams() : null;
            ValidationParams.setValidationParams(declaredParams, actual == null ? new ValidationParams() : actual, dc);
        }
        try {
            return condition.effectiveBooleanValue(dc);
        } catch (XPathException e) {
            return false;
        }
    }

    /**
     * Write the assertion to a schema model serializer
     *
     * @param serializer the schema model serializer
     * @throws XPathException if writing fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assertion");
        if (namespaceContext != null) {
            serializer.emitNamespaceContext(namespaceContext);
        }
        serializer.emitAttribute("test", conditionText);
        if (defaultNamespace != null) {
            serializer.emitAttribute("defaultNamespace", defaultNamespace);
        }
        if (baseURI != null) {
            serializer.emitAttribute("xml:base", baseURI);
        }
        if (message != null) {
            serializer.emitAttribute("message", message);
        }
        serializer.endElement();
    }

    /**
     * Get the assertion as a function item giving its properties ("class", "test")
     *
     * @return the function item representing the assertion
     */

    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Assertion");
                case "implementation":
                    return new ObjectValue<>(this);
                case "test":
                    return makeXPathExpressionPropertyRecord(conditionText, namespaceContext, baseURI);
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
