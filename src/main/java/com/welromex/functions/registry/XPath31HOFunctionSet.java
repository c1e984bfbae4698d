/*
 * Extends the XPath 3.0 higher-order library with the XPath 3.1 additions and implements two of
 * them. The singleton is built over the host XPath 3.1 library with the XPath 3.1 flag set, so the
 * parent constructor calls back into registerXPath31Functions on the instance being built. Sort3
 * runs the key function once per item, then stably sorts item positions by the collected keys.
 * RandomNumberGenerator derives every value of its map from one seeded Random, so a given seed
 * always rebuilds the same map.
 */
package com.welromex.functions.registry;

import com.welromex.functions.hof.CurriedFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicSortComparer;
import net.sf.saxon.functions.ApplyFn;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * The XPath 3.1 function library with the higher-order functions: those of XPath 3.0 plus
 * sort#3 (sorting by a key function), apply and random-number-generator.
 */
public class XPath31HOFunctionSet extends XPath30HOFunctionSet {

    /**
     * Eagerly built: the parent constructor imports the host 3.1 functions, registers the 3.0
     * higher-order ones, then the 3.1 ones below.
     */
    private static final XPath31HOFunctionSet THE_INSTANCE = new XPath31HOFunctionSet();

    /**
     * Get the singleton instance
     *
     * @return the XPath 3.1 function library with higher-order functions
     */
    public static XPath31HOFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private XPath31HOFunctionSet() {
        // Passing true makes the parent constructor call registerXPath31Functions on this
        // instance.
        super(XPath31FunctionSet.getInstance(), true);
    }

