/*
 * Filters a base sequence by a test supplied in a subclass. setSequence must be called first to
 * wrap the base in a focus-tracking context, and next then advances that focus until matches()
 * accepts the current item.
 */
package com.welromex.ee.bytecode.iter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Iterator that delivers those items of a base sequence for which the compiled {@link #matches()} test is true.
 */
public abstract class CompiledFilterIterator implements SequenceIterator {

    protected FocusIterator<?> base;

    protected XPathContext filterContext = null;

    public CompiledFilterIterator() {
    }

    public final void setSequence(SequenceIterator<?> base, XPathContext context) {
        filterContext = context.newMinorContext();
        filterContext.trackFocus(base);
        // matches() takes no argument and reads the current item and position through
        // filterContext, so base is replaced by the focus iterator that the context itself
        // advances.
        this.base = filterContext.getCurrentIterator();
    }

    public final Item next() throws XPathException {
        Item next;
        while ((next = base.next()) != null) {
            if (matches()) {
                return next;
            }
        }
        return null;
    }

    protected abstract boolean matches() throws XPathException;

    public void close() {
        base.close();
    }

    public int getProperties() {
        return 0;
    }
}
