package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.FieldOrSelector;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.UnionPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:selector or xs:field element of an identity constraint in a schema document. The xpath
 * attribute is compiled both as an expression, evaluated with the constrained element (for a
 * selector) or the selected node (for a field) as context item, and as a pattern anchored at that
 * node, which the validator uses to recognise the selected nodes as the document passes.
 */

public class XSDFieldOrSelector extends AnnotationParent {

    private FieldOrSelector component;

    /**
     * Read the attributes and compile the XPath expression
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "xpath", "xpathDefaultNamespace"});
        processId();
        String xpath = atts.getValue("", "xpath");
        if (xpath == null) {
            error("The xpath attribute of " + getDisplayName() + " is required");
            return;
        }
        component = getLocalPart().equals("selector") ? new IdentitySelector(xpath) : new IdentityField(xpath);
        component.setConfiguration(getConfiguration());
        component.setLocator(this);
        component.setSchemaDocumentURI(getSystemId());
        component.setNamespaceContext(makeNamespaceContext());
        XPathStaticContext env = makeXPathStaticContext();
        component.setXPathDefaultNamespace(env.getDefaultElementNamespace());
        try {
            Expression exp = ExpressionTool.make(xpath, env, 0, Token.EOF, null).simplify();
            exp = exp.typeCheck(ExpressionVisitor.make(env),
                    getConfiguration().makeContextItemStaticInfo(NodeKindTest.ELEMENT, false));
            component.setSelectExpression(exp);
            component.setSelection(toAnchoredPattern(exp));
        } catch (XPathException e) {
            invalidAttributeValue("xpath", xpath, e.getMessage());
            component = null;
        }
    }

    /**
     * Make the pattern that matches the nodes an identity-constraint path selects, relative to the
     * node at which it is anchored (the constrained element for a selector, the selected node for
     * a field). The path is one of the forms XSD allows: paths of child, attribute and descendant
     * steps from the context node, combined with "|".
     *
     * @param exp the simplified and type-checked path expression
     * @return the anchored pattern
     * @throws XPathException if the expression is not of the form allowed in identity constraints
     */

    public static Pattern toAnchoredPattern(Expression exp) throws XPathException {
        if (exp instanceof DocumentSorter) {
            return toAnchoredPattern(((DocumentSorter) exp).getBaseExpression());
        }
        if (exp instanceof VennExpression && ((VennExpression) exp).getOperator() == Token.UNION) {
            return new UnionPattern(toAnchoredPattern(((VennExpression) exp).getLhsExpression()),
                    toAnchoredPattern(((VennExpression) exp).getRhsExpression()));
        }
        if (exp instanceof ContextItemExpression) {
            return AnchorPattern.getInstance();
        }
        if (exp instanceof AxisExpression) {
            return step(AnchorPattern.getInstance(), (AxisExpression) exp);
        }
        if (exp instanceof SlashExpression) {
            Pattern upper = toAnchoredPattern(((SlashExpression) exp).getStart());
            Expression step = ((SlashExpression) exp).getStep();
            if (step instanceof ContextItemExpression) {
                return upper;
            }
            if (step instanceof AxisExpression) {
                return step(upper, (AxisExpression) step);
            }
        }
        throw new XPathException("The expression is not in the XPath subset allowed for identity constraints");
    }

    private static Pattern step(Pattern upper, AxisExpression step) throws XPathException {
        NodeTest test = step.getNodeTest() == null ? AnyNodeTest.getInstance() : step.getNodeTest();
        Pattern base = new NodeTestPattern(test);
        switch (step.getAxis()) {
            case AxisInfo.CHILD:
            case AxisInfo.ATTRIBUTE:
                return new AncestorQualifiedPattern(base, upper, AxisInfo.PARENT);
            case AxisInfo.DESCENDANT:
                return new AncestorQualifiedPattern(base, upper, AxisInfo.ANCESTOR);
            case AxisInfo.SELF:
                return upper;
            default:
                throw new XPathException("The axis " + AxisInfo.axisName[step.getAxis()] +
                        " is not allowed in identity constraints");
        }
    }

    /**
     * Get the selector or field defined by this element
     *
     * @return the selector or field, or null if it is in error
     */

    public FieldOrSelector getFieldOrSelector() {
        return component;
    }
}
