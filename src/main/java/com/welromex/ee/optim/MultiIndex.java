package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntArraySet;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.MonotonicIntSet;

/**
 * Index for searching a sequence for an item with a given value, by maintaining a hashmap
 * keyed by comparison key, giving a list of matching items. This is specialized to the case
 * of a sequence comparison, where the search key is a sequence of values rather than a single
 * value, and we have to handle the case where the types of the search key differ from the types
 * of entries in the sequence
 */
public class MultiIndex<T extends Item<?>>  {

    // Indexed list of values. At the implementation level it's sufficient to index
    // the items by their position, rather than to keep a second copy

    private GroundedValue<T> indexedValue;

    /**
     * Callback run once for each distinct primitive type met while building an index; it throws to
     * reject a type that cannot be compared with the value being sought.
     */
    private interface PrimitiveTypeTester {
        void test(BuiltInAtomicType indexedType) throws XPathException;
    }

    /**
     * Representation of an index of the used value
     */

    private static class ValueIndex {
        // The primitive type used to construct this index
        public BuiltInAtomicType untypedType;
        // The primitive types for values found in the indexed sequence
        public IntSet typesPresent;
        // The types already checked for comparison to the typesPresent
        public IntSet typesChecked;
        // The content of the index: a map from the comparison key of the lookup value
        // to a list of items in the indexed value having that value, represented by an
        // IntSet of items in the indexed sequence
        public HashMap<AtomicMatchKey, MonotonicIntSet> index;

        /**
         * typesPresent starts empty and is replaced by buildIndex once the scan is done;
         * typesChecked grows as later lookups check their types against typesPresent.
         */
        public ValueIndex(BuiltInAtomicType untypedType, HashMap<AtomicMatchKey, MonotonicIntSet> index) {
            this.untypedType = untypedType;
            this.typesPresent = new IntArraySet();
            this.typesChecked = new IntArraySet();
            this.index = index;
        }
    }

    /**
     * List of indexes built to document, for use with different untyped conversion types.
     * This is generally a short list: it is generally the case that most searches use the same
     * conversion type, so we don't have to build the index more than once
     */
    private List<ValueIndex> indexList = new ArrayList<>(4);

    /**
     * Create an index for a supplied value: the index is built lazily
     *
     * @param indexedValue the sequence to be indexed
     */

    public MultiIndex(GroundedValue<T> indexedValue) {
        this.indexedValue = indexedValue;
    }

