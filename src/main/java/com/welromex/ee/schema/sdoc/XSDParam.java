package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A saxon:param element in the xs:appinfo of an annotation of the xs:schema element. It declares a
 * parameter of the schema document, which the XPath expressions of the schema may use as a
 * variable and whose value is supplied when an instance is validated. Its select attribute, evaluated
 * while the document is read, gives the default value; without it, as for xsl:param, the default is
 * the zero-length string.
 */

public class XSDParam extends SchemaElement {

    /**
     * Read the attributes and declare the parameter in the schema document, so that the XPath
     * expressions prepared after it can refer to it
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"name", "select"});
        String name = atts.getValue("", "name");
        if (name == null) {
            error("The name attribute of saxon:param is required");
            return;
        }
        GlobalParam param = new GlobalParam();
        try {
            param.setVariableQName(StructuredQName.fromLexicalQName(Whitespace.trim(name), false, true, this));
            GroundedValue value = StringValue.EMPTY_STRING;
            String select = atts.getValue("", "select");
            if (select != null) {
                XPathEvaluator xpe = new XPathEvaluator(getConfiguration());
                xpe.setStaticContext(makeXPathStaticContext());
                XPathExpression exp = xpe.createExpression(select);
                value = exp.iterate(exp.createDynamicContext()).materialize();
            }
            param.setSelectExpression(Literal.makeLiteral(value));
        } catch (XPathException e) {
            error(e.getMessage());
            return;
        }
        getXSDSchema().addGlobalParam(param);
    }

    /**
     * The element has no content to check
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) {
        // no action
    }
}
