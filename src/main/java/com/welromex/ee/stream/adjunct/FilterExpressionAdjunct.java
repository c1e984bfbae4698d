package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.BufferingFilterExpressionFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FilterIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Extended capabilities of Saxon FilterExpression for streamability analysis
 */
public class FilterExpressionAdjunct extends FilteringAdjunct {

    /**
     * Compute the streamability of the filter expression
     *
     * @param contextInfo static information about the context item
     * @param reasons   a list to be populated with reasons why the expression is not streamable; may be null
     * @return a {@link PostureAndSweep} representing the result of the streamability analysis.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        FilterExpression exp = (FilterExpression) getExpression();
        Expression start = exp.getSelectExpression();
        Expression filter = exp.getActionExpression();
        PostureAndSweep startPS = Streamability.getStreamability(start, contextInfo, reasons);
        // The predicate is analysed with the select expression's item type and posture as its
        // context, because the predicate is evaluated once for each selected item.
        ContextItemStaticInfoEE info =
                new ContextItemStaticInfoEE(start.getItemType(), false, startPS.getPosture());
        PostureAndSweep filterPS = Streamability.getStreamability(filter, info, reasons);
        // When the predicate is motionless, the filter keeps the select expression's posture and
        // sweep. Any other predicate makes the whole expression free-ranging.
        if (filterPS.getSweep() == Sweep.MOTIONLESS) {
            return startPS;
        } else {
            if (reasons != null) {
                reasons.add("Predicate [" + filter.toShortString() + "] at line " + filter.getLocation().getLineNumber() +
                    " is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    /**
     * Get a pattern that selects the same nodes as this expression.
     *
     * @param config the Saxon configuration
     * @return a pattern, or null if none can be constructed
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        FilterExpression exp = (FilterExpression) getExpression();
        TypeHierarchy th = config.getTypeHierarchy();
        Expression base = exp.getSelectExpression();
        Expression filter = exp.getFilter();
        // The pattern's predicate is evaluated with a streamed node as its context, so it is
        // tested with a striding context item.
        PostureAndSweep fs = Streamability.getStreamability(filter,
                new ContextItemStaticInfoEE(base.getItemType(), false, Posture.STRIDING), null);
        if (fs.getSweep() != Sweep.MOTIONLESS) {
            return null;
        }
        Pattern basePattern = Streamability.toStreamingPattern(base, config);
        if (basePattern == null) {
            return null;
        }
        // A positional predicate such as [2] depends on a position within the selection, which a
        // pattern match on a single node cannot know.
        if (exp.isPositional(th)) {
            // positional predicates are not converted to patterns
            return null;
        }
        // A predicate that reads a local variable cannot be moved into a pattern that is evaluated
        // elsewhere.
        if (ExpressionTool.containsLocalVariableReference(exp)) {
            return null;
        }
        return new BasePatternWithPredicate(basePattern, filter);
    }

    /**
     * Create a filter that evaluates the predicate for each item
     *
     * @param context  the dynamic evaluation context
     * @param out      the Feed to which selected items are to be delivered
     */
    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) {
        return new PredicateFilter(((FilterExpression)getExpression()).getActionExpression(), context);
    }

    /**
     * Get a FeedMaker object that can be used to construct the Feed
     *
     * @throws XPathException if any failure occurs
     */
    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        FilterExpression f = (FilterExpression) getExpression();
        // a predicate that depends on last() needs the items to be buffered
        boolean isBuffering = (f.getActionExpression().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0;
        if (isBuffering) {
            // A predicate that uses last() needs the total item count before any item can be
            // tested, so the items are buffered first.
            return (watchManager, out, context) -> new BufferingFilterExpressionFeed(getExpression(), out, context);
        }
        return super.getFeedMaker(arg);
    }

    /**
     * Class that evaluates the predicate of a filter-expression
     */
    private static class PredicateFilter implements FilteringFeed.Filter {
        private Expression predicate;
        private XPathContext context;
        private ManualIterator iter;

        public PredicateFilter(Expression predicate, XPathContext context) {
            this.predicate = predicate;
            // A minor context with its own ManualIterator lets the predicate see each item as its
            // context item and position.
            this.context = context.newMinorContext();
            iter = new ManualIterator<>();
            this.context.setCurrentIterator(iter);
        }

        /**
         * Determine whether an item is a match against the predicate
         * @param item the item to be considered
         * @param position its position in the sequence of candidate items
         * @return 1 if the item is selected, 0 if it is rejected
         * @throws XPathException if a dynamic error occurs
         */

        @Override
        public int matches(Item item, int position) throws XPathException {
            iter.setContextItem(item);
            iter.setPosition(position);
            SequenceIterator predicateValue = predicate.iterate(context);
            // testPredicateValue handles both kinds of predicate. A numeric predicate is compared
            // with the position, and any other value is tested for its effective boolean value.
            boolean matches = FilterIterator.testPredicateValue(predicateValue, position, predicate);
            return matches ? 1 : 0;
        }

    }
}
