package com.welromex.ee.bytecode.iter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The CompiledBlockIterator is, like all other iterators, responsible for delivering a sequence of items
 * (which may be nodes or atomic values). The items are delivered by the compiled {@link #next()} method
 * supplied in a subclass.
 * <p/>
 * The general principle of CompiledBlockIterator, as indeed with all implementations of {@link SequenceIterator},
 * is that every time a value is requested via {@link net.sf.saxon.om.SequenceIterator#next()},
 * an item in the sequence is delivered. It is only when the
 * {@link net.sf.saxon.om.SequenceIterator#next()} method returns null
 * that the end of the sequence has been reached.
 * <p/>
 * The iterator may be passed an {@link XPathContext} object to provide additional run-time information.
 */


public abstract class CompiledBlockIterator implements SequenceIterator {
    /**
     * Left for the subclass's compiled next() to use as a resume point between calls; this class
     * never reads or changes it, and it starts at zero.
     */
    protected int state = 0;
    protected XPathContext context;

    public CompiledBlockIterator() {
    }

    /**
     * The context may also be supplied or replaced later through setContext, so it may be null
     * until then.
     */
    public CompiledBlockIterator(XPathContext context) {
        this.context = context;
    }

    public XPathContext getContext() {
        return this.context;
    }

    public void setContext(XPathContext context) {
        this.context = context;
    }


    /**
     * Reserved for the subclass to hold an inner iterator across calls to next(); nothing here
     * sets, reads or closes it.
     */
    protected SequenceIterator currentIterator = null;

    /**
     * Get the next item in the sequence. <BR>
     *
     * @return the next item, or null if there are no more items.
     */

    public abstract Item next() throws XPathException;

    /**
     * Closes nothing, including currentIterator; a subclass holding resources must override this.
     */
    public void close() {
    }

    /**
     * Zero declares no optional capabilities, so callers must not cast this to a lookahead or
     * last-position finder.
     */
    public int getProperties() {
        return 0;
    }

}
