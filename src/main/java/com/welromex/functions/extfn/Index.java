/*
 * Builds a map from key values to the input items that produced them. Each input item is passed to
 * the supplied function, the result is atomized, and every resulting key maps to that item; a key
 * reached by several items maps to all of them in input order.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Chain;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ExternalObject;

/**
 * saxon:index() takes a sequence, and a function, and builds a map indexing the values.
 */

public class Index extends SystemFunction {

    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item arg1 = arguments[1].head();
        // A prepared expression wrapped as an external object is rejected with its own message
        // rather than the generic one used for other non-function arguments.
        if (arg1 instanceof ExternalObject) {
            Object o = ((ExternalObject) arg1).getObject();
            if (o instanceof Evaluate.PreparedExpression) {
                throw new XPathException("The function saxon:index() has changed to expect a function as its second argument");
            }
        }
        if (arg1 instanceof Function) {
            Function function = (Function) arg1;
            HashTrieMap imap = new HashTrieMap();
            // The one-element argument array is reused for every call, its slot overwritten with
            // each item in turn.
            Sequence<?>[] functionArgs = SequenceTool.makeSequenceArray(1);
            SequenceIterator<?> iter = arguments[0].iterate();
            Item<?> next;
            while ((next = iter.next()) != null) {
                functionArgs[0] = next;
                Sequence<?> keys = dynamicCall(function, context, functionArgs);
                // An empty key result leaves the item unindexed, while a function returning the
                // same key twice for one item adds that item twice under that key.
                SequenceIterator<AtomicValue> keyIterator = new AtomizingIterator(keys.iterate());
                AtomicValue key;
                while ((key = keyIterator.next()) != null) {
                    Sequence<?> existingVal = imap.get(key);
                    // The first item for a key is stored alone; a second turns the entry into a
                    // Chain of both, and later items are appended to that Chain in place, so the
                    // map is not re-put for them.
                    if (existingVal == null) {
                        imap.initialPut(key, next);
                    } else if (existingVal instanceof Chain) {
                        ((Chain) existingVal).append(next);
                    } else {
                        List<GroundedValue<?>> list = new ArrayList<>();
                        list.add(existingVal.materialize());
                        list.add(next.materialize());
                        imap.initialPut(key, new Chain(list));
                    }
                }
            }
            return imap;
        } else {
            XPathException err = new XPathException("Second argument of saxon:index must be a function item");
            err.setXPathContext(context);
            throw err;
        }

    }

}
