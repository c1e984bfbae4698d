/*
 * Decides an XPath general comparison when one operand arrives as pushed items and the other is
 * evaluated in full on demand. The first pushed item triggers a single evaluation of the pulled
 * operand into a table of comparison keys grouped by primitive type, with untyped values also
 * converted into the other types present; later items add type slots as needed. Each pushed item
 * is tested against the table, and the first success writes true downstream, closes it and signals
 * the terminator to stop the stream. If no item succeeds, close writes false. open must come
 * before processItem, and it discards any table left from an earlier run.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

/**
 * This feed makes a decision for a GeneralComparison expression, in which one operand is pushed one item at a time,
 * and the other is pulled in its entirety
 */

public class GeneralComparisonFeed extends ItemFeed {

    /**
     * Set once a true result has been written; later items are ignored and close writes nothing
     * more.
     */
    private boolean done = false;
    private Expression pullOperand;

    /**
     * Always read as pushed value on the left and pulled value on the right: when the pushed
     * operand is the right-hand argument (pushedArg 1) the constructor inverts it, so "$pulled <
     * $pushed" is evaluated as pushed > pulled.
     */
    private int operator;
    /**
     * Untyped atomic values from the pulled operand, kept so they can be converted into any
     * primitive type first seen in a later pushed item.
     */
    private List<UntypedAtomicValue> untypedValues;
    /**
     * Keyed by type fingerprint; each set holds comparison keys of pulled values in that type.
     * Numeric values of every subtype share the xs:double slot, so an integer 3 and a double 3.0e0
     * land in the same set. Null until the first pushed item arrives.
     */
    private IntHashMap<Set<AtomicMatchKey>> lookupTable;
    private int implicitTimezone;
    private StringCollator collator;

    public GeneralComparisonFeed(Expression expr, int pushedArg, Feed result, XPathContext context) {
        super(expr, result, context);
        GeneralComparison gc = (GeneralComparison) getExpression();
        collator = gc.getAtomicComparer().getCollator();
        operator = gc.getSingletonOperator();
        if (pushedArg == 1) {
            operator = Token.inverse(operator);
        }
        // Whichever operand is not pushed is the one evaluated in full; pushedArg 0 means the left
        // side is pushed, so the right side is pulled.
        pullOperand = pushedArg == 0 ? gc.getRhsExpression() : gc.getLhsExpression();
        implicitTimezone = context.getImplicitTimezone();
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Clearing the table here makes each opening evaluate the pulled operand again rather than
        // reuse keys from a previous run.
        done = false;
        lookupTable = null;
    }


