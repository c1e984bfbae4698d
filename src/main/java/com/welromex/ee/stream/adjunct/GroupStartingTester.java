package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class GroupStartingTester extends GroupBoundaryTester {

    private int pos = 0;
    private Pattern pattern;

    public GroupStartingTester(ForEachGroup expression, XPathContext context) {
        super(expression, context);
        pattern = (Pattern) expression.getGroupingKey();
    }

    /**
     * Process one item from the input grouped sequence
     * @return true if this item starts a new group
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public boolean notifyItem() throws XPathException {
        // Post-increment makes pos zero only on the first call, so the first item always starts a
        // group without testing the pattern. After that, only items that match the pattern start
        // one.
        return (pos++) == 0 || pattern.matches(getLocalContext().getContextItem(), getLocalContext());
    }

}
