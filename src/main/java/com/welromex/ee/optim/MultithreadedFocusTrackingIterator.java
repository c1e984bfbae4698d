package com.welromex.ee.optim;

import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;

/**
 * Thread-safe version of FocusTrackingIterator
 */


public class MultithreadedFocusTrackingIterator<T extends Item<?>> extends FocusTrackingIterator<T> {

    /**
     * Each public method is synchronized on this iterator, so concurrent readers each see a
     * consistent next/current/position state.
     */
    public MultithreadedFocusTrackingIterator(SequenceIterator<T> base) {
        super(base);
    }

    /**
     * Synchronized like the other overrides, so the underlying iterator is not read while another
     * thread is in next().
     */
    @Override
    public synchronized SequenceIterator<T> getUnderlyingIterator() {
        return super.getUnderlyingIterator();
    }

    /**
     * Get the next item in the sequence. <BR>
     *
     * @return the next Item. If there are no more nodes, return null.
     */

    @Override
    public synchronized T next() throws XPathException {
        // Advancing and updating current and position happen under one lock; without it, two
        // threads could receive the same item or mismatched positions.
        return super.next();
    }

    /**
     * Return the current value in the sequence.
     *
     * @return the current item, the one most recently returned by next()
     */

    @Override
    public synchronized T current() {
        return super.current();
    }

    /**
     * Return the current position in the sequence.
     *
     * @return the current position, the position of the item most recently
     *         returned by next()
     */

    @Override
    public synchronized int position() {
        return super.position();
    }

    /**
     * Get the length of the sequence
     */

    @Override
    public synchronized int getLength() throws XPathException {
        return super.getLength();
    }

    /**
     * Determine whether there are more items to come. Note that this operation
     * is stateless and it is not necessary (or usual) to call it before calling
     * next(). It is used only when there is an explicit need to tell if we
     * are at the last element.
     * <p>This method must not be called while another thread is actively fetching items
     * from the same iterator.</p>
     *
     * @return true if there are more items in the sequence
     */

    @Override
    public synchronized boolean hasNext() {
        // The lock does not stop another thread from calling next() right after this returns, so
        // the answer may be stale for concurrent readers.
        return super.hasNext();
    }

    @Override
    public synchronized GroundedValue<T> materialize() throws XPathException {
        return super.materialize();
    }

    @Override
    public synchronized GroundedValue<T> getResidue() throws XPathException {
        return super.getResidue();
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public synchronized int getProperties() {
        return super.getProperties();
    }

    @Override
    public synchronized int getSiblingPosition(NodeInfo current, NodeTest test, int max) {
        return super.getSiblingPosition(current, test, max);
    }
}
