/*
 * Returns how many messages the running XSLT transformation has counted, either for one QName or,
 * when the argument is empty, for all QNames together.
 */
package com.welromex.functions.extfn;

import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.QNameValue;

public class MessageCount extends SystemFunction {

    public IntegerValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        Controller controller = context.getController();
        // Outside an XSLT transformation there are no counters, so the count is zero.
        if (!(controller instanceof XsltController)) {
            return Int64Value.ZERO;
        }
        Map<StructuredQName, Integer> counters = ((XsltController)controller).getMessageCounters();
        QNameValue arg = (QNameValue)arguments[0].head();
        if (arg == null) {
            // The total is summed in a long, so adding many large per-name counts cannot overflow
            // an int.
            long total = 0;
            for (int n : counters.values()) {
                total += n;
            }
            return new Int64Value(total);
        } else {
            // A name that was never counted has no entry and reports zero.
            Integer c = counters.get(arg.getStructuredQName());
            int result = c == null ? 0 : (int)c;
            return new Int64Value(result);
        }
    }
}
