package com.welromex.ee.schema;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;

/**
 * Abstract superclass for Field and Selector declarations
 */
public abstract class FieldOrSelector extends SchemaStructure {

    /**
     * the XPath expression used for this field or selector
     */

    private String xpath;
    /**
     * This field is protected, unlike the others, so subclasses can set the compiled expression
     * directly.
     */
    protected Expression selectExpression;
    private Pattern selection;
    /**
     * Prefixes used in the XPath string are resolved against this context, so it must be set
     * before the expression is compiled.
     */
    private NamespaceResolver namespaceContext;

    /**
     * This value is used when element names in the XPath have no prefix. It is null until the
     * setter is called.
     */
    private String xpathDefaultNamespace;


    public String getXPath() {
        return xpath;
    }

    /**
     * Holds the compiled pattern form of the XPath. It is independent of selectExpression, and
     * either one may be unset.
     */
    public Pattern getSelection() {
        return selection;
    }

    public Expression getSelectExpression() {
        return selectExpression;
    }

    /**
     * Set the xpath for the field or selector
     *
     * @param xpath the expression in the form of an XPath string
     */

    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    /**
     * Set the selection pattern for the field or selector
     *
     * @param selection the expression in the form of a pattern
     */

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    /**
     * Set the select expression for the field or selector
     *
     * @param selectExpression the expression
     */

    public void setSelectExpression(Expression selectExpression) {
        this.selectExpression = selectExpression;
    }

    /**
     * Set the namespace context for the field or selector
     *
     * @param resolver the namespace resolver
     */

    public void setNamespaceContext(NamespaceResolver resolver) {
        this.namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the xpathDefaultNamespace for the field or selector
     *
     * @param uri the default namespace for element names in the field or selector
     */

    public void setXPathDefaultNamespace(String uri) {
        xpathDefaultNamespace = uri;
    }

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

}