    /**
     * Register the higher-order functions that XPath 3.1 adds
     *
     * @param set the function library to which they are added
     */
    static void registerXPath31Functions(XPath30HOFunctionSet set) {
        int hof31 = XPATH31 | HOF;
        set.registerFunction("sort", 3, Sort3.class, AnyItemType.getInstance(), STAR, hof31, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, OPT, null)
                .arg(2, new SpecificFunctionType(new SequenceType[]{SequenceType.SINGLE_ITEM},
                        SequenceType.makeSequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE)),
                        ONE, null);
        set.registerFunction("apply", 2, ApplyFn.class, AnyItemType.getInstance(), STAR, hof31, 0)
                .arg(0, AnyFunctionType.getInstance(), ONE, null)
                .arg(1, ArrayItemType.ANY_ARRAY_TYPE, ONE, null);
        // The zero-arity form reads the execution's current date-time in call(), while the
        // one-arity form depends only on its argument.
        set.registerFunction("random-number-generator", 0, RandomNumberGenerator.class, MapType.ANY_MAP_TYPE, ONE,
                hof31, LATE);
        set.registerFunction("random-number-generator", 1, RandomNumberGenerator.class, MapType.ANY_MAP_TYPE, ONE,
                hof31, 0)
                .arg(0, BuiltInAtomicType.ANY_ATOMIC, OPT, null);
    }

    /**
     * fn:sort($input, $collation, $key): the input sorted stably by the atomized results of the
     * key function, compared item by item as sequences
     */
    public static class Sort3 extends SystemFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Item collationArg = args[1].head();
            // An empty collation argument falls back to the default collation of the retained
            // static context.
            String collationName = collationArg == null
                    ? getRetainedStaticContext().getDefaultCollationName()
                    : collationArg.getStringValue();
            StringCollator collator = context.getConfiguration().getCollation(
                    collationName, getStaticBaseUriString(), "FOCH0002");
            AtomicComparer comparer = AtomicSortComparer.makeSortComparer(
                    collator, StandardNames.XS_ANY_ATOMIC_TYPE, context);
            Function key = (Function) args[2].head();
            List<Item> items = new ArrayList<>();
            List<List<AtomicValue>> keys = new ArrayList<>();
            SequenceIterator<?> iter = args[0].iterate();
            Item item;
            while ((item = iter.next()) != null) {
                List<AtomicValue> k = new ArrayList<>();
                // Each result item of the key is atomized into the key list, so a key function
                // returning () gives an empty list.
                SequenceIterator<?> ki = CurriedFunction.callFunction(key, context, new Sequence[]{item}).iterate();
                Item ka;
                while ((ka = ki.next()) != null) {
                    ka.atomize().iterate().forEachOrFail(v -> k.add(v));
                }
                items.add(item);
                keys.add(k);
            }
            // Positions are sorted instead of items so each item stays paired with its key.
            // Arrays.sort on an object array is stable, so keys [2], [1], [2] give order 1, 0, 2
            // and equal keys keep input order.
            Integer[] order = new Integer[items.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            try {
                java.util.Arrays.sort(order, (a, b) -> compareKeys(keys.get(a), keys.get(b), comparer));
            } catch (IllegalStateException e) {
                // The comparator cannot throw the checked XPathException, so compareKeys wraps it
                // in IllegalStateException and it is unwrapped here; both wrapping paths in
                // compareKeys supply an XPathException as the cause.
                throw (XPathException) e.getCause();
            }
            List<Item> result = new ArrayList<>(order.length);
            for (Integer i : order) {
                result.add(items.get(i));
            }
            return new SequenceExtent(result);
        }

        private static int compareKeys(List<AtomicValue> a, List<AtomicValue> b, AtomicComparer comparer) {
            try {
                // Keys compare position by position and the first unequal pair decides; if all
                // shared positions are equal the shorter list sorts first, so [1] precedes [1, 2]
                // and an empty key precedes any non-empty one.
                for (int i = 0; i < a.size() && i < b.size(); i++) {
                    int c = comparer.compareAtomicValues(a.get(i), b.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(a.size(), b.size());
            } catch (ClassCastException e) {
                throw new IllegalStateException(new XPathException(
                        "sort(): the sort keys " + a + " and " + b + " are not comparable", "XPTY0004"));
            } catch (XPathException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * fn:random-number-generator($seed?): a map holding a random number ("number"), a function
     * returning the next generator ("next"), and a function returning a random permutation of a
     * sequence ("permute"). The same seed gives the same results; without a seed, the seed is
     * taken from the current date and time of the execution, so that it is stable within it.
     */
    public static class RandomNumberGenerator extends SystemFunction {
        private static final SpecificFunctionType NEXT_TYPE =
                new SpecificFunctionType(new SequenceType[0], MapType.SINGLE_MAP_ITEM);
        private static final SpecificFunctionType PERMUTE_TYPE =
                new SpecificFunctionType(new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE);

        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Item seed = args.length == 0 ? null : args[0].head();
            // Without a seed the current date-time of the execution is used, which stays fixed
            // within one execution. With a seed only the hashCode of its string value counts, so
            // seeds with equal string values give identical generators.
            long seedValue = seed == null
                    ? context.getCurrentDateTime().getCalendar().getTimeInMillis()
                    : ((AtomicValue) seed).getStringValue().hashCode();
            return makeGenerator(seedValue);
        }

        private static MapItem makeGenerator(long seed) {
            // The number and both derived seeds are drawn from this Random in a fixed order;
            // changing that order changes every value produced for a given seed.
            Random random = new Random(seed);
            double number = random.nextDouble();
            long nextSeed = random.nextLong();
            long permuteSeed = random.nextLong();
            DictionaryMap map = new DictionaryMap();
            map.initialPut("number", new DoubleValue(number));
            // The next generator is built only when this function is called, from nextSeed, so a
            // chain of next calls is reproducible from the first seed.
            map.initialPut("next", new CallableFunction(0, (context, args) -> makeGenerator(nextSeed), NEXT_TYPE));
            map.initialPut("permute", new CallableFunction(1, (context, args) -> {
                List<Item> items = new ArrayList<>();
                args[0].iterate().forEachOrFail(items::add);
                // A new Random from permuteSeed on each call means the same generator permutes
                // equal-length inputs in the same way every time.
                Collections.shuffle(items, new Random(permuteSeed));
                return new SequenceExtent(items);
            }, PERMUTE_TYPE));
            return map;
        }
    }
}
