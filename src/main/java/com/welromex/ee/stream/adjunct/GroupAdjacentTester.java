/*
 * Finds where each group-adjacent group starts by evaluating the grouping key for the current item
 * and comparing it with the previous item's key. Keys are compared as lists of comparison keys
 * built with the instruction's collation and the context's implicit timezone. The key of each
 * group's first item is kept for current-grouping-key().
 */
package com.welromex.ee.stream.adjunct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class GroupAdjacentTester extends GroupBoundaryTester {

    private List<AtomicMatchKey> currentGroupingComparisonKey;
    private StringCollator collator;
    private AtomicSequence currentGroupingKey;
    private int implicitTimezone;

    public GroupAdjacentTester(ForEachGroup expression, XPathContext context) {
        super(expression, context);
        collator = expression.getCollation();
        implicitTimezone = context.getImplicitTimezone();
    }

    // A new group starts whenever the comparison key differs from that of the previous item
    public boolean notifyItem() throws XPathException {
        Expression groupingKey = getControllingExpression().getGroupingKey();
        List<AtomicMatchKey> comparisonKey = new ArrayList<AtomicMatchKey>();
        SequenceIterator iter = groupingKey.iterate(getLocalContext());
        AtomicArray key = new AtomicArray(iter);
        for (AtomicValue val : key) {
            comparisonKey.add(val.getXPathComparable(false, collator, implicitTimezone));
        }
        // Example: keys a, a, b give true, false, true, and the first item always starts a group
        // because there is no previous key. An empty key is an empty list, so two adjacent items
        // with empty keys share a group.
        boolean isNewGroup = currentGroupingComparisonKey == null || !currentGroupingComparisonKey.equals(comparisonKey);
        currentGroupingComparisonKey = comparisonKey;
        if (isNewGroup) {
            currentGroupingKey = key;
        }
        return isNewGroup;
    }

    public AtomicSequence getCurrentGroupingKey() {
        return currentGroupingKey;
    }

}
