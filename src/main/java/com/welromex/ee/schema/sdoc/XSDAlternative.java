/*
 * Represents an xs:alternative element from a schema document and builds the TypeAlternative
 * component from it. prepareAttributes reads xpathDefaultNamespace, test and type, and compiles
 * the test against a static context that also declares the schema's global parameters. validate
 * checks the child sequence and rejects an inline simpleType or complexType alongside a type
 * attribute. postValidate, run once references are resolved, attaches any inline type as the
 * alternative's type. prepareAttributes must run first, because both later phases read the
 * alternative it creates.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserDefinedType;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaException;

/**
 * Element representation for an XML Schema 1.1 xs:alternative element.
 */
public class XSDAlternative extends AnnotationParent {

    /**
     * This stays null until prepareAttributes runs, and both validate and postValidate dereference
     * it.
     */
    private TypeAlternative alternative = null;

    /**
     * Check the names and values of the attributes
     *
     * @throws net.sf.saxon.type.SchemaException
     *          if invalid
     */
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = new String[]{"id", "test", "type", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // The element's own attribute overrides the schema-wide default. The three special tokens
        // are then resolved: "##defaultNamespace" becomes the URI bound to the empty prefix,
        // "##targetNamespace" becomes the schema's target namespace, and "##local" becomes no
        // namespace. Any other value is used as the namespace URI itself.
        String defaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        if (defaultNamespace.equals("##defaultNamespace")) {
            defaultNamespace = getURIForPrefix("", true);
        } else if (defaultNamespace.equals("##targetNamespace")) {
            defaultNamespace = getXSDSchema().getTargetNamespace();
        } else if (defaultNamespace.equals("##local")) {
            defaultNamespace = "";
        }

        String xpath = atts.getValue("", "test");
        XPathExpression condition = null;
        // The map is filled only when a test is present, but it is passed to the alternative
        // either way, possibly empty.
        Map<StructuredQName, XPathVariable> parameters = new HashMap<StructuredQName, XPathVariable>();
        if (xpath != null) {
            XPathStaticContext env = new XPathStaticContext(getConfiguration());
            env.setNamespaces(this);
            env.setDefaultElementNamespace(defaultNamespace);
            env.setBaseURI(getBaseURI());
            // The XPath level is 31 when the "any-xpath-version" extension is allowed on the
            // schema, otherwise 20.
            env.setXPathLanguageLevel(getXSDSchema().getAllowedExtensions().contains("any-xpath-version") ? 31 : 20);
            // Each global parameter becomes an XPath variable of the same name. Its default value
            // is taken from the parameter's select expression, which is read as a Literal, and the
            // variable is also recorded in parameters for the alternative.
            for (GlobalParam param : getXSDSchema().getGlobalParams()) {
                XPathVariable var = env.declareVariable(param.getVariableQName());
                GroundedValue defaultVal = ((Literal) param.getSelectExpression()).getValue();
                var.setDefaultValue(defaultVal);
                parameters.put(param.getVariableQName(), var);
            }
            XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
            try {
                xpe.setStaticContext(env);
                condition = xpe.createExpression(xpath);
            } catch (XPathException err) {
                error(err.getMessage());
                try {
                    condition = xpe.createExpression("false()");
                } catch (XPathException e) {
                    // no action
                }
            }
        }

        EnterpriseConfiguration config = getSchema().getConfiguration();
        // The alternative keeps both the compiled condition and the original test text.
        alternative = new TypeAlternative(config, condition, xpath);
        alternative.setLocator(this);
        alternative.setNamespaceContext(makeNamespaceContext());
        alternative.setDefaultElementNamespace(defaultNamespace);
        alternative.setBaseURI(getBaseURI());
        alternative.setParameters(parameters);

        String attValue = atts.getValue("", "type");
        if (attValue != null) {
            try {
                // The QName is resolved to a fingerprint. xs:anyAtomicType and xs:untyped are
                // reported as unusable for elements, and the reference is still set afterwards if
                // error returns.
                int fp = getFingerprint(attValue, 0);
                if (fp == StandardNames.XS_ANY_ATOMIC_TYPE || fp == StandardNames.XS_UNTYPED) {
                    error("Type " + attValue + " cannot be used as an element type");
                }
                alternative.setTypeReference(new TypeReference(fp, config, this));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        processId();
    }

    /**
     * Validate this element
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Checks the sequence of element children against the state tables below.
        checkContentModel(stateTerms, stateTargets, false);

        // iterate over the child axis
        AxisIterator iter = iterateAxis((byte) 3);
        NodeImpl child;
        while ((child = (NodeImpl) iter.next()) != null) {
            int childfp = child.getFingerprint();
            // At this point any type reference can only have come from the type attribute, because
            // inline types are attached later in postValidate. Finding one alongside an inline
            // type child is therefore the conflicting case.
            switch (childfp) {
                case StandardNames.XS_COMPLEX_TYPE:
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
                case StandardNames.XS_SIMPLE_TYPE:
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
            }
        }
    }

    /**
     * Row i of stateTerms lists the child fingerprints allowed in state i, and the target state
     * for each one sits at the same index in stateTargets. In state 0, the first term moves to
     * state 1 and the other two move to state 2. State 2 has no terms, so no child may follow it.
     */
    private static final int[] state0terms = new int[]{578,
            621,
            588};
    private static final int[] state0targets = new int[]{1, 2, 2};
    private static final int[] state1terms = new int[]{
            621,
            588};
    private static final int[] state1targets = new int[]{2, 2};
    private static final int[] state2terms = new int[]{};
    private static final int[] state2targets = new int[]{};
    private static final int[][] stateTerms = new int[][]{
            state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = new int[][]{
            state0targets, state1targets, state2targets};

    /**
     * Every state is final, so an xs:alternative with no children passes the content check.
     */
    protected boolean isFinalState(int state) {
        return (state == 0 || state == 1 || state == 2);
    }

    /**
     * Perform second-phase validation when all references have been resolved
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        EnterpriseConfiguration config = getConfiguration();
        // iterate over the child axis
        AxisIterator iter = iterateAxis((byte) 3);
        NodeImpl child;
        while ((child = (NodeImpl) iter.next()) != null) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_COMPLEX_TYPE: {
                    // Any type reference set from a type attribute is replaced by the inline type.
                    // The target is set directly, so no lookup by fingerprint is needed.
                    UserDefinedType schemaType = ((XSDComplexType) child).getComplexType();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    // The cast assumes the parent is an xs:element. The inline type is recorded as
                    // local to that element's declaration.
                    schemaType.setContainingDeclaration(((XSDElement) getParent()).getElementDeclaration().getComponentName(), true);
                    break;
                }
                case StandardNames.XS_SIMPLE_TYPE: {
                    UserDefinedType schemaType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    schemaType.setContainingDeclaration(((XSDElement) getParent()).getElementDeclaration().getComponentName(), true);
                    break;
                }
            }
        }
    }

    public TypeAlternative getTypeAlternative() {
        return alternative;
    }
}