    @Override
    public void processItem(Item<?> item) throws XPathException {
        if (done) {
            return;
        }
        XPathContext context = getContext();
        ConversionRules rules = context.getConfiguration().getConversionRules();
        // FEQ and FNE are the equality tests; the others are ordering comparisons
        final boolean ordered = operator != Token.FEQ && operator != Token.FNE;
        AtomicValue next = (AtomicValue) item;
        // Ordering comparisons need keys that support compareTo, which testValue relies on;
        // equality tests need only equals and hashCode.
        final AtomicMatchKey k1 = next.getXPathComparable(ordered, collator, implicitTimezone);
        BuiltInAtomicType matchType;
        // Numeric values map to xs:double so they are looked up in the same slot as numeric pulled
        // values.
        if (next instanceof NumericValue) {
            matchType = BuiltInAtomicType.DOUBLE;
        } else {
            matchType = ((AtomicValue) item).getPrimitiveType();
        }
        if (lookupTable == null) {
            lookupTable = new IntHashMap<Set<AtomicMatchKey>>(4);
            untypedValues = new ArrayList<UntypedAtomicValue>(4);
            Set<AtomicMatchKey> strings = new HashSet<AtomicMatchKey>(10);
            // Slot XS_UNTYPED_ATOMIC holds the keys of the untyped pulled values themselves.
            lookupTable.put(StandardNames.XS_UNTYPED_ATOMIC, strings);
            Set<AtomicMatchKey> typed = null;
            // An untyped pushed item gets no typed slot of its own; at lookup time it is converted
            // into each existing slot instead.
            if (!(next instanceof UntypedAtomicValue)) {
                typed = new HashSet<AtomicMatchKey>(10);
                lookupTable.put(matchType.getFingerprint(), typed);
            }
            final SequenceIterator comparand = pullOperand.iterate(context);
            AtomicValue val;
            while ((val = (AtomicValue) comparand.next()) != null) {
                if (val instanceof UntypedAtomicValue) {
                    untypedValues.add((UntypedAtomicValue) val);
                    strings.add(((UntypedAtomicValue) val).getXPathComparable(ordered, collator, implicitTimezone));
                    if (typed != null) {
                        AtomicValue cval = Converter.convert(val, matchType, rules);
                        typed.add(cval.getXPathComparable(ordered, collator, implicitTimezone));
                        if (matchType != BuiltInAtomicType.UNTYPED_ATOMIC) {
                            strings.add(val.getXPathComparable(ordered, collator, implicitTimezone));
                        }
                    }
                } else {
                    BuiltInAtomicType prim;
                    if (val instanceof NumericValue) {
                        prim = BuiltInAtomicType.DOUBLE;
                    } else {
                        prim = val.getPrimitiveType();
                    }
                    Set<AtomicMatchKey> keys = lookupTable.get(prim.getFingerprint());
                    if (keys == null) {
                        keys = new HashSet<AtomicMatchKey>(10);
                        lookupTable.put(prim.getFingerprint(), keys);
                    }
                    keys.add(val.getXPathComparable(ordered, collator, implicitTimezone));
                }
            }

            // If there are any untyped atomic values,
            // we need to expand the values to other primitive types.

            for (UntypedAtomicValue untypedVal : untypedValues) {
                IntIterator types = lookupTable.keyIterator();
                while (types.hasNext()) {
                    int type = types.next();
                    Set<AtomicMatchKey> keys = lookupTable.get(type);
                    BuiltInAtomicType atomicType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                    keys.add(Converter.convert(untypedVal, atomicType, rules).getXPathComparable(ordered, collator, implicitTimezone));
                }
            }
        } else {
            // table already exists
            Set<AtomicMatchKey> typed = lookupTable.get(matchType.getFingerprint());
            // A pushed item whose primitive type was not present when the table was built gets a
            // new slot filled from the retained untyped values only; typed pulled values of other
            // types are not added to it.
            if (typed == null) {
                // new primitive type that we haven't encountered before
                typed = new HashSet<AtomicMatchKey>(10);
                lookupTable.put(matchType.getFingerprint(), typed);
                // add conversions of all untyped values into this type
                for (UntypedAtomicValue val : untypedValues) {
                    AtomicValue cval = Converter.convert(val, matchType, rules);
                    typed.add(cval.getXPathComparable(ordered, collator, implicitTimezone));
                }
            }
        }
        Set<AtomicMatchKey> lookup = lookupTable.get(matchType.getFingerprint());
        // An untyped pushed item is converted to each type in the table and tested against that
        // type's set in turn, stopping at the first success.
        if (next instanceof UntypedAtomicValue) {
            IntIterator types = lookupTable.keyIterator();
            while (types.hasNext() && !done) {
                int t = types.next();
                AtomicValue converted = Converter.convert(next, (AtomicType) BuiltInType.getSchemaType(t), rules);
                lookup = lookupTable.get(t);
                if (lookup != null) {
                    testValue(lookup, converted.getXPathComparable(ordered, collator, implicitTimezone));
                }
            }
        } else {
            // Before testing, the pushed item's type must be comparable with every typed slot's
            // type; otherwise XPTY0004 is raised even when its own slot would have produced a
            // match.
            IntIterator types = lookupTable.keyIterator();
             while (types.hasNext() && !done) {
                int t = types.next();
                if (t != StandardNames.XS_UNTYPED_ATOMIC) {
                    BuiltInAtomicType u = (BuiltInAtomicType) BuiltInType.getSchemaType(t);
                    if (!(matchType == u) && !Type.isGuaranteedComparable(matchType, u, ordered)) {
                        throw new XPathException(
                                "Comparison between " +
                                        matchType.getDisplayName() + " and " + u.getDisplayName() + " is not allowed",
                                "XPTY0004", getExpression().getLocation());
                    }
                }
            }
            testValue(lookup, k1);
        }
    }

    /**
     * Tests one pushed key against one set of pulled keys under the operator; on success it writes
     * true, closes the downstream feed, drops the table and signals the terminator, so nothing
     * afterwards may write to the result.
     */
    private void testValue(Set<AtomicMatchKey> lookup, AtomicMatchKey k) throws XPathException {
        if (operator == Token.FEQ) {
            if (lookup.contains(k)) {
                done = true;
                getResult().processItem(BooleanValue.TRUE);
                getResult().close();
                lookupTable = null;
                getTerminator().terminate();
            }
            return;
        }
        if (operator == Token.FNE) {
            // FNE reports true when the set is not empty and does not hold exactly this one key.
            boolean identical = lookup.size() == 1 && lookup.contains(k);
            if (!lookup.isEmpty() && !identical) {
                done = true;
                getResult().processItem(BooleanValue.TRUE);
                getResult().close();
                lookupTable = null;
                getTerminator().terminate();
            }
            return;
        }
        boolean result;
        // Ordering operators scan the keys until one satisfies the operator; with FGT, k 5 and set
        // {7, 3}, the key 3 gives c > 0 and ends the scan with true.
        for (AtomicMatchKey k2 : lookup) {
            int c = ((Comparable) k).compareTo(k2);
            switch (operator) {
                case Token.FGT: result = (c > 0); break;
                case Token.FLT: result = (c < 0); break;
                case Token.FGE: result = (c >= 0); break;
                case Token.FLE: result = (c <= 0); break;
                default: result = false; break;
            }
            if (result) {
                done = true;
                getResult().processItem(BooleanValue.TRUE);
                getResult().close();
                lookupTable = null;
                getTerminator().terminate();
                break;
            }
        }
    }

    @Override
    public void close() throws XPathException {
        // When done is set, testValue has already closed the downstream feed, so returning here
        // avoids writing false or closing it a second time.
        if (done) {
            return;
        }
        // No pushed item matched, which includes the case where nothing was pushed at all, so the
        // comparison is false.
        getResult().processItem(BooleanValue.FALSE);
        super.close();
        lookupTable = null;
    }


}
