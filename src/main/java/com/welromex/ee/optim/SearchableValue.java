package com.welromex.ee.optim;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ArrayIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

/**
 * This abstract class represents a GroundedValue, held in an array, that is
 * able to find items matching supplied key values. The actual searching
 * algorithm is implemented at the level of each subclass.
 *
 * @param <T>
 *            the type of items in the value
 */

public abstract class SearchableValue<T extends Item<?>> implements GroundedValue<T>{

    /**
     * Only value[0..end) holds items. The array may have unused slots beyond end, so every access
     * must be bounded by end rather than value.length.
     */
    protected T[] value = null;
    protected int end;

    /**
     * Copy the iterator's items into an array and choose an implementation by size. Fewer than 8
     * items gives a SmallSearchableValue; otherwise an IndexedValue is built.
     */
    public static <T extends Item<?>> SearchableValue<T> makeSearchableValue(SequenceIterator<? extends T> iter) throws XPathException {
        T[] array;
        int end;
        // Without a known length the array starts at 20 slots and grows. With LAST_POSITION_FINDER
        // the exact length is allocated up front.
        if ((iter.getProperties() & SequenceIterator.LAST_POSITION_FINDER) == 0) {
            int used = 0;
            array = (T[]) new Item[20];
            T it;
            while ((it = iter.next()) != null) {
                // Growth happens while one free slot is left. With 20 slots, the copy to 38 occurs
                // when the twentieth item arrives at used = 19.
                if (used >= array.length - 1) {
                    array = Arrays.copyOf(array, used * 2);
                }
                array[used++] = it;
            }
            // Excess capacity is trimmed only when more than 100 slots are unused. For example,
            // 290 slots holding 150 items are cut to 150, while 38 slots holding 20 are kept.
            if (array.length  - used > 100) {
                array = Arrays.copyOf(array, used);
            }
            end = used;
        } else {
            // The array is sized from getLength and filled by index, so the iterator must deliver
            // exactly that many items.
            end = ((LastPositionFinder)iter).getLength();
            array = (T[])new Item[end];
            int i = 0;
            T it;
            while ((it = iter.next()) != null) {
                array[i++] = it;
            }
        }

        if (end < 8) {
            return new SmallSearchableValue<>(array, end);
        } else {
            return new IndexedValue<>(array, end);
        }
    }

    @Override
    public UnfailingIterator<T> iterate() {
        // Bounded by end, so unused trailing slots are never returned.
        return new ArrayIterator<T>(value, 0, end);
    }

    @Override
    public T itemAt(int n) {
        // Out-of-range positions, including negative ones, give null.
        return n >= 0 && n < end ? value[n] : null;
    }

    @Override
    public int getLength() {
        return end;
    }
    /**
     * Find the items in this value that match the supplied key values.
     * 
     * @param explainer
     *            represents the expression (filter or general comparison)
     *            invoking the lookup
     * @param key
     *            the key values to be searched for
     * @param isGeneralComparison
     *            true if the lookup is invoked from a GeneralComparison, false
     *            if invoked from a filter expression
     * @param keysAscending
     *            true if the keys in this SearchableValue are known to be in
     *            ascending sequence
     * @param comparer
     *            comparer to be used when comparing keys
     * @param context
     *            The XPath dynamic evaluation context
     * @return an iterator over the selected items
     * @throws XPathException
     *             if a dynamic error occurs
     */
    public abstract SequenceIterator<T> findItems(
            Expression explainer,
            SequenceIterator<? extends AtomicValue> key,
            boolean isGeneralComparison,
            boolean keysAscending,
            AtomicComparer comparer,
            XPathContext context) throws XPathException;

    /**
     * Start is clamped to 0..end and len to the items remaining. For example, with end = 10,
     * subsequence(8, 5) returns items 8 and 9.
     */
    @Override
    public GroundedValue<T> subsequence(int i, int len) {
        if (i < 0) {
            i = 0;
        }
        if (i > end) {
            i = end;
        }
        if (len > end - i) {
            len = end - i;
        }
        return new SequenceExtent<>(Arrays.asList(value).subList(i, i + len));
    }

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate());
    }

    @Override
    public String getStringValue() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    @Override
    public CharSequence getStringValueCS() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    @Override
    public T head() {
        return value.length > 0 ? value[0] : null;
    }

    @Override
    public GroundedValue<T> reduce() {
        // An empty value reduces to the empty sequence and a single item to the item itself.
        // Longer values stay searchable.
        int len = getLength();
        if (len == 0) {
            return EmptySequence.getInstance();
        } else if (len == 1) {
            return (GroundedValue<T>) itemAt(0);
        } else {
            return this;
        }
    }

}
