package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A characteristic is a value computed from the dynamic context, typically by evaluating an
 * expression, which an optimized expression can use in place of repeated evaluation (for example
 * as the key under which a precomputed index is held). Two characteristics that are equal must
 * always evaluate to the same value in the same context, which is why subclasses must define
 * equality and hashing.
 *
 * @param <T> the type of the computed value
 */

public abstract class Characteristic<T> {

    /**
     * Compute the value of this characteristic
     *
     * @param context the dynamic context
     * @return the computed value
     * @throws XPathException if evaluation fails
     */

    public abstract T evaluate(XPathContext context) throws XPathException;

    /**
     * Test whether two characteristics always deliver the same value
     */

    @Override
    public abstract boolean equals(Object obj);

    /**
     * Get a hash code consistent with {@link #equals(Object)}
     */

    @Override
    public abstract int hashCode();

    /**
     * Get a representation of this characteristic for diagnostics
     */

    @Override
    public abstract String toString();
}
