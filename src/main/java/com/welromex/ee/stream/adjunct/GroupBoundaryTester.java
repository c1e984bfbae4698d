/*
 * Base for per-item group boundary tests. It holds the for-each-group instruction and the context
 * in which the current item is set, and notifyItem reports whether that item begins a new group.
 * Callers must set the item in this context before calling notifyItem.
 */
package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.trans.XPathException;

public abstract class GroupBoundaryTester {

    private XPathContext localContext;
    private ForEachGroup controllingExpression;

    public GroupBoundaryTester(ForEachGroup expression, XPathContext context) {
        controllingExpression = expression;
        localContext = context;
    }

    protected XPathContext getLocalContext() {
        return localContext;
    }
    public void setControllingExpression(ForEachGroup controllingExpression) {
        this.controllingExpression = controllingExpression;
    }

    public ForEachGroup getControllingExpression() {
        return controllingExpression;
    }

    public abstract boolean notifyItem() throws XPathException;

}
