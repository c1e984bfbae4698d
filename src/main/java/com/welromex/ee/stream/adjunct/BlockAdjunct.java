package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * StreamingAdjunct for a Block expression (a sequence of expressions)
 */
public class BlockAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Index of the operand evaluated as the streamed input; -1 until findConsumingArg has run.
     */
    private int consumingArg = -1;

    /**
     * Get a WatchMaker capable of causing the supplied expression to be evaluated when a
     * node matching this pattern is notified to a watch manager
     *
     * @param forGrouping true if the result will be consumed by a grouping operation
     * @return a watchMaker that generates the required watch
     * @throws XPathException if an error occurs
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The consuming operand is recomputed before building a watch, since the inherited method
        // depends on it.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    /**
     * ItemFeed to implement the BlockAdjunct
     */
    private static class BlockFeed extends ItemFeed {
        int consumingArg;
        public BlockFeed(Block exp, int arg, Feed result, XPathContext context) {
            super(exp, result, context);
            consumingArg = arg;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            Block block = (Block)getExpression();
            Feed result = getResult();
            // Operands before the consuming one are evaluated in full at open, so their output
            // precedes the streamed items.
            for (int i=0; i<consumingArg; i++) {
                Expression child = block.getOperanda()[i].getChildExpression();
                SequenceIterator iter = child.iterate(getContext());
                processItems(iter, result);
            }
        }

        @Override
        public void close() throws XPathException {
            Block block = (Block)getExpression();
            Feed result = getResult();
            // Operands after the consuming one are evaluated at close, after all streamed items,
            // and only then is the result closed.
            for (int i=consumingArg + 1; i<block.getOperanda().length; i++) {
                Expression child = block.getOperanda()[i].getChildExpression();
                SequenceIterator iter = child.iterate(getContext());
                processItems(iter, result);
            }
            result.close();
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            getResult().processItem(item);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResult().endSelectedParentNode(locationId);
        }
    }

    /**
     * Make a Feed to evaluate the expression in streaming mode, producing atomic/node events
     *
     * @param watchManager the object that manages any virtualized nodes
     * @param out          the Feed to which all nodes matching the pattern in the input document
     *                     must be written
     * @param context      the XPath dynamic context
     * @return a feed which acts as the entry point to the subgraph that evaluates the expression in
     *         streaming mode
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The value found here is passed into the feed; a later change to the field does not
        // affect feeds already made.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return new BlockFeed((Block)getExpression(), consumingArg, out, context);
    }

}
