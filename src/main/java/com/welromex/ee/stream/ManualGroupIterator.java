package com.welromex.ee.stream;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A ManualIterator with a currentGroupingKey and a group of items may be used as a
 * GroupingIterator. This simple kind of "grouping iterator" is used for the purposes
 * of internal streaming of constructed nodes.
 */

public class ManualGroupIterator extends ManualIterator<Item<?>> implements GroupIterator {

    private AtomicSequence currentGroupingKey;
    /**
     * Starts as an empty list. It is replaced by setCurrentGroup and changed in place by the
     * append and start methods.
     */
    private List<Item<?>> currentGroupItems;

    /**
     * Create a GroupIterator using an item and a position
     *
     * @param value the item to be iterated over: normally a singleton
     * @param pos   the position of the item in the notional sequence on which iteration is being simulated
     */
    public ManualGroupIterator(Item value, int pos) {
        super(value, pos);
        currentGroupItems = new ArrayList<>();
    }

    public ManualGroupIterator getSnapShot(XPathContext context) {
        // Returns a copy holding its own list, so later changes to the key or the group are
        // not visible through the snapshot.
        ManualGroupIterator snapShot = new ManualGroupIterator(current(), position());
        snapShot.setCurrentGroupingKey(currentGroupingKey);
        snapShot.setCurrentGroup(new ArrayList<>(currentGroupItems));
        return snapShot;
    }

    /**
     * Take a snapshot of the current group and grouping key of any group iterator, for use by
     * a task that runs in another thread while the iterator moves on
     *
     * @param groupIterator the group iterator
     * @param context       the dynamic context
     * @return a group iterator fixed on the current group and grouping key
     * @throws XPathException if the current group cannot be read
     */

    public static ManualGroupIterator snapShot(GroupIterator groupIterator, XPathContext context) throws XPathException {
        if (groupIterator instanceof ManualGroupIterator) {
            return ((ManualGroupIterator) groupIterator).getSnapShot(context);
        }
        List<Item<?>> group = new ArrayList<>();
        groupIterator.iterateCurrentGroup().forEachOrFail(group::add);
        ManualGroupIterator snapShot = new ManualGroupIterator(group.isEmpty() ? null : group.get(0), 1);
        snapShot.setCurrentGroupingKey(groupIterator.getCurrentGroupingKey());
        snapShot.setCurrentGroup(group);
        return snapShot;
    }

    public void setCurrentGroupingKey(AtomicSequence key) {
        this.currentGroupingKey = key;
    }

    @Override
    public AtomicSequence getCurrentGroupingKey() {
        return currentGroupingKey;
    }

    /**
     * The supplied list is stored without copying, so later appends and restarts change the
     * caller's list too.
     */
    public void setCurrentGroup(List<Item<?>> group) {
        currentGroupItems = group;
    }

    public void appendToCurrentGroup(Item item) {
        currentGroupItems.add(item);
    }

    public void startNewCurrentGroup(Item item) {
        // Clears the list in place, which also empties any list previously passed to
        // setCurrentGroup.
        currentGroupItems.clear();
        currentGroupItems.add(item);
    }

    /**
     * Get an iterator over the items in the current group
     *
     * @return an iterator over the items in the current group.
     */
    @Override
    public SequenceIterator<?> iterateCurrentGroup() throws XPathException {
        // The iterator wraps the live list rather than a copy.
        return new ListIterator<>(currentGroupItems);
    }

    public boolean currentGroupContains(Item item) {
        // Uses equals() on the items, so this is a linear scan of the group.
        return currentGroupItems.contains(item);
    }

}