    /**
     * Build an index to the underlying value, for use handling untyped values
     *
     * @param use            an expression to be evaluated against each item in the sequence, to select
     *                       the items that will be indexed
     * @param untypedType    the target type to be used for converting untypedAtomic values
     * @param tester         a tester to be applied to the type of each value found in the indexed sequence
     * @param context        The XPath evaluation context
     * @param collator collation to be used
     * @return the constructed index
     * @throws XPathException if any dynamic error occurs
     */
    private ValueIndex buildIndex(Expression use,
                                  BuiltInAtomicType untypedType,
                                  PrimitiveTypeTester tester,
                                  XPathContext context,
                                  StringCollator collator) throws XPathException {

        // used to build the index:
        HashMap<AtomicMatchKey, MonotonicIntSet> index = new HashMap<AtomicMatchKey, MonotonicIntSet>(100);

        // One index is built per conversion type for untypedAtomic values, because the same
        // untyped string can give a different key under each type (for example as a double or as a
        // string).
        ValueIndex vi = new ValueIndex(untypedType, index);

        // A hash set is used during the scan for cheap duplicate detection; it is copied into the
        // compact IntArraySet at the end.
        IntHashSet typesPresent = new IntHashSet(4);

        XPathContext c2 = context.newContext();
        // Focus tracking lets the use expression see each item as its context item, with
        // position() available.
        FocusIterator iter = c2.trackFocus(indexedValue.iterate());
        // pos is the zero-based position of the current item in indexedValue; the index stores
        // positions rather than the items themselves.
        int pos = 0;
        ConversionRules rules = context.getConfiguration().getConversionRules();
        // The converter is obtained once and reused for every untypedAtomic value in the sequence.
        StringConverter untypedConverter = untypedType.getStringConverter(rules);
        int implicitTimezone = context.getImplicitTimezone();
        // One item can give zero, one or many atomic values; each value maps back to the same pos,
        // so an item can appear under several keys.
        while (iter.next() != null) {
            SequenceIterator<?> vals = use.iterate(c2);
            AtomicValue val;
            while ((val = (AtomicValue) vals.next()) != null) {
                AtomicValue val2 = val;
                if (val instanceof UntypedAtomicValue) {
                    ConversionResult result = untypedConverter.convert((UntypedAtomicValue) val);
                    // A failed conversion is raised as FORG0001 instead of being skipped, so an
                    // unconvertible untyped value fails the comparison rather than silently not
                    // matching.
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + untypedType.getDisplayName()
                                + " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException de = new XPathException(msg);
                        de.setErrorCode("FORG0001");
                        de.setXPathContext(context);
                        throw de;
                    }
                    val2 = (AtomicValue) result;
                }
                // The tester runs only the first time a primitive type is seen, so its cost grows
                // with the number of distinct types, not with the number of values.
                boolean added = typesPresent.add(val2.getPrimitiveType().getFingerprint());
                if (added) {
                    // The tester receives the type before conversion, so an untypedAtomic entry is
                    // reported as UNTYPED_ATOMIC; both testers treat that type specially.
                    tester.test(val.getPrimitiveType());
                }
                final AtomicMatchKey x = val2.getXPathComparable(false, collator, implicitTimezone);
                // Values with equal comparison keys share one set of positions. Positions are
                // added in increasing order, which suits MonotonicIntSet.
                MonotonicIntSet list = index.get(x);
                if (list == null) {
                    list = new MonotonicIntSet();
                    index.put(x, list);
                }
                // If one item yields the same key twice, the same pos is added twice; the set
                // keeps it only once as far as matching is concerned.
                list.add(pos);
            }
            pos++;
        }

