/*
 * Holds a sequence as an array plus a length and answers equality searches on it by keeping one
 * MultiIndex per distinct use expression, created on first request. findItems chooses or creates
 * the index while locked on this value, then hands the search to that index along with the
 * comparer's collator.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class IndexedValue<T extends Item<?>> extends SearchableValue<T> {

    /**
     * Parallel lists: the use expression at position i is served by the index at position i;
     * entries are only ever appended.
     */
    private List<Expression> indexedExpressions = new ArrayList<>(3);
    private List<MultiIndex> indexes = new ArrayList<MultiIndex>(3);

    IndexedValue(T[] array, int end) {
        this.value = array;
        this.end = end;
    }

    public SequenceIterator<T> findItems(Expression use,
                                         SequenceIterator<? extends AtomicValue> values,
                                         boolean convertUntypedToOther,
                                         boolean firstOnly,
                                         AtomicComparer comparer, XPathContext context) throws XPathException {
        MultiIndex index = null;
        // Locking keeps the two lists in step when several callers search the same value at once.
        synchronized (this) {
            // See whether we've already seen any of the expressions we know about
            for (int i=0; i<indexedExpressions.size(); i++) {
                Expression si = indexedExpressions.get(i);
                if (si == use) {
                    index = indexes.get(i);
                    break;
                }
            }
            // If not, see whether any of them is equal to this one
            if (index == null) {
                for (int i=0; i<indexedExpressions.size(); i++) {
                    Expression si = indexedExpressions.get(i);
                    if (si.isEqual(use)) {
                        index = indexes.get(i);
                        // An equal but separate expression is stored as an alias, so a later call
                        // with this same object matches the cheaper identity check above.
                        indexedExpressions.add(use);
                        indexes.add(index);
                        break;
                    }
                }
            }
            // If this is still a case we haven't seen before, then make a new one
            if (index == null) {
                index = new MultiIndex<T>(this);
                indexedExpressions.add(use);
                indexes.add(index);
            }
        }
        // The search itself runs outside the lock.
        return index.findItems(use, values, convertUntypedToOther, firstOnly,
                    comparer.getCollator(), context);
    }

}
