package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * Represents a value which can be searched (a variant designed for the case where there are few
 * items in the search list: in this case a linear search is done rather than constructing a map).
 */

class SmallSearchableValue<T extends Item<?>> extends SearchableValue<T> {

    /**
     * Compares one atomized key value with one sought value and may throw, which is why it is a
     * local interface rather than a standard functional type.
     */
    @FunctionalInterface
    private interface EqualityComparer {
        boolean compare(AtomicValue a, AtomicValue b) throws XPathException;
    }

    /**
     * The array is used without copying, and only the first end slots are searched; end must not
     * exceed value.length.
     */
    SmallSearchableValue(T[] value, int end) {
        this.value = value;
        this.end = end;
    }

    /**
     * Scan the input. For each item, the key expression is evaluated with that item as the context item,
     * the results atomized, and the item is selected if any of the atomized values matches one of the
     * search values.
     *
     * @param key  the key expression, evaluated with each item in turn as the context item
     * @param values The atomic values being sought
     * @param convertUntypedToOther true if untyped values should be converted to the type of the other operand (general
     *                              comparisons); false (converting them to strings) if this is not required
     *                              (value comparisons)
     * @param firstOnly true if only the first match is required
     * @param comparer the comparer to be used
     * @param context the dynamic context for evaluating the comparison expression
     * @return the items in the sequence that are selected by the filter
     * @throws XPathException if any errors occur while evaluating the expression
     */

    @Override
    public SequenceIterator<T> findItems(
            Expression key, SequenceIterator<? extends AtomicValue> values, boolean convertUntypedToOther,
            boolean firstOnly, AtomicComparer comparer, XPathContext context)
            throws XPathException {
        List<T> index = new ArrayList<>();
        // A new context is used so that moving the context item for each candidate leaves the
        // caller's focus unchanged.
        XPathContext c2 = context.newContext();
        ManualIterator iter = new ManualIterator();
        c2.setCurrentIterator(iter);

        List<AtomicValue> soughtValues = new ArrayList<>();
        // The sought values are collected once, because the supplied iterator can only be read
        // once but is compared against every item.
        values.forEachOrFail(soughtValues::add);
        // With nothing to look for, no item can match, so the scan is skipped.
        if (soughtValues.isEmpty()) {
            return EmptyIterator.emptyIterator();
        }

        // Operator code 50 requests an equality comparison
        EqualityComparer compare;
        // Untyped values are converted to the other operand's type in general comparisons and
        // compared as strings in value comparisons.
        if (convertUntypedToOther) {
            // do general comparison
            compare = (a, b) -> GeneralComparison.compare(a, 50, b, comparer, true, c2, key.getRetainedStaticContext());
        } else {
            // do value comparison
            compare = (a, b) -> ValueComparison.compare(a, 50, b, comparer, true);
        }

        // do a linear search of the values of x in the array
        items:
        for (int snum = 0; snum < end; snum++) {
            iter.setContextItem(value[snum]);
            // The key can yield several items, and each atomizes to possibly several values; a
            // single matching pair selects the item.
            SequenceIterator keys = key.iterate(c2);
            Item k;
            while ((k = keys.next()) != null) {
                AtomicSequence keyx = k.atomize();
                for (AtomicValue sought : soughtValues) {
                    for (AtomicValue val: keyx) {
                        if (compare.compare(val, sought)) {
                            // The scan stops at the first matching item, which is the earliest in
                            // array order.
                            if (firstOnly) {
                                // only the first item is wanted
                                return SingletonIterator.makeIterator(value[snum]);
                            } else {
                                // The item is added once, and the scan moves on to the next item.
                                index.add(value[snum]);
                                continue items;
                            }
                        }
                    }

                }

            }
        }
        // The result is in array order and holds each selected item once.
        return new ListIterator<>(index);
    }

}
