package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * saxon:group-starting(). The implementation is a lazy iterator that accesses the
 * input sequence only when the output iterator is progressed
 */

public class GroupStarting extends SystemFunction {

    public Sequence<ArrayItem> call(XPathContext context, Sequence[] arguments) throws XPathException {
        Sequence<?> input = arguments[0];
        final Function function = (Function)arguments[1].head();
        // The input is not read here; items are pulled from it only as groups are requested from
        // the returned sequence.
        return new LazySequence<>(
                new GroupStartingFunctionIterator(input.iterate(), function, context));
    }

    private static class GroupStartingFunctionIterator implements SequenceIterator<ArrayItem> {

        private SequenceIterator<?> baseIterator;
        private Function function;
        private XPathContext context;
        /**
         * An item that passed the test and was already read from the base iterator; it is held
         * back because it starts the next group.
         */
        private Item pending = null;
        private boolean finished = false;

        /**
         * Create an iterator that splits the items of a base iterator into groups, starting
         * a new group at each item for which the function returns true
         *
         * @param in       the base iterator
         * @param f        the function to be applied to each item of the base iterator
         */

        public GroupStartingFunctionIterator(SequenceIterator<?> in, Function f, XPathContext context) {
            this.baseIterator = in;
            this.function = f;
            this.context = context;
        }

        /**
         * Get the next item in the sequence. <BR>
         *
         * @return the next Item.
         * @throws XPathException if any dynamic error occurs evaluating the
         *                                  function
         */

        public ArrayItem next() throws XPathException {
            // Set once the last group has been returned, so later calls return null instead of a
            // further empty array.
            if (finished) {
                return null;
            }

            List<Item<?>> group = new ArrayList<>();
            if (pending != null) {
                group.add(pending);
            }
            Item<?> item;
            while ((item = baseIterator.next()) != null) {
                // The function is called once per input item, in input order.
                Sequence<?> test = function.call(context, SequenceTool.fromItems(item));
                // Only the first item of the function result is tested for its effective boolean
                // value.
                boolean match = ExpressionTool.effectiveBooleanValue(test.head());
                if (match && !group.isEmpty()) {
                    // The matching item goes into no group yet; it opens the group returned by the
                    // next call. A matching first item opens the first group.
                    pending = item;
                    return makeSimpleArray(group);
                } else {
                    group.add(item);
                }
            }
            // end of input reached; an empty input gives no group
            pending = null;
            finished = true;
            return group.isEmpty() ? null : makeSimpleArray(group);
        }

        private SimpleArrayItem makeSimpleArray(List<Item<?>> group) {
            try {
                return SimpleArrayItem.makeSimpleArrayItem(new ListIterator<Item<?>>(group));
            } catch (XPathException e) {
                // The array is built from an in-memory list, so the checked exception is rethrown
                // unchecked rather than declared.
                throw new AssertionError(e); // can't actually happen
            }
        }

        /**
         * Close the iterator
         */

        public void close() {
            baseIterator.close();
        }

        public int getProperties() {
            return 0;
        }

    }

}
