/*
 * Decides whether an xsl:for-each-group instruction can be streamed, and builds the runtime
 * objects that execute it. computeStreamability checks the select expression first and then
 * applies one rule for each grouping algorithm; a grounded select is passed to the inherited
 * ForEachAdjunct logic. At run time, a streamed select is driven either through a watch
 * (getWatchMaker) or by a partition action used as a feed (makeItemFeed). A grounded select is
 * handled by one of two nested feeds: one buffers the whole population for group-by, and the other
 * splits items into consecutive groups as they arrive, using the GroupBoundaryTester chosen by
 * makeBoundaryTester.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ForEachGroupParallelAction;
import com.welromex.ee.stream.watch.ForEachGroupPartitionAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * A wrapper for the ForEachGroup instruction to manage its streaming
 */
public class ForEachGroupAdjunct extends ForEachAdjunct {

    public ForEachGroupAdjunct() {}


    /**
     * Determine whether this expression is streamable and if not, explain why.
     */

    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Each check below returns ROAMING_AND_FREE_RANGING at the first rule broken, adding one
        // reason if a list was supplied. Only when every check passes is the result built from the
        // select and action sweeps.
        ForEachGroup exp = (ForEachGroup) getExpression();
        Expression select = exp.getSelectExpression();
        Expression action = exp.getActionExpression();
        Expression key = exp.getGroupingKey();

        int algorithm = exp.getAlgorithm();

        PostureAndSweep ps = Streamability.getStreamability(select, contextInfo, reasons);
        // A grounded select delivers ordinary items, so the grouping-specific streaming rules
        // below do not apply.
        if (ps.getPosture() == Posture.GROUNDED) {
            return super.computeStreamability(contextInfo, reasons);
        }
        // The key and the action are judged with each selected item as context item: its type is
        // the select's static item type and its posture is the select's posture.
        ContextItemStaticInfoEE keyInfo = new ContextItemStaticInfoEE(
                select.getItemType(), false, ps.getPosture());

        // group-by needs every item before any group is complete, so it is accepted only inside
        // xsl:fork and only with a key that does not move through the stream.
        if (algorithm == ForEachGroup.GROUP_BY) {
            if (!exp.isInFork()) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group instruction has an @group-by attribute and is not within xsl:fork");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // Passing null for reasons keeps the key's own diagnostics out of the list, so only
            // the summary message below is added.
            if (Streamability.getStreamability(key, keyInfo, null).getSweep() != Sweep.MOTIONLESS) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group/@group-by expression is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }


