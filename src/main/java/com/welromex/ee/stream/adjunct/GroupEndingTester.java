package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class GroupEndingTester extends GroupBoundaryTester {

    private Pattern pattern;
    /**
     * Starts true so that the first item always reports the start of a group.
     */
    private boolean foundEndingItem = true;

    public GroupEndingTester(ForEachGroup expression, XPathContext context) {
        super(expression, context);

        pattern = (Pattern) expression.getGroupingKey();
    }

    /**
     * Process one item from the input grouped sequence
     * @return true if this item starts a new group
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    @Override
    public boolean notifyItem() throws XPathException {
        // A group ends with a matching item, so an item starts a new group when the previous item
        // matched. The current match is kept for the next call.
        boolean startNew = foundEndingItem;
        foundEndingItem = pattern.matches(getLocalContext().getContextItem(), getLocalContext());
        return startNew;
    }

}
