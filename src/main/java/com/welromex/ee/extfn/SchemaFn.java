package com.welromex.ee.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;

/**
 * Extension function saxon:schema, giving access to the schema as function items.
 * With no arguments it returns a function item representing the schema; with two arguments
 * (a string and a QName) it returns a function item representing the selected schema component,
 * or an empty sequence if there is none.
 */

public class SchemaFn extends SystemFunction {

    /**
     * Call the underlying implementation of the function
     *
     * @param context   the XPath dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the function
     */
    @Override
    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        if (arguments.length == 0) {
            return context.getConfiguration().getSchemaAsFunctionItem();
        } else if (arguments.length == 2) {
            String clarkName = arguments[0].head().getStringValue();
            QNameValue qName = (QNameValue)arguments[1].head();
            Function f = context.getConfiguration().getSchemaComponentAsFunctionItem(clarkName, qName);
            return f==null ? EmptySequence.getInstance() : f;
        } else {
            throw new XPathException("Call to saxon:schema() requires either 0 or 2 arguments");
        }
    }
}