        // Adjacent grouping compares each item's key with the previous item's key as items arrive,
        // so the key must be computable without consuming the stream.
        if (algorithm == ForEachGroup.GROUP_ADJACENT) {
            if (Streamability.getStreamability(key, keyInfo, null).getSweep() != Sweep.MOTIONLESS) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group/@group-adjacent expression is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        if (algorithm == ForEachGroup.GROUP_STARTING || algorithm == ForEachGroup.GROUP_ENDING) {
            // For starting-with and ending-with, the grouping key holds a pattern, so this cast
            // depends on the algorithm value.
            Pattern pattern = (Pattern) key;
            if (!pattern.isMotionless()) {
                if (reasons != null) {
                    String s = algorithm == ForEachGroup.GROUP_STARTING ? "starting-with" : "ending-with";
                    reasons.add("The xsl:for-each-group/@group-" + s + " pattern is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        // Sorting groups needs all the groups before the first one is output, so a sort on the
        // instruction or a sorted select is rejected.
        if (exp.getSortKeyDefinitions() == null && !(select instanceof SortExpression)) {
            // The returned value is not used here; the lines that follow read the action's posture
            // and sweep separately.
            Streamability.getStreamability(action, keyInfo, reasons);
            // A crawling select can pick nodes nested inside other picked nodes, and a consuming
            // action cannot process both in a single pass.
            if (Streamability.getPosture(select) == Posture.CRAWLING && Streamability.getSweep(action) == Sweep.CONSUMING) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group/@select expression has crawling posture " +
                            "(that is, it can select overlapping nodes)");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else {
                // Example: a striding, consuming select with a motionless action yields the
                // action's posture and a consuming sweep, the wider of the two sweeps.
                return new PostureAndSweep(Streamability.getPosture(action),
                        Sweep.wider(Streamability.getSweep(select), Streamability.getSweep(action)));
            }
        } else {
            if (reasons != null) {
                reasons.add("Groups cannot be sorted when streaming");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

    }

    /**
     * Get a WatchMaker object that can be used to make watches on this expression.
     * Return null if the expression can't be watched.
     *
     * @param forGrouping indicates whether the expression is going to be used for partitioning
     * @return a WatchMaker (or null if the expression is not watchable)
     */
    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        final Configuration config = getConfiguration();
        Expression select = ((ForEachGroup) getExpression()).getSelectExpression();
        // A grounded select gets no watch because makeItemFeed builds feeds for that case.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            // handled via a different path
            return null;
        }
        // The pattern may be null. Each watch maker then falls back to a transmission flow from
        // the select's own adjunct, cast to TransmissionAdjunct.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, null);
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);
        // The inversion is computed once here and shared by every watch that the returned makers
        // create.
        final Inversion actionInversion = getActionInversion(true);

        // group-by uses a parallel action, while the other three algorithms share the partition
        // action below; apart from that, both makers follow the same steps.
        if (((ForEachGroup) getExpression()).getAlgorithm() == ForEachGroup.GROUP_BY) {
            // If the selection is a pattern, then set up a watch on the pattern, otherwise
            // set up a transmission flow for the selected items.
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context)
                        throws XPathException {

                    // A new action is built for each watch, so every watch keeps its own grouping
                    // state for its context.
                    ForEachGroupParallelAction actor = new ForEachGroupParallelAction(
                            watchManager, (ForEachGroup) ForEachGroupAdjunct.this.getExpression(), out, context);
                    if (actionInversion != null) {
                        actor.setInversion(actionInversion);
                    }
                    if (selection != null) {
                        return new Trigger(selection, actor, context);
                    } else {
                        return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                    }
                }
            };
        } else {
            // Adjacent, starting-with and ending-with grouping partition the population
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context)
                        throws XPathException {

                    ForEachGroupPartitionAction actor = new ForEachGroupPartitionAction(
                            watchManager, (ForEachGroup) ForEachGroupAdjunct.this.getExpression(), out, context);
                    if (actionInversion != null) {
                        actor.setInversion(actionInversion);
                    }
                    if (selection != null) {
                        return new Trigger(selection, actor, context);
                    } else {
                        return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                    }
                }
            };
        }
    }

    /**
     * Get a Feed object that can be used for processing an event stream to execute this expression
     *
     * @param watchManager The watch manager - responsible for sub-streaming of streamed nodes
     * @param out          a feed to which the output should be sent
     * @param context      The dynamic context
     * @return a Feed which can be used to execute this expression.
     */
    public Feed makeItemFeed(final WatchManager watchManager, final Feed out, XPathContext context)
            throws XPathException {
        ForEachGroup instruction = (ForEachGroup) getExpression();
        // The grounded branch builds feeds that do the grouping themselves. The streamed branch
        // returns the partition action directly as the feed, whatever the algorithm.
        if (Streamability.getPosture(instruction.getSelectExpression()) == Posture.GROUNDED) {
            if (instruction.getAlgorithm() == ForEachGroup.GROUP_BY) {
                // Group by needs the whole population before grouping
                return new GroupedGroundedDistributedFeed(instruction, out, context);
            } else {
                // GroupedGroundedFeed casts the context's current iterator to ManualIterator and
                // sets each item on it, so it must be given this minor context with a fresh
                // ManualIterator.
                XPathContext actionContext = context.newMinorContext();
                ManualIterator actionIter = new ManualIterator<>();
                actionContext.setCurrentIterator(actionIter);
                return new GroupedGroundedFeed(instruction, out, actionContext);
            }
        }
        final Inversion actionInversion = getActionInversion(true);
        ForEachGroupPartitionAction actor = new ForEachGroupPartitionAction(
                watchManager, (ForEachGroup) getExpression(), out, context);
        if (actionInversion != null) {
            actor.setInversion(actionInversion);
        }
        return actor;
    }

    /**
     * A feed implementing the behaviour of GroupAdjacent and GroupStarting and GroupEnding for grounded
     * input, that is, XSLT grouping
     */

    private static class GroupedGroundedFeed extends ItemFeed {

        /**
         * Items of the group being built. The list is emptied after each group is processed.
         */
        private List<Item<?>> currentGroup = new ArrayList<Item<?>>();
        /**
         * Number of groups started so far. It becomes the context position seen by each group's
         * action.
         */
        private int groupCounter = 0;
        private GroupBoundaryTester boundaryTester;
        /**
         * Key of the group being built. It is set only for adjacent grouping and stays null for
         * the other algorithms.
         */
        private AtomicSequence currentGroupingKey;

        public GroupedGroundedFeed(ForEachGroup instruction, Feed result, XPathContext context) {
            super(instruction, result, context);
            // The tester reads this same context, whose current iterator is advanced in
            // processItem before the tester is asked.
            boundaryTester = makeBoundaryTester(instruction, context);
        }

        public void processItem(Item<?> item) throws XPathException {
            ManualIterator popIter = (ManualIterator) getContext().getCurrentIterator();
            // Setting the item and position before notifyItem lets the tester evaluate its key or
            // pattern against this item.
            popIter.setContextItem(item);
            popIter.incrementPosition();

            // Example with adjacent keys a, a, b: the first item returns true, but the group is
            // still empty, so nothing is processed and groupCounter becomes 1. The second item
            // returns false. The third returns true, so group [a, a] is processed at position 1
            // and the counter becomes 2.
            boolean startNewGroup = boundaryTester.notifyItem();
            if (startNewGroup) {
                processCompletedGroup();
                currentGroup.clear();
                groupCounter++;
                // The key is read only after the completed group was processed, so that group ran
                // with the key saved from its own first item.
                if (boundaryTester instanceof GroupAdjacentTester) {
                    currentGroupingKey = ((GroupAdjacentTester) boundaryTester).getCurrentGroupingKey();
                }
            }
            currentGroup.add(item);
        }

        public void close() throws XPathException {
            // The last group is never followed by a boundary, so it is processed here before the
            // result is closed.
            processCompletedGroup();
            super.close();
        }

        private void processCompletedGroup() throws XPathException {
            // The group is empty when the first boundary is reported, and also if close runs
            // before any item has arrived.
            if (!currentGroup.isEmpty()) {
                XPathContextMajor groupContext = getContext().newContext();
                // The action's focus item is the group's first item, and its position is the group
                // number.
                ManualIterator<Item<?>> popIter = new ManualIterator<Item<?>>(currentGroup.get(0), groupCounter);
                groupContext.setCurrentIterator(popIter);
                // This iterator serves current-group() and current-grouping-key(). It shares the
                // currentGroup list, which is cleared once processing returns.
                ManualGroupIterator gi = new ManualGroupIterator(currentGroup.get(0), 1);
                gi.setCurrentGroup(currentGroup);
                gi.setCurrentGroupingKey(currentGroupingKey);
                groupContext.setCurrentGroupIterator(gi);
                groupContext.setReceiver(ComplexContentOutputter.makeComplexContentReceiver(getReceiver(), null));
                ((ForEachGroup) getExpression()).getActionExpression().process(groupContext);
            }
        }


    }

    /**
     * A feed implementing the behaviour of GroupBy for grounded
     * input, that is, XSLT grouping
     */

    private static class GroupedGroundedDistributedFeed extends ItemFeed {

        /**
         * Holds every selected item until close, because group-by cannot complete any group
         * earlier.
         */
        private List<Item<?>> population = new ArrayList<Item<?>>();

        public GroupedGroundedDistributedFeed(ForEachGroup instruction, Feed result, XPathContext context) {
            super(instruction, result, context);
        }

        public void processItem(Item<?> item) throws XPathException {
            population.add(item);
        }

        public void close() throws XPathException {
            // The grouping key is motionless, so the collected items can be grouped
            // regardless of the posture/sweep of the select expression.
            ForEachGroup inst = (ForEachGroup) getExpression();
            // The collected items become a literal, so the instruction's own group iterator can
            // group them as if they had been selected normally.
            Literal pop = Literal.makeLiteral(SequenceExtent.makeSequenceExtent(population), inst);
            GroupIterator groupIterator = inst.getGroupIterator(pop, getContext());
            XPathContextMajor groupContext = getContext().newContext();
            // trackFocus makes each group's first item the focus, and the same group iterator also
            // serves current-group and current-grouping-key.
            FocusIterator focusIterator = groupContext.trackFocus(groupIterator);
            groupContext.setCurrentGroupIterator(groupIterator);
            groupContext.setCurrentTemplateRule(null);
            groupContext.setReceiver(getResult().getReceiver());


            // Each step of the focus iterator moves to the next group, and the action runs once
            // for each group.
            while (focusIterator.next() != null) {
                inst.getActionExpression().process(groupContext);
            }
            super.close();
        }
    }


    /**
     * Chooses the per-item boundary test for the partitioning algorithms. group-by has no tester
     * because its groups are not runs of consecutive items, so it ends in an AssertionError.
     */
    public static GroupBoundaryTester makeBoundaryTester(ForEachGroup instruction, XPathContext populationContext) {
        int algorithm = instruction.getAlgorithm();
        if (algorithm == ForEachGroup.GROUP_ADJACENT) {
            return new GroupAdjacentTester(instruction, populationContext);
        } else if (algorithm == ForEachGroup.GROUP_STARTING) {
            return new GroupStartingTester(instruction, populationContext);
        } else if (algorithm == ForEachGroup.GROUP_ENDING) {
            return new GroupEndingTester(instruction, populationContext);
        } else {
            throw new AssertionError("Unsupported grouping algorithm for partitioned streaming");
        }
    }


}
