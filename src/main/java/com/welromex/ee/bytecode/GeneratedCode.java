package com.welromex.ee.bytecode;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Base class for generated code. Each of iterate and process defaults to the other, so a subclass
 * must override at least one of them or calls will recurse without end.
 */
public abstract class GeneratedCode {

    private Configuration config;

    public final void setConfiguration(Configuration config) {
        this.config = config;
    }

    public final Configuration getConfiguration() {
        return config;
    }

    /**
     * For raising a dynamic error.
     * @param message the error message
     * @param code the error code, as a string
     * @throws XPathException always
     */

    public final void dynamicError(String message, String code) throws XPathException
    {
        throw new XPathException(message, code);
    }


    /**
     * Define the action that is to be taken with this expression is materialized. The
     * materialization method does the following: (a) it sets a new outputter as
     * the output destination, which captures the result as a sequence; (b) it
     * passes this outputter to the {@link #process} method, causing the result of the
     * expression to appear as a sequence in the outputter; (c) it restores the
     * previous output destination; (d) it closes the outputter
     *
     * @param context The XPath dynamic evaluation context.
     * @return an Iterator over the result of the expression.
     * @throws XPathException if an error occurs
     */

    public SequenceIterator<Item<?>> iterate(XPathContext context)
            throws XPathException {
        final Controller controller = context.getController();
        final Receiver saved = context.getReceiver();
        // 20 is the initial capacity of the outputter that collects the result.
        final SequenceOutputter seq = controller.allocateSequenceOutputter(20);
        context.setReceiver(seq);
        process(context);
        // The saved receiver is restored only on normal completion; if process throws, the context
        // keeps the outputter as its receiver.
        context.setReceiver(saved);
        seq.close();
        return seq.iterate();
    }

    /**
     * Process the instruction, without returning any tail calls
     *
     * @param context The dynamic context, giving access to the current node,
     * the current variables, etc.
     */

    public void process(XPathContext context) throws XPathException {
        final Receiver out = context.getReceiver();
        // 524288 is passed unchanged as the copy options for each appended item.
        iterate(context).forEachOrFail(it -> out.append(it, ExplicitLocation.UNKNOWN_LOCATION, 524288));
    }

    /**
     * Evaluate this expression, returning the result as an {@link Item}.
     *
     * @param context The evaluation context to be used
     * @return the first item of the result, or null if
     * it returns an empty sequence.
     */

    public Item<?> evaluateItem(XPathContext context) throws XPathException {
        // Only the first item is read; any further items are left unread in the iterator.
        return iterate(context).next();
    }

    /**
     * Determine the effective boolean value of the result of the expression.
     *
     * @param context The XPath dynamic context
     * @return the effective boolean value (the result of calling the boolean() function defined
     * in XPath)
     * @throws XPathException if the expression fails or has no effective boolean value.
     */

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate(context));
    }


}
