/*
 * Streams an XPath 3.1 map constructor whose argument is a block of map:entry calls, building one
 * map from all the entries at once. computeStreamability checks each member of the block and
 * leaves any other argument shape to the inherited rules. getWatchMaker inverts each consuming
 * member into a watch once; NewMapForkingFeed then registers those watches when opened, evaluates
 * the non-consuming members directly, and merges every map it receives into one shared
 * HashTrieMap. NewMapSimpleFeed, made by makeItemFeed, merges the map items pushed to it. Both
 * feeds raise XTDE3365 on a repeated key and emit the finished map on close only when nothing has
 * failed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;

/**
 * Optimize streaming XPath 3.1 maps using the new syntax by processing all component entries
 * in parallel.
 */
public class NewMapStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Holds one inversion per block member, in the same order as getChildren(), and null where the
     * member is not consuming. The first getWatchMaker call fills it and later calls reuse it, so
     * the forGrouping flag of that first call applies to all of them.
     */
    private Inversion[] actionInversions;

    /**
     * The result is grounded because the expression yields a newly built map. Its sweep is the
     * widest of the members' sweeps, and the value is also stored on the block itself through
     * setPostureAndSweep.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo,
                                                List<String> reasons) {
        SystemFunctionCall exp = (SystemFunctionCall)getExpression();
        Expression block = exp.getArg(0);
        // Any argument other than a Block is left to the inherited rules.
        if (!(block instanceof Block)) {
            return super.computeStreamability(contextInfo, reasons);
        }
        Operand[] children = ((Block) block).getOperanda();
        // An empty block reads nothing from the stream, so the result is grounded and motionless.
        if (children.length == 0) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }

        Sweep sweep = Sweep.MOTIONLESS;
        for (Operand o : children) {
            Expression e = o.getChildExpression();
            if (!e.isCallOn(MapFunctionSet.MapEntry.class)) {
                // old-style map constructor
                return super.computeStreamability(contextInfo, reasons);
            }
            PostureAndSweep ps = Streamability.getStreamability(e, contextInfo, reasons);
            // One roaming or free-ranging member makes the whole constructor roaming and
            // free-ranging; the loop stops there without examining the later members.
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                Streamability.setPostureAndSweep(block, PostureAndSweep.ROAMING_AND_FREE_RANGING);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // The sweeps are folded pairwise with Sweep.wider, starting from MOTIONLESS.
            sweep = Sweep.wider(sweep, ps.getSweep());
        }
        PostureAndSweep ps = new PostureAndSweep(Posture.GROUNDED, sweep);
        Streamability.setPostureAndSweep(block, ps);
        return ps;
    }

    /**
     * Assumes the first argument is a Block, so the cast throws ClassCastException otherwise.
     * getWatchMaker checks this before calling it, and NewMapForkingFeed is only created after
     * that check.
     */
    private Operand[] getChildren() {
        SystemFunctionCall exp = (SystemFunctionCall)getExpression();
        Expression arg = exp.getArg(0);
        return ((Block)arg).getOperanda();
    }

    /**
     * Returns a WatchMaker whose Trigger fires on the anchor node and feeds a NewMapForkingFeed.
     * The per-member inversions are built here because that feed's open reads them by index.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping)
            throws XPathException {
        SystemFunctionCall exp = (SystemFunctionCall)getExpression();
        Expression block = exp.getArg(0);
        if (!(block instanceof Block)) {
            return super.getWatchMaker(forGrouping);
        }

        Operand[] actions = getChildren();
        if (actionInversions == null) {
            actionInversions = new Inversion[actions.length];
            for (int i = 0; i < actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                // Only consuming members are inverted into watches; the others are evaluated
                // directly when the forking feed opens.
                if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                    actionInversions[i] = Inversion.invertExpression(action, forGrouping);
                } else {
                    actionInversions[i] = null;
                }
            }
        }
        return (watchManager, out, context) -> new Trigger(
                AnchorPattern.getInstance(),
                new NewMapForkingFeed(getExpression(), out, context, watchManager),
                context);
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new NewMapSimpleFeed(getExpression(), out, context);
    }

    /**
     * Collects entries from several sources into resultMap: watches registered in open for
     * consuming members, and direct evaluation for the others. The feed itself is never handed
     * items.
     */
    private class NewMapForkingFeed extends ItemFeed {

        WatchManager watchManager;
        /**
         * Rebuilt in open and cleared in close. The inner feeds read and replace this field, so
         * entries from every member land in the same map.
         */
        HashTrieMap resultMap;

        public NewMapForkingFeed(Expression exp, Feed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = new HashTrieMap();

            Operand[] actions = NewMapStreamer.this.getChildren();
            for (int i = 0; i < actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                    // Inner feed that receives the map produced by one consuming member. Its open
                    // and close do nothing, and it writes into the enclosing feed's resultMap
                    // rather than to its own result.
                    ItemFeed feed = new ItemFeed(getResult(), getContext()) {
                        /**
                         * Setup this feed. This method must be called before processing selections or items
                         * from the streamed document.
                         *
                         * @param terminator Overall terminator for this watch manager
                         */
                        @Override
                        public void open(Terminator terminator) {
                        }

                        /**
                         * Accept an item. THis may be an atomic value or a node
                         *
                         * @param item the item to be processed
                         */
                        @Override
                        public void processItem(Item<?> item) throws XPathException {
                            // Entries are added one at a time. addEntry returns the map to keep,
                            // so the field is reassigned on each addition.
                            for (KeyValuePair pair : ((MapItem) item).keyValuePairs()) {
                                // A key already present, whether from an earlier member or an
                                // earlier entry, raises XTDE3365 through dynamicError, and that
                                // entry is not added.
                                if (resultMap.get(pair.key) != null) {
                                    XPathException err = new XPathException(
                                            "Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                                    dynamicError(err);
                                } else {
                                    resultMap = resultMap.addEntry(pair.key, pair.value);
                                }
                            }
                        }

                        /**
                         * Close this feed. Normally has no more work to do.
                         */
                        @Override
                        public void close() {
                        }

                        // A failure in any member's watch marks the whole map feed as failed, so
                        // close emits nothing.
                        @Override
                        public void setHasFailed() {
                            NewMapForkingFeed.this.setHasFailed();
                        }
                    };
                    // Members whose posture is not grounded have their output routed through a
                    // CopyOfFeed before it reaches the merging feed.
                    if (Streamability.getPosture(action) != Posture.GROUNDED) {
                        feed = new CopyOfFeed(watchManager, feed, getContext());
                    }
                    // Uses the inversion cached at the same index i, so actionInversions must
                    // already have been filled by getWatchMaker.
                    watchManager.addWatch(actionInversions[i].getWatch(watchManager, feed, getContext()), true);
                } else {
                    // eval action now
                    MapItem sm = (MapItem) action.evaluateItem(getContext());
                    // Non-consuming members are evaluated at open time against this feed's
                    // context. Their entries pass the same duplicate-key check, so a clash here
                    // means an earlier member already supplied that key.
                    for (KeyValuePair pair : sm.keyValuePairs()) {
                        if (resultMap.get(pair.key) != null) {
                            XPathException err = new XPathException(
                                    "Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                            dynamicError(err);
                        } else {
                            resultMap = resultMap.addEntry(pair.key, pair.value);
                        }
                    }
                }
            }
        }

        /**
         * All input arrives through the registered watches, so this feed takes no selected parent
         * nodes and returns no receiver.
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return null;
        }

        /**
         * Items are never pushed to this feed directly; they reach resultMap through the inner
         * feeds.
         */
        @Override
        public void processItem(Item<?> item) throws XPathException {
            throw new UnsupportedOperationException();
        }

        /**
         * Emits the merged map as a single item and closes the result, but only when neither this
         * feed nor any member watch has failed. resultMap is dropped in either case, and open
         * builds a new one.
         */
        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                Feed out = getResult();
                out.processItem(resultMap);
                out.close();
            }
            resultMap = null;
        }
    }

    // simple case of new-style map when there are no consuming children

    private class NewMapSimpleFeed extends ItemFeed {

        /**
         * Created empty in open and updated in place by initialPut, whereas the forking feed
         * reassigns its field from addEntry.
         */
        HashTrieMap resultMap;

        public NewMapSimpleFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = new HashTrieMap();
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            if (item instanceof MapItem) {
                for (KeyValuePair pair : ((MapItem)item).keyValuePairs()) {
                    // initialPut reports true when the key was already present, which is the
                    // duplicate case. For example, two pushed maps that both contain key "a" fail
                    // on the second one with XTDE3365.
                    boolean existing = resultMap.initialPut(pair.key, pair.value);
                    if (existing) {
                        XPathException err = new XPathException(
                                "Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                        dynamicError(err);
                    }
                }
            } else {
                // Any pushed item that is not a map is reported through dynamicError as type error
                // XPTY0004 rather than thrown.
                XPathException err = new XPathException(
                        "Argument to map constructor contains an item that is not a map", "XPTY0004");
                err.setIsTypeError(true);
                dynamicError(err);
            }
        }

        /**
         * Follows the same emission rule as the forking feed: one map item and a close of the
         * result, only when nothing has failed.
         */
        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                Feed out = getResult();
                out.processItem(resultMap);
                out.close();
            }
            resultMap = null;
        }
    }
}
