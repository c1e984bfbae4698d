package com.welromex.ee.stream.feed;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * This feed collects all the items delivered from the input feed for this expression, and when
 * the close() method is called, it pushes the accumulated input onto the stack frame, evaluates
 * the expression, and delivers the result to the output feed. A warning is issued as soon as
 * more than one item has been buffered.
 */

public class BufferingFeed extends ItemFeed {

    private List<Item<?>> inputValue;

    public BufferingFeed(Expression expr, Feed result, XPathContext context) {
        super(expr, result, context);
        inputValue = new ArrayList<>(4);
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
        inputValue.add(item);
        // Testing for exactly 2 issues the warning once, at the moment buffering of more than one
        // item begins.
        if (inputValue.size() == 2) {
            XPathContext c = getContext();
            c.getController().getErrorListener().warning(
                    new XPathException("Execution of " + getExpression().toShortString() +
                    " is not fully streamed", "SXST0067", getExpression().getLocation()));
        }
    }

    @Override
    public void close() throws XPathException {
        ((XPathContextMinor)getContext()).makeStackFrameMutable();
        getContext().getStackFrame().pushDynamicValue(SequenceExtent.makeSequenceExtent(inputValue));
        // The list is replaced rather than cleared, because the extent just pushed may still refer
        // to the old list.
        inputValue = new ArrayList<>(4);
        SequenceIterator<?> iter = getExpression().iterate(getContext());
        // Evaluation starts only after all input is buffered, because the expression reads the
        // whole pushed value.
        iter.forEachOrFail(item -> getResult().processItem(item));
        getResult().close();
    }
}
