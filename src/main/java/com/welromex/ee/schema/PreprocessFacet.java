package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * The saxon:preprocess facet. Its action, an XPath expression applied to the lexical form held in
 * $value (as xs:string), rewrites the lexical form before it is validated against the other
 * facets; for example action="upper-case($value)" accepts lower-case input for an enumeration of
 * upper-case words. The optional reverse expression rewrites the canonical form when the value is
 * turned back into a string. The facet constrains nothing itself: it transforms.
 */
public class PreprocessFacet extends Facet {

    private String action;
    private String reverse;
    private NamespaceResolver namespaceContext;
    private XPathExpression actionExpression;
    private XPathExpression reverseExpression;
    private XPathVariable valueVariable;
    private EnterpriseConfiguration config;

    @Override
    public String getName() {
        return "preprocess";
    }

    /**
     * Get the action expression
     *
     * @return the XPath expression that rewrites the lexical form
     */

    @Override
    public String getValue() {
        return action;
    }

    /**
     * Set the action expression; it must be compiled with {@link #compile} before use
     *
     * @param value the XPath expression that rewrites the lexical form
     */

    @Override
    public void setValue(String value) {
        this.action = value;
        this.actionExpression = null;
    }

    /**
     * Set the reverse expression; it must be compiled with {@link #compile} before use
     *
     * @param reverse the XPath expression that rewrites the canonical form, or null
     */

    public void setReverse(String reverse) {
        this.reverse = reverse;
        this.reverseExpression = null;
    }

    /**
     * Get the reverse expression
     *
     * @return the XPath expression that rewrites the canonical form, or null
     */

    public String getReverse() {
        return reverse;
    }

    /**
     * Compile the action and reverse expressions in a given static context, declaring $value
     *
     * @param config the configuration
     * @param env    the static context of the saxon:preprocess element
     * @throws SchemaException if either expression has a static error
     */

    public void compile(EnterpriseConfiguration config, XPathStaticContext env) throws SchemaException {
        this.config = config;
        valueVariable = env.declareVariable("", "value");
        namespaceContext = env.getNamespaceResolver();
        XPathEvaluator evaluator = new XPathEvaluator(config);
        evaluator.setStaticContext(env);
        try {
            actionExpression = evaluator.createExpression(action);
            if (reverse != null) {
                reverseExpression = evaluator.createExpression(reverse);
            }
        } catch (XPathException e) {
            throw new SchemaException("Error in saxon:preprocess expression: " + e.getMessage());
        }
    }

    /**
     * Apply the action to a lexical form
     *
     * @param input the lexical form as supplied
     * @return the rewritten lexical form
     * @throws ValidationException if evaluation of the action fails
     */

    public CharSequence preprocess(CharSequence input) throws ValidationException {
        return apply(actionExpression, input);
    }

    /**
     * Apply the reverse expression to a canonical form
     *
     * @param input the canonical lexical form
     * @return the rewritten form; the input unchanged if there is no reverse expression
     * @throws ValidationException if evaluation of the reverse expression fails
     */

    public CharSequence postprocess(CharSequence input) throws ValidationException {
        return reverseExpression == null ? input : apply(reverseExpression, input);
    }

    private CharSequence apply(XPathExpression exp, CharSequence input) throws ValidationException {
        try {
            XPathDynamicContext dc = exp.createDynamicContext();
            Assertion.setDocumentsAndCollections(config, dc);
            dc.setVariable(valueVariable, new StringValue(input));
            Item result = exp.evaluateSingle(dc);
            return result == null ? "" : result.getStringValueCS();
        } catch (XPathException e) {
            throw new ValidationFailure("saxon:preprocess failed on " + Err.wrap(input, Err.VALUE) + ": " + e.getMessage()).makeException();
        }
    }

    /**
     * The facet places no constraint on the value, which has already been rewritten
     *
     * @param value the value
     * @return true
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        return true;
    }

    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("preprocess");
        if (namespaceContext != null) {
            serializer.emitNamespaceContext(namespaceContext);
        }
        serializer.emitAttribute("action", action);
        if (reverse != null) {
            serializer.emitAttribute("reverse", reverse);
        }
        serializer.endElement();
    }

    @Override
    public Function getFacetAsFunctionItem() {
        return makeFacetFunctionItem(new StringValue(action));
    }
}
