/*
 * Returns every input item whose computed key equals the greatest key, or the least key when the
 * function is called as lowest, keeping those items in input order. A single pass applies the key
 * function to each item, takes the first item of its result, and keeps a running best key plus the
 * list of items tied on it; a higher key discards that list. Keys are compared using the default
 * collation, and untyped keys are compared as doubles.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Implement extension functions saxon:highest() and saxon:lowest()
 * saxon:highest($input as item()*, $key as function) => items
 * saxon:lowest($input as item()*, $key as function) => items
 */

public class HighestOrLowest extends SystemFunction {

    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {

        Configuration config = context.getConfiguration();

        Function function;
        // With one argument the key defaults to data#1, so each item's atomized value is its key.
        if (arguments.length == 2) {
            function = (Function)arguments[1].head();
        } else {
            function = config.makeSystemFunction("data", 1);
        }

        Sequence[] args = new Sequence[1];
        AtomicValue maxSoFar = null;
        List<Item> highestSoFar = new ArrayList<>();
        // The collation is resolved once from the static context's default and reused for every
        // comparison; an unknown name fails with FOCH0002 before any input is read.
        StringCollator collator = config.getCollation(
                getRetainedStaticContext().getDefaultCollationName());
        if (collator == null) {
            XPathException e = new XPathException("Unknown collation " +
                    getRetainedStaticContext().getDefaultCollationName());
            e.setErrorCode("FOCH0002");
            throw e;
        }
        AtomicComparer comparer = new GenericAtomicComparer(collator, context);
        // Reversing the comparer lets the loop below keep one "greater replaces" rule for both
        // functions: for lowest, keys 3 and 2 compare with 2 as greater, so the item keyed 2 wins.
        if (getFunctionName().getLocalPart().equals("lowest")) {
            comparer = new DescendingComparer(comparer);
        }

        SequenceIterator iter = arguments[0].iterate();
        Item next;
        while ((next = iter.next()) != null) {
            args[0] = next;
            Sequence<?> key = dynamicCall(function, context, args);
            // Only the first item of the key is used, and an item whose key is empty is skipped
            // and never appears in the result.
            Item head = key.head();
            if (head != null) {
                if (head instanceof AtomicValue) {
                    AtomicValue keyVal = (AtomicValue) key.head();
                    // Converting untyped keys to double makes "10" rank above "9", where a string
                    // comparison would put "9" higher.
                    if (keyVal instanceof UntypedAtomicValue) {
                        // treat as a double
                        StringToDouble converter = context.getConfiguration().getConversionRules().getStringToDoubleConverter();
                        keyVal = new DoubleValue(converter.stringToNumber(keyVal.getStringValueCS()));
                    }
                    // Items with NaN keys never enter the result; if every key is NaN the result
                    // is empty.
                    if (keyVal.isNaN()) {
                        // these are ignored
                    } else if (!keyVal.getPrimitiveType().isOrdered(false)) {
                        XPathException de = new XPathException("Type " + keyVal.getPrimitiveType() + " is not an ordered type");
                        de.setErrorCode("FORG0006");
                        de.setIsTypeError(true);
                        de.setXPathContext(context);
                        throw de;
                    } else if (maxSoFar == null) {
                        // The first usable key starts the running maximum without any comparison.
                        highestSoFar.add(next);
                        maxSoFar = keyVal;
                    } else {
                        int result;
                        try {
                            result = comparer.compareAtomicValues(keyVal, maxSoFar);
                        } catch (ClassCastException e) {
                            // A ClassCastException from the comparer, raised when two keys cannot
                            // be compared with each other, is reported as FORG0006.
                            throw new XPathException(
                                    "Keys computed for " + getFunctionName().getDisplayName() + " are not comparable",
                                    "FORG0006");
                        }
                        // Example with keys 3, 5, 5, 2 for highest: 3 starts the list, 5 clears it
                        // and starts again, the second 5 ties and is added, and 2 compares lower
                        // and is dropped, so the two items keyed 5 are returned.
                        if (result > 0) {
                            highestSoFar.clear();
                            highestSoFar.add(next);
                            maxSoFar = keyVal;
                        } else if (result == 0) {
                            highestSoFar.add(next);
                        }
                    }
                } else {
                    throw new XPathException("Result of function supplied as second argument to " +
                            getFunctionName().getDisplayName() + " must be an atomic value", "XPTY0004");
                }
            }
        }

        // Ties are appended and a new maximum clears the list, so the items come back in input
        // order.
        return new SequenceExtent<>(highestSoFar);

    }

}
