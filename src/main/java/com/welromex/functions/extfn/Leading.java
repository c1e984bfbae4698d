package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * saxon:leading(). The implementation is a lazy iterator that accesses the
 * input sequence only when the output iterator is progressed
 */

public class Leading extends SystemFunction {

    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The predicate runs in a new clean context.
        XPathContext c2 = context.newCleanContext();

        Function function = arguments.length==2 ?
                (Function)arguments[1].head() : context.getConfiguration().makeSystemFunction("data", 1);
        return SequenceTool.toLazySequence(
                new LeadingIterator(arguments[0].iterate(), function, c2));
    }


    private static class LeadingIterator implements SequenceIterator {

        private SequenceIterator base;
        private Function function;
        private XPathContext context;
        private boolean exhausted = false;
        private Sequence[] args = new Sequence[1];

        /**
         * Create an iterator that delivers items of a base iterator up to, but not including,
         * the first item for which the function returns false
         *
         * @param base the base iterator
         * @param function the function to be applied to each item of the base iterator
         */

        public LeadingIterator(SequenceIterator base, Function function, XPathContext context) {
            this.base = base;
            this.function = function;
            this.context = context;
        }

        /**
         * Get the next item in the sequence. <BR>
         *
         * @return the next Item.
         * @throws XPathException if any dynamic error occurs evaluating the
         *                                  function
         */

        public Item next() throws XPathException {
            // Once an item fails the test, no further items are delivered. The failing item has
            // been consumed and is not returned.
            if (exhausted) {
                return null;
            }
            Item next = base.next();
            if (next == null) {
                return null;
            }
            args[0] = next;
            // The effective boolean value covers the whole result, so a result such as two atomic
            // values raises a dynamic error.
            boolean matches = ExpressionTool.effectiveBooleanValue(
                    dynamicCall(function, context, args).iterate());
            if (matches) {
                return next;
            } else {
                exhausted = true;
                // The base is closed at once so that no more input is read.
                base.close();
                return null;
            }
        }

        /**
         * Close the iterator
         */

        public void close() {
            base.close();
        }

        public int getProperties() {
            return 0;
        }
    }

}
