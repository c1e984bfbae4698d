/*
 * Computes min() or max() over a streamed argument by holding one running best value instead of
 * buffering the sequence. getFeedMaker attaches a MinimaxFeed to argument 0 and uses the default
 * handling for other arguments. For each item, the feed converts untyped values to double, records
 * whether doubles, floats or NaN appeared, and checks that the type is ordered. It then keeps
 * whichever item the comparer puts first; max works by reversing the comparer. On close it applies
 * the recorded promotions and sends the single result, or nothing, before closing the downstream
 * feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.CollatingFunctionFree;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Handler to stream min() or max()
 */
public class MinimaxStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Get a {@link FeedMaker} that will provide a push action on the data for the relevant
     * item. If more than one item is selected, the action will be repeated for each item.
     *
     * @param arg the matched argument
     * @return the action to be performed on every match
     * @throws net.sf.saxon.trans.XPathException
     *          if any error is detected
     */
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new MinimaxFeed(getExpression(), out, context);
    }

    private static class MinimaxFeed extends ItemFeed {

        /**
         * Running result: the item that sorts first under the comparer, which after reversal is
         * the largest for max; null until a usable item arrives.
         */
        private AtomicValue min;
        /**
         * Created on the second usable item and kept for the rest of the feed.
         */
        private AtomicComparer atomicComparer;
        /**
         * Set when any double or untyped input is seen; close then promotes the result to
         * xs:double.
         */
        private boolean foundDouble;
        private boolean foundFloat;
        /**
         * Set when a NaN is kept rather than ignored; close then returns NaN as the result.
         */
        private boolean foundNaN;
        /**
         * Common supertype of every accepted item's type, used in close to cast the result back.
         */
        private AtomicType lowestCommonSuperType;
        private boolean ignoreNaN;

        public MinimaxFeed(Expression expr, Feed result, XPathContext context) {
            super(expr, result, context);
        }

        /**
         * All running state is reset on each open, so a fresh evaluation never inherits a value
         * from an earlier one.
         */
        public void open(Terminator terminator) throws XPathException {
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            SystemFunction fn = call.getTargetFunction();
            // NaN is ignored only when the target is a Minimax whose isIgnoreNaN flag is set; a
            // collating variant never ignores it.
            ignoreNaN = fn instanceof Minimax && ((Minimax) call.getTargetFunction()).isIgnoreNaN();
            min = null;
            foundDouble = false;
            foundFloat = false;
            foundNaN = false;
            lowestCommonSuperType = null;
            getResult().open(terminator);
        }

        public void processItem(Item<?> item) throws XPathException {
            if (hasFailed()) {
                return;
            }
            AtomicValue value = (AtomicValue) item;
            TypeHierarchy th = getContext().getConfiguration().getTypeHierarchy();
            // Untyped values are compared as numbers: untyped "3.5" becomes the double 3.5 and
            // marks the result as double, while untyped "abc" raises FORG0001 and the item is
            // dropped.
            if (value instanceof UntypedAtomicValue) {
                try {
                    StringToDouble converter = getContext().getConfiguration().getConversionRules().getStringToDoubleConverter();
                    value = new DoubleValue(converter.stringToNumber(value.getStringValueCS()));
                    foundDouble = true;
                } catch (NumberFormatException e) {
                    XPathException de = new XPathException("Failure converting " + Err.wrap(value.getStringValueCS()) + " to a number");
                    de.setErrorCode("FORG0001");
                    de.setXPathContext(getContext());
                    dynamicError(de);
                    return;
                }
            } else if (value instanceof DoubleValue) {
                foundDouble = true;
            } else if (value instanceof FloatValue) {
                foundFloat = true;
            }
            // A NaN skips the ordered-type check, and unless it is ignored it still goes through
            // the comparison below; close replaces the result with NaN in any case.
            if (value.isNaN()) {
                if (ignoreNaN) {
                    return;
                }
                foundNaN = true;
            } else if (!value.getPrimitiveType().isOrdered(false)) {
                XPathException de = new XPathException("Type " + value.getPrimitiveType() + " is not an ordered type");
                de.setErrorCode("FORG0006");
                de.setIsTypeError(true);
                de.setXPathContext(getContext());
                dynamicError(de);
                return;
            }

            // The first usable item becomes the result without any comparison, so a single-item
            // input never builds a comparer.
            if (min == null) {
                min = value;
                lowestCommonSuperType = value.getItemType();
            } else {
                if (atomicComparer == null) {
                    SystemFunctionCall call = (SystemFunctionCall) getExpression();
                    SystemFunction targetFunction = call.getTargetFunction();
                    boolean isMax = false;
                    if (targetFunction instanceof Minimax) {
                        atomicComparer = ((Minimax) targetFunction).getAtomicComparer(getContext());
                        isMax = targetFunction instanceof Minimax.Max;
                    } else {
                        // For a collating variant, the last argument is evaluated as the collation
                        // name, and max is recognised by the function's local name.
                        assert targetFunction instanceof CollatingFunctionFree;
                        Expression collationArg = call.getArg(call.getArity() - 1);
                        String collationName = collationArg.evaluateAsString(getContext()).toString();
                        StringCollator collator = getContext().getConfiguration().getCollation(collationName);
                        if (collator == null) {
                            dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                        }
                        atomicComparer = new GenericAtomicComparer(collator, getContext());
                        isMax = targetFunction.getFunctionName().getLocalPart().equals("max");
                    }
                    // Reversal makes the keep-if-less test below keep the larger item: with 3 held
                    // and 7 arriving, comparing 7 with 3 gives a negative result, so 7 replaces 3.
                    if (isMax) {
                        atomicComparer = new DescendingComparer(atomicComparer);
                    }
                }

                // check type compatibility
                lowestCommonSuperType = (AtomicType)Type.getCommonSuperType(lowestCommonSuperType, value.getItemType(), th);

                try {
                    // Only a strictly smaller item replaces the held one, so among equal items the
                    // first one seen is kept.
                    if (atomicComparer.compareAtomicValues(value, min) < 0) {
                        min = value;
                    }
                } catch (XPathException err) {
                    dynamicError(err);
                } catch (ClassCastException err) {
                    XPathException de = new XPathException("Cannot compare " + min.getItemType() + " with " + value.getItemType());
                    de.setErrorCode("FORG0006");
                    de.setIsTypeError(true);
                    de.setXPathContext(getContext());
                    dynamicError(de);
                }
            }
        }

        @Override
        public void close() throws XPathException {
            // After a recorded failure, close sends no result and does not close the result feed.
            if (!hasFailed()) {
                if (min != null) {
                    // Order matters here: a NaN result is set first, then converted to double if
                    // any double was seen, otherwise to float if any float was seen.
                    if (foundNaN) {
                        min = FloatValue.NaN;
                    }
                    ConversionRules rules = getContext().getConfiguration().getConversionRules();
                    if (foundDouble) {
                        if (!(min instanceof DoubleValue)) {
                            min = Converter.convert(min, BuiltInAtomicType.DOUBLE, rules);
                        }
                    } else if (foundFloat) {
                        if (!(min instanceof FloatValue)) {
                            min = Converter.convert(min, BuiltInAtomicType.FLOAT, rules);
                        }
                    }
                    // Unless the common supertype is the generic numeric type, the result is cast
                    // to it; for example, xs:integer and xs:decimal inputs give xs:decimal, so an
                    // integer minimum is returned as a decimal.
                    if (lowestCommonSuperType != NumericType.getInstance()) {
                        min = Converter.convert(min, lowestCommonSuperType, rules);
                    }

                    // Exactly one item is sent for non-empty input; empty input, or input made
                    // only of ignored NaNs, leaves min null and sends nothing.
                    getResult().processItem(min);
                }
                getResult().close();
            }
        }
    }


}
