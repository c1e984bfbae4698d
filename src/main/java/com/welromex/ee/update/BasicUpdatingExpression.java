package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * Abstract superclass for all updating expressions, that is, an expression
 * that returns a pending update list containing update actions, as defined
 * in XQuery Update Facility.
 *
 * @see InsertExpression
 * @see ReplaceExpression
 * @see DeleteExpression
 */

public abstract class BasicUpdatingExpression extends Expression {

    /**
     * Test whether this is an updating expression (as defined in the XQuery update specification)
     *
     * @return true (this expression uses the pending update list)
     */
    @Override
    public final boolean isUpdatingExpression() {
        // Final, so no subclass can take part in ordinary evaluation; all of them produce only
        // pending updates.
        return true;
    }

    @Override
    public int computeCardinality() {
        // The cardinality is a fixed bit-value constant chosen by this class, whatever the
        // operands are.
        return 16384;
    }

    @Override
    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }


    /**
     * Return the preferred evaluation mode for this expression
     */
    @Override
    public int getImplementationMethod() {
        // Only UPDATE_METHOD is declared, so callers have to use evaluatePendingUpdates rather
        // than the three methods below, which all throw.
        return Expression.UPDATE_METHOD;
    }

    /**
     * Not supported: an updating expression cannot be evaluated directly
     */

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    /**
     * Not supported: an updating expression cannot be evaluated directly
     */

    @Override
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    @Override
    public void process(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

}
