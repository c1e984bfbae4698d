package com.welromex.xsltextn.style;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * An extension instruction whose attributes are all required expressions, such as saxon:do or
 * saxon:deep-update.
 */

abstract class ExpressionAttributeInstruction extends ExtensionInstruction {

    /**
     * Read the attributes of the instruction: each named attribute is compiled as an expression,
     * any other attribute is checked as an unknown attribute, and each named attribute that is
     * absent is reported as missing.
     *
     * @param names the names of the attributes, all required
     * @return the expressions, in the order of the names; null for an absent attribute
     * @throws XPathException if an error is reported
     */

    protected Expression[] prepareExpressionAttributes(String... names) throws XPathException {
        List<String> nameList = Arrays.asList(names);
        Expression[] expressions = new Expression[names.length];
        AttributeCollection atts = getAttributeList();
        for (int i = 0; i < atts.getLength(); i++) {
            int k = nameList.indexOf(atts.getQName(i));
            if (k >= 0) {
                expressions[k] = makeExpression(atts.getValue(i), i);
            } else {
                checkUnknownAttribute(atts.getNodeName(i));
            }
        }
        for (int k = 0; k < names.length; k++) {
            if (expressions[k] == null) {
                reportAbsence(names[k]);
            }
        }
        return expressions;
    }
}
