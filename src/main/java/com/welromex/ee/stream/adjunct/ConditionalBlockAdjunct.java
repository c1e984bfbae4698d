package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SignificantItemDetector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ConditionalBlock;
import net.sf.saxon.expr.instruct.OnEmptyExpr;
import net.sf.saxon.expr.instruct.OnNonEmptyExpr;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Streamability adjunct for a ConditionalBlock. This is a composition of instructions that output some
 * content unconditionally, followed by an instruction that outputs some content depending on the result
 * of processing the subsequent instruction (for example, xsl:where-empty (on-empty), or xsl:on-... instructions).
 * Such an instruction is streamable if its first "activating" sub-expression posseses a downwards selection.
 */
public class ConditionalBlockAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * This is -1 until findConsumingArg runs. Both getWatchMaker and makeItemFeed recompute it, so
     * either may be called first.
     */
    private int consumingArg = -1;
    // index of the argument (sub-expression) to which a downwards selection applies

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }


    /**
     * Make a feed for processing the input items arriving from the watch-point,
     * This method is part of the implementation of the Factory design pattern, we are the
     * factory to create a FeedHandler.
     *
     * @param watchManager the classification of the subexpression being analysed
     * @param out          an actual implementation of Feed that consumes the extracted nodes
     * @param context      the streaming dynamic context for evaluation
     * @return Feed - a Feed that takes the extracted nodes
     * @throws XPathException if there is a dynamic error
     */

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return new ConditionalBlockFeed(
                (ConditionalBlock) getExpression(), consumingArg, out, context);
    }


    /**
     * This class receives the content of the content of a watch window
     */
    public static class ConditionalBlockFeed extends ItemFeed {

        int consumingArg;
        /**
         * This stays true until significant content is written. While it is true, on-non-empty
         * children are deferred; on-empty children run in close only if it is still true.
         */
        boolean empty = true;
        private boolean consumingArgIsOnEmpty = false;
        List<OnEmptyExpr> emptyPendingList = new ArrayList<>();
        List<OnNonEmptyExpr> nonEmptyPendingList = new ArrayList<>();
        /**
         * Items held back until significant content appears. The list is null until the first item
         * is added.
         */
        List<Item> tentativeContent = null;

        public ConditionalBlockFeed(ConditionalBlock exp, int arg, Feed result, XPathContext context) {
            super(exp, result, context);
            consumingArg = arg;
            // When the watched child is itself an on-empty instruction, its content does not make
            // the block non-empty (see close).
            consumingArgIsOnEmpty = exp.getChildExpression(arg) instanceof OnEmptyExpr;
        }

        public boolean isEmpty() {
            return empty;
        }

        public void addTentativeContent(Item item) {
            if (tentativeContent == null) {
                tentativeContent = new ArrayList<>();
            }
            tentativeContent.add(item);
        }

        private boolean isSignificant(Item item) {
            return SignificantItemDetector.isSignificant(item);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            ConditionalBlock block = (ConditionalBlock) getExpression();
            final Feed result = getResult();
            // Children before the consuming argument are evaluated on open, because they come
            // before the streamed content in output order.
            for (int i = 0; i < consumingArg; i++) {
                final Expression child = block.getChildExpression(i);
                if (child instanceof OnEmptyExpr) {
                    if (empty) {
                        // we don't know yet whether it will be evaluated
                        emptyPendingList.add((OnEmptyExpr) child);
                    }
                } else if (child instanceof OnNonEmptyExpr) {
                    if (empty) {
                        // we don't know yet whether it will be evaluated
                        nonEmptyPendingList.add((OnNonEmptyExpr) child);
                    } else {
                        // it will be evaluated
                        SequenceIterator<?> iter = child.iterate(getContext());
                        processItems(iter, result);
                    }
                } else {
                    child.iterate(getContext())
                            .forEachOrFail(item -> {
                                // The first significant item sets empty to false and emits the
                                // pending on-non-empty children before that item, keeping them
                                // ahead of the content.
                                if (empty && isSignificant(item)) {
                                    empty = false;
                                    for (OnNonEmptyExpr e : nonEmptyPendingList) {
                                        SequenceIterator<?> si = e.iterate(getContext());
                                        processItems(si, result);
                                    }
                                }
                                result.processItem(item);
                            });
                }
            }
        }

        @Override
        public void close() throws XPathException {
            if (consumingArgIsOnEmpty) {
                // after watching the contents of an on-empty instruction then the input is always empty
                empty = true;
            }
            ConditionalBlock block = (ConditionalBlock) getExpression();
            final Feed result = getResult();
            // Children after the consuming argument are evaluated at close, once all the streamed
            // content has been seen.
            for (int i = consumingArg + 1; i < block.size(); i++) {
                Expression child = block.getChildExpression(i);
                if (child instanceof OnEmptyExpr) {
                    if (empty) {
                        emptyPendingList.add((OnEmptyExpr) child);
                    }
                } else if (child instanceof OnNonEmptyExpr) {
                    if (empty) {
                        nonEmptyPendingList.add((OnNonEmptyExpr) child);
                    } else {
                        processItems(child.iterate(getContext()), getResult());
                    }
                } else {
                    // process sequence constructor following the consuming argument
                    child.iterate(getContext())
                            .forEachOrFail(item -> {
                                // Held-back content and pending on-non-empty children are written
                                // before the first significant item that follows them.
                                if (empty && isSignificant(item)) {
                                    flushTentativeContent(result);
                                    empty = false;
                                }
                                result.processItem(item);
                            });
                }
            }
            // On-empty children, whether queued before or after the consuming argument, run only
            // if no significant item was seen anywhere.
            if (empty) {
                for (OnEmptyExpr e: emptyPendingList) {
                    SequenceIterator<?> si = e.iterate(getContext());
                    processItems(si, result);
                }
            }
            // The result is closed directly rather than through super.close().
            result.close();
        }

        private void flushTentativeContent(Feed out) throws XPathException {
            if (tentativeContent != null && !tentativeContent.isEmpty()) {
                for (Item it : tentativeContent) {
                    out.processItem(it);
                }
                tentativeContent = null;
                empty = false;
            }
            for (Expression e : nonEmptyPendingList) {
                processItems(e.iterate(getContext()), getResult());
            }
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            // Streamed items follow the same rule as open: the first significant one releases the
            // pending on-non-empty children ahead of itself.
            if (empty && isSignificant(item)) {
                empty = false;
                for (OnNonEmptyExpr e : nonEmptyPendingList) {
                    SequenceIterator<?> si = e.iterate(getContext());
                    processItems(si, getResult());
                }
            }
            getResult().processItem(item);
        }

        @Override
        public Receiver startSelectedParentNode(
                FleetingParentNode node,
                Location locationId) throws XPathException {
            // A selected parent node always counts as content, without a significance test.
            if (empty) {
                empty = false;
                for (OnNonEmptyExpr e : nonEmptyPendingList) {
                    SequenceIterator<?> si = e.iterate(getContext());
                    processItems(si, getResult());
                }
            }
            Receiver pushedReceiver = getResult().startSelectedParentNode(node, locationId);
            return pushedReceiver;
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResult().endSelectedParentNode(locationId);
        }


        @Override
        public Receiver getReceiver() {
            // The wrapper calls flushTentativeContent when the first significant event passes
            // through the receiver returned here.
            return new SignificantItemDetector(
                    super.getReceiver(),
                    () -> flushTentativeContent(getResult())
            );
        }

    }

}
