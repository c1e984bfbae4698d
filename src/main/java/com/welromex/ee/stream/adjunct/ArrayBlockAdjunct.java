/*
 * Streams a square array constructor in which one member expression consumes the stream. Members
 * before that one are evaluated when the feed opens, and the streamed items are collected as they
 * arrive. At close the later members are evaluated, and a single array item is written before the
 * result is closed. For example, with three members and the second consuming, open evaluates
 * member 0, the stream fills member 1, and close evaluates member 2 and emits a three-member
 * array.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class ArrayBlockAdjunct extends TransmissionAdjunct implements FeedMaker {
    /**
     * Index of the consuming member; -1 until findConsumingArg sets it, and the current value is
     * passed back in on each lookup.
     */
    private int consumingArg = -1;

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The consuming index is fixed before the inherited watch maker is built.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    private static class SquareArrayFeed extends ItemFeed {
        int consumingArg;
        List<GroundedValue<?>> members;
        /**
         * Collects every streamed item; if none arrive, that member becomes an empty sequence.
         */
        List<Item<?>> consumingMember = new ArrayList<>();

        public SquareArrayFeed(SquareArrayConstructor exp, int arg, Feed result, XPathContext context) {
            super(exp, result, context);
            consumingArg = arg;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SquareArrayConstructor block = (SquareArrayConstructor) getExpression();
            members = new ArrayList<>();
            for (int i = 0; i < consumingArg; i++) {
                List<Item<?>> member = new ArrayList<>();
                Expression child = block.getOperanda().getOperand(i).getChildExpression();
                child.iterate(getContext()).forEachOrFail(member::add);
                members.add(SequenceExtent.makeSequenceExtent(member));
            }
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            consumingMember.add(item);
        }

        @Override
        public void close() throws XPathException {
            // The streamed member is added before the later members so that array positions follow
            // operand order.
            members.add(SequenceExtent.makeSequenceExtent(consumingMember));
            SquareArrayConstructor block = (SquareArrayConstructor) getExpression();
            Feed result = getResult();
            for (int i = consumingArg + 1; i < block.getOperanda().getNumberOfOperands(); i++) {
                List<Item<?>> member = new ArrayList<>();
                Expression child = block.getOperand(i).getChildExpression();
                child.iterate(getContext()).forEachOrFail(member::add);
                members.add(SequenceExtent.makeSequenceExtent(member));
            }
            ArrayItem resultArray = new SimpleArrayItem(members);
            result.processItem(resultArray);
            result.close();
        }

    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return new SquareArrayFeed(
                (SquareArrayConstructor) getExpression(), consumingArg, out, context);
    }

}
