/*
 * Maps each item of a base sequence to exactly one output item through the subclass's map method.
 * After setSequence, next pulls one base item and maps it, so the output has the base's length,
 * and hasNext and getLength are answered by the base.
 */
package com.welromex.ee.bytecode.iter;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.LookaheadIterator;

/**
 * A compiled form of method of mapping a value to an item.
 */

public abstract class OneToOneMappingIterator implements SequenceIterator, LookaheadIterator, LastPositionFinder {

    private SequenceIterator base;
    protected XPathContext context;

    public void setSequence(SequenceIterator base, XPathContext context) {
        this.base = base;
        this.context = context;
    }

    public boolean hasNext() {
        return ((LookaheadIterator) base).hasNext();
    }

    public Item next() throws XPathException {
        final Item nextSource = base.next();
        if (nextSource == null) {
            return null;
        } else {
            return map(nextSource);
        }
    }

    protected abstract Item map(Item source) throws XPathException;

    public void close() {
        base.close();
    }

    public int getLength() throws XPathException {
        return ((LastPositionFinder) base).getLength();
    }

    public int getProperties() {
        int p = base.getProperties();
        // Only the base's lookahead and last-position bits are passed on, so callers should use
        // hasNext and getLength, which cast base, only when the base itself supports them.
        return p & (SequenceIterator.LOOKAHEAD | SequenceIterator.LAST_POSITION_FINDER);
    }
}
