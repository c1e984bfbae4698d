package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.FieldOrSelector;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.pattern.PatternMaker;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:selector or xs:field element of an identity constraint in a schema document. The xpath
 * attribute is compiled both as an expression, evaluated with the constrained element (for a
 * selector) or the selected node (for a field) as context item, and as a pattern anchored at that
 * node, used when validating a streamed document.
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
            Expression exp = ExpressionTool.make(xpath, env, 0, Token.EOF, null);
            component.setSelectExpression(exp);
            component.setSelection(PatternMaker.fromExpression(exp, getConfiguration(), true));
        } catch (XPathException e) {
            invalidAttributeValue("xpath", xpath, e.getMessage());
            component = null;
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