        // Replaces the empty set made by the constructor with the types actually found during the
        // scan.
        vi.typesPresent = new IntArraySet(typesPresent);
        return vi;
    }

    /**
     * Locate an existing index for the underlying sequence, using the same comparison type
     * for untyped atomic values
     *
     * @param soughtType the untyped atomic type for which an index is required
     * @return the corresponding index if it exists, or null otherwise
     */

    private ValueIndex findIndex(BuiltInAtomicType soughtType) {
        // Searches from the newest entry back, so an index built recently is found first. The list
        // is short, so a linear scan is enough.
        for (int i = indexList.size() - 1; i >= 0; i--) {
            ValueIndex vi = indexList.get(i);
            if (vi.untypedType.equals(soughtType)) {
                return vi;
            }
        }
        return null;
    }

    /**
     * Find items in the index of the indexed value, by matching the values obtained by evaluating
     * a supplied expression for each item, against a set of values supplied in a sequence. If any
     * match exists, all matching items are returned. This method performs consistency checks between
     * the supplied values and those in the index (though at present it is not completely foolproof).
     * <p>
     * This method operates in two modes. In general comparison, the match is considered to have
     * succeeded if any value supplied by the caller is comparable to the value obtained from
     * evaluating the expression against any item in the indexed value; untypedAtomic values being
     * allowed to match both numeric and string values. In value comparison, two different rules
     * apply: in this case all values must be comparable. Untyped values are compared as if they
     * were strings. This method can tell which rule to apply because the caller must be evaluating
     * a general comparison or a value comparison (this code is untyped, so there's no difference
     * at this level between eq and =).
     *
     * @param use            XPath expression to be evaluated for each item in the indexed value
     * @param values         sequence of values to be searched for
     * @param convertUntypedToOther true if untypedAtomic values in the supplied sequence are to be compared
     *                       like other types (e.g. converted to double if the other types are numeric),
     *                       false if they are always to be compared like strings
     * @param firstOnly      if true, return as soon as one match is found
     * @param collator       collation in use
     * @param context        the XPath evaluation context
     * @return each item in the indexed value that has one of the atomic values in $values
     * @throws XPathException if type errors occur between different values in the index, between
     *                        values supplied in the index, or between a value supplied in the index
     *                        and a value supplied in the sequence
     */

    public SequenceIterator<T> findItems(
            Expression use,
            SequenceIterator<? extends AtomicValue> values,
            boolean convertUntypedToOther,
            boolean firstOnly,
            StringCollator collator, XPathContext context) throws XPathException {

        // Stays null until the first match; null and empty both lead to an empty result.
        IntSet selectedItems = null;

        AtomicValue value;
        ConversionRules rules = context.getConfiguration().getConversionRules();
        int implicitTimezone = context.getImplicitTimezone();

        while ((value = values.next()) != null) {

            BuiltInAtomicType prim, soughtType;
            // In general comparison the index is keyed by the sought value's own primitive type,
            // with INTEGER widened to DECIMAL so integer and decimal lookups share one index. In
            // value comparison untyped values are always compared as strings.
            if (convertUntypedToOther) {
                prim = value.getPrimitiveType();
                if (prim.equals(BuiltInAtomicType.INTEGER)) {
                    prim = BuiltInAtomicType.DECIMAL;
                }
            } else {
                prim = BuiltInAtomicType.STRING;
            }
            // soughtType keeps the unwidened type of the value and is used for type checks; prim
            // chooses the index.
            soughtType = value.getPrimitiveType();

            // find an index for the untyped value, building it if necessary
            ValueIndex vi = findIndex(prim);
            // The tester captures the soughtType of the value that triggered the build, so that
            // build only checks types against this first value. Later values are checked in the
            // else-if and else branches below.
            if (vi == null) {
                PrimitiveTypeTester tester = null;
                if (convertUntypedToOther) {
                    tester = indexedType -> {
                        // An untypedAtomic on either side is exempt here, because it is converted
                        // rather than compared directly.
                        if (!(indexedType == BuiltInAtomicType.UNTYPED_ATOMIC || soughtType == BuiltInAtomicType.UNTYPED_ATOMIC)) {
                            if (!Type.isGuaranteedComparable(indexedType, soughtType, false)) {
                                String message = "General comparison: cannot compare " + indexedType + " to " + soughtType;
                                XPathException err = new XPathException(message);
                                err.setErrorCode("XPTY0004");
                                err.setIsTypeError(true);
                                throw err;
                            }
                        }
                    };
                } else {
                    // For value comparison untypedAtomic counts as string on both sides before the
                    // comparability check.
                    tester = indexedType -> {

                        BuiltInAtomicType it = indexedType;
                        if (it == BuiltInAtomicType.UNTYPED_ATOMIC) {
                            it = BuiltInAtomicType.STRING;
                        }
                        BuiltInAtomicType st = soughtType;
                        if (st == BuiltInAtomicType.UNTYPED_ATOMIC) {
                            st = BuiltInAtomicType.STRING;
                        }
                        if (!Type.isGuaranteedComparable(it, st, false)) {
                            String message = "Value comparison: cannot compare " + indexedType + " to " + soughtType;
                            XPathException err = new XPathException(message);
                            err.setErrorCode("XPTY0004");
                            err.setIsTypeError(true);
                            throw err;
                        }
                    };
                }
                // Building the index also checks the types, so the first lookup for each
                // conversion type pays for a full scan.
                vi = buildIndex(use, prim, tester, context, collator);
                indexList.add(vi);
            } else if (soughtType == BuiltInAtomicType.UNTYPED_ATOMIC) {
                // no need to do type checking
            } else {
                // Each sought type is checked once per index against every type present; the
                // result is cached in typesChecked.
                final int fps = soughtType.getFingerprint();
                if (!(vi.typesChecked).contains(fps)) {
                    for (IntIterator ii = vi.typesPresent.iterator(); ii.hasNext(); ) {
                        int type = ii.next();
                        BuiltInAtomicType indexedType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                        if (!Type.isGuaranteedComparable(soughtType, indexedType, false)) {
                            String message = "Cannot compare " + indexedType + " to " + soughtType;
                            XPathException err = new XPathException(message);
                            err.setErrorCode("XPTY0004");
                            err.setIsTypeError(true);
                            throw err;
                        }
                    }
                    vi.typesChecked.add(fps);
                }
            }


            // if the user-supplied lookup sequence contains untypedAtomic values, we convert them to all the comparison
            // types that exist in the indexed sequence
            if (prim.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                // An untyped lookup value is converted to every type present in the index and
                // matched under each, so an untyped value such as "1" can match both a numeric and
                // a string entry.
                for (IntIterator ii = vi.typesPresent.iterator(); ii.hasNext(); ) {
                    int type = ii.next();
                    BuiltInAtomicType requiredType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                    ConversionResult result = Converter.convert(value, requiredType, rules);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + requiredType.getDisplayName()
                                + " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException de = new XPathException(msg);
                        de.setErrorCode("FORG0001");
                        de.setXPathContext(context);
                        throw de;
                    }
                    AtomicValue conv = (AtomicValue) result;
                    // The keys must come from the same getXPathComparable arguments (false,
                    // collator, implicit timezone) that buildIndex used, or no lookup will match.
                    IntSet list = vi.index.get(conv.getXPathComparable(false, collator, implicitTimezone));
                    if (list != null) {
                        if (selectedItems == null) {
                            // The set is copied before any union so that the sets held in the
                            // index are never changed through selectedItems.
                            selectedItems = list.copy();
                        } else {
                            selectedItems = selectedItems.union(list);
                        }
                    }
                }
            } else {
                IntSet list = vi.index.get(value.getXPathComparable(false, collator, implicitTimezone));
                if (list != null) {
                    if (selectedItems == null) {
                        selectedItems = list.copy();
                    } else {
                        selectedItems = selectedItems.union(list);
                    }
                }
            }
            // With firstOnly, the first position in the matched set is returned and the remaining
            // search values are not examined.
            if (firstOnly && selectedItems != null && !selectedItems.isEmpty()) {
                IntIterator it = selectedItems.iterator();
                if (it.hasNext()) {
                    return singletonIterator(it.next());
                }
            }
        }

        if (selectedItems == null) {
            return EmptyIterator.emptyIterator();
        }

        // A single match is returned as a singleton iterator, avoiding the more general
        // selected-items iterator.
        int size = selectedItems.size();
        if (size == 0) {
            return EmptyIterator.emptyIterator();
        }
        if (size == 1) {
            IntIterator it = selectedItems.iterator();
            if (it.hasNext()) {
                return singletonIterator(it.next());
            }
        }

        return new SelectedItemsIterator<T>(indexedValue, selectedItems);
    }

    /**
     * Treats the item itself as a one-item grounded value, so iterating it gives just that item.
     */
    private UnfailingIterator<T> singletonIterator(int pos) throws XPathException {
        T item = SequenceTool.itemAt(indexedValue, pos);
        GroundedValue<T> gv = (GroundedValue)item;
        return gv.iterate();
    }

    /**
     * Delivers items of indexedValue in the order the IntSet iterator yields their positions.
     * Because the set size is known, the length and lookahead can be reported.
     */
    public static class SelectedItemsIterator<T extends Item<?>> implements SequenceIterator<T>, LastPositionFinder, LookaheadIterator<T> {

        IntSet selection;
        IntIterator iter;
        /**
         * current holds the position of the item most recently returned; it starts at 0 before any
         * call to next().
         */
        int current = 0;
        GroundedValue<T> indexedValue;

        public SelectedItemsIterator(GroundedValue<T> indexedValue, IntSet selection) {
            this.indexedValue = indexedValue;
            this.selection = selection;
            iter = selection.iterator();
        }

        /**
         * Determine whether there are more items to come. Note that this operation
         * is stateless and it is not necessary (or usual) to call it before calling
         * next(). It is used only when there is an explicit need to tell if we
         * are at the last element.
         *
         * @return true if there are more items in the sequence
         */

        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public T next() throws XPathException {
            if (iter.hasNext()) {
                current = iter.next();
                return SequenceTool.itemAt(indexedValue, current);
            } else {
                // Returns null once the positions are used up, which marks the end of the
                // sequence.
                return null;
            }
        }

        @Override
        public void close() {
        }

        @Override
        public int getLength() throws XPathException {
            // The length is the size of the selection, whatever has been consumed so far.
            return selection.size();
        }

        @Override
        public int getProperties() {
            return LAST_POSITION_FINDER | LOOKAHEAD;
        }

    }
}
