package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.adjunct.ForkAdjunct;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoCloseFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.EventBuffer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * Class to handle streamed xsl:for-each-group expressions, where the matching nodes are within the
 * selected subtrees of the input but not within another selected subtree.
 * <p>Each group is evaluated independently, and evaluation outputs are concatenated in
 * order of the first group member encountered.</p>
 *
 * In the case of consuming construction, matching nodes within an existing group are handed off
 * to the group's feed. We know which group to hand off to.
 *
 */

public class ForEachGroupParallelAction extends ForEachAction {

    /**
     * State kept for one group. bodyContext carries the group's ManualGroupIterator, and outputter
     * buffers its output until close() so groups are emitted in order of creation.
     */
    private static class GroupInfo {
        public XPathContext bodyContext;
        public Feed feed; // non-null only in the case of consuming construction
        public EventBuffer outputter;
        public List<Watch> watchList;
        public WatchManager.GroupingScope scope;
    }

    public ForEachGroupParallelAction(WatchManager watchManager, ForEachGroup expr, Feed result, XPathContext context) {
        super(watchManager, expr, result, context);
        // A separate minor context for grouping keys, so setting its context item leaves the body
        // context's position alone.
        populationContext = context.newMinorContext();
        collator = expr.getCollation();
        implicitTimezone = context.getImplicitTimezone();
        compositeKeys = expr.isComposite();
    }

    /**
     * Keyed on lists of comparison keys; a single key is wrapped as a one-element list so that
     * single and composite keys share one map.
     */
    private HashMap<List<AtomicMatchKey>, GroupInfo> groups = new HashMap<List<AtomicMatchKey>, GroupInfo>(); // map from comparison key to GroupInfo
    private List<GroupInfo> groupList = new ArrayList<GroupInfo>();
    /**
     * Starts at 1 and goes up with each new group, giving each ManualGroupIterator its creation
     * number.
     */
    private int groupSequence = 1; // allocates sequence numbers to groups (from 1)
    private XPathContext populationContext; // Context used for evaluating the grouping key
    private StringCollator collator; // collating sequence (comparison keys for atomic values)
    private int implicitTimezone;
    private Feed currentItemFeed; // in the case of reacting instructions, the stream processing the current node
    /**
     * When true the whole key sequence forms one group key; when false each distinct value puts
     * the item into its own group.
     */
    private boolean compositeKeys; // true if the grouping key is a single composite value
    private NodeInfo anchorNode; // the anchor node for new groups

    /**
     * Notify the start of a document
     *
     * @param terminator the terminator
     * @throws net.sf.saxon.trans.XPathException if a downstream error occurs
     */

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        populationContext.setCurrentIterator(new ManualIterator<>());
    }

    /**
     * Get the grouping key of an item
     *
     * @param node              the item to be grouped
     * @param comparisonKey     a list of AtomicMatchKeys that can be compared using hashCode() and equals()
     * @return  the actual grouping key
     * @throws XPathException in the case of a crawling construct, or if evaluation of the grouping key fails
     */
    private AtomicArray getGroupingKey(Item node, List<AtomicMatchKey> comparisonKey) throws XPathException {
        // A non-null currentItemFeed means a selected node is still open, so a new one here would
        // overlap it; that is rejected rather than fed twice.
        if (currentItemFeed != null) {
            throw new XPathException("xsl:for-each-group can't handle overlapping (crawling) nodes");
        }
        ManualIterator popIter = (ManualIterator) populationContext.getCurrentIterator();
        popIter.setContextItem(node);
        popIter.incrementPosition();
        Expression groupingKey = ((ForEachGroup) getExpression()).getGroupingKey();
        SequenceIterator iter = groupingKey.iterate(populationContext);
        AtomicArray key = new AtomicArray(iter);
        for (AtomicValue val : key) {
            // Comparison keys respect the collation and the implicit timezone, so keys that
            // compare equal land in the same group even when their lexical forms differ.
            comparisonKey.add(val.getXPathComparable(false, collator, implicitTimezone));
        }
        return key;
    }

    /**
     * Handle the start of a selected node (a node that matches the criteria implied by
     * the outer xsl:for-each-group statement). The node is assigned to one or more groups
     * according to its grouping key.
     *
     * @param node              the node that has been selected
     * @param locationId        information about the location of the node
     * @return an appropriate receiver for the start tag of the node, or null if the selected
     *     node is copied directly.
     * @throws XPathException if evaluation fails
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        final List<AtomicMatchKey> comparisonKey = new ArrayList<AtomicMatchKey>();
        final AtomicArray key = getGroupingKey(node, comparisonKey);
        // Stored in a field because the FilteringFeed filters created below read it later, when
        // nodes beneath the anchor arrive.
        anchorNode = node;
        List<List<AtomicMatchKey>> separateKeys;
        List<AtomicValue> distinctKeys = null;
        if (compositeKeys) {
            separateKeys = new ArrayList<List<AtomicMatchKey>>(1);
            separateKeys.add(comparisonKey);
        } else {
            separateKeys = new ArrayList<List<AtomicMatchKey>>(comparisonKey.size());
            distinctKeys = new ArrayList<AtomicValue>();
            // Duplicate values in one node's key are dropped, so keys ("a","b","a") put the node
            // into just two groups, "a" and "b".
            Set<AtomicMatchKey> duplicates = new HashSet<AtomicMatchKey>(separateKeys.size());
            int k = 0;
            for (AtomicMatchKey oneKey : comparisonKey) {
                if (duplicates.add(oneKey)) {
                    List<AtomicMatchKey> singleKey = new ArrayList<AtomicMatchKey>(1);
                    singleKey.add(oneKey);
                    separateKeys.add(singleKey);
                    // Index k follows the position in comparisonKey, so the original AtomicValue
                    // stays paired with its first comparison key.
                    distinctKeys.add(key.itemAt(k));
                }
                k++;
            }
        }

        Receiver result = null;
        List<Feed> groupFeeds = new ArrayList<Feed>();
        int k = 0;
        for (List<AtomicMatchKey> groupingKey : separateKeys) {
            AtomicSequence actualKey = compositeKeys ? key : distinctKeys.get(k++);
            GroupInfo gp = groups.get(groupingKey);
            boolean newGroup = gp == null;

            // start a grouping scope, so that the grouping watches started for this group are captured
            WatchManager.GroupingScope scope = getWatchManager().startGroupingScope();
            getWatchManager().startCapturingGroupingWatches(scope);



            if (newGroup) {
                gp = makeNewGroup(node, groupingKey, actualKey);
            } else {
                ((ManualGroupIterator) gp.bodyContext.getCurrentGroupIterator()).appendToCurrentGroup(node);
            }

            gp.scope = scope;

            if (isActionConsuming()) {
                if (newGroup) {
                    ItemFeed toOutputter = new ForkAdjunct.FeedToEventBuffer(gp.outputter, getResult(), getContext());
                    Feed thisFeed = new NoOpenOrCloseFeed(toOutputter, gp.bodyContext);
                    Trigger watch = getInversion().getWatch(getWatchManager(), thisFeed, gp.bodyContext);
                    Pattern pattern = watch.getSelection();
                    Feed actionFeed = watch.getAction();
                    // An anchor-only pattern selects the node itself, so the action feed is used
                    // unfiltered; other patterns are filtered to descendants of the current
                    // anchor.
                    if (pattern instanceof AnchorPattern) {
                        gp.feed = actionFeed;
                        gp.feed.open(getTerminator());
                    } else {
                        FilteringFeed.Filter filter = new FilteringFeed.Filter() {
                            @Override
                            public int matches(Item item, int position) throws XPathException {
                                // Reads the anchorNode field when it is called, not at creation,
                                // so a reused group follows the most recent member node.
                                return pattern.matchesBeneathAnchor((NodeInfo) item, anchorNode, bodyContext) ? 1 : 0;
                            }

                        };
                        gp.feed = new FilteringFeed(actionFeed, getContext(), filter);
                        if (pattern instanceof AncestorQualifiedPattern) {
                            getWatchManager().addWatch(watch, true);
                            // The watch manager may close this watch when its scope ends; the
                            // wrapper keeps the group's feed open until close() of this
                            // instruction.
                            gp.feed = new NoCloseFeed(gp.feed, getContext()); // protects the action feed against premature close()
                        }
                    }
                } else {
                    if (gp.watchList != null) {
                        for (Watch w : gp.watchList) {
                            // An existing group's watches are re-anchored so their patterns match
                            // beneath this new member, not the first one.
                            w.setAnchorNode(node); // update the anchor node for previously-created watches
                        }
                    }
                }

                groupFeeds.add(gp.feed);

            } else {
                if (newGroup) {
                    Expression action = ((ForEachGroup) getExpression()).getActionExpression();
                    EventBuffer out = gp.outputter;
                    // Non-consuming: the body runs once, when the group is created, writing into
                    // the group's EventBuffer; later members only join the current group.
                    action.process(gp.bodyContext);
                }
            }

            if (newGroup) {
                // save the grouping watches that were started by this group, so that they can be
                // closed when the instruction ends
                gp.watchList = gp.scope.watches;
            }

            // stop the capture of grouping watches before starting
            // another capture for the next group key
            getWatchManager().stopCapturingGroupingWatches(scope);
        }

        if (!groupFeeds.isEmpty()) {
            // A node in several groups is fed to every group's feed; with one group the fork is
            // skipped.
            if (groupFeeds.size() == 1) {
                currentItemFeed = groupFeeds.get(0);
                result = currentItemFeed.startSelectedParentNode(node, locationId);
            } else {
                currentItemFeed = new ForkingFeed(groupFeeds, getResult());
                result = currentItemFeed.startSelectedParentNode(node, locationId);
            }
        }

        return result;
    }

    /**
     * Create a new Group object for incorporating another item to be grouped, and add it to the memo table
     *
     * @param node  the node that starts the new group
     * @param comparisonKey the comparison key for the node that starts the group
     * @param key the grouping key (possibly a composite sequence)
     * @return the Group object representing the new group
     */

    private GroupInfo makeNewGroup(Item node, List<AtomicMatchKey> comparisonKey, AtomicSequence key) {
        GroupInfo gp = new GroupInfo();
        gp.outputter = new EventBuffer(getPipelineConfiguration());
        // Each group gets its own thread context, so one group's current-group and receiver
        // settings don't disturb another's.
        XPathContextMajor bodyContext = XPathContextMajor.newThreadContext((XPathContextMinor) getContext());
        ManualGroupIterator mgi = new ManualGroupIterator(node, groupSequence++);
        mgi.setCurrentGroupingKey(key);
        mgi.startNewCurrentGroup(node);
        bodyContext.setCurrentIterator(mgi);
        bodyContext.setCurrentGroupIterator(mgi);

        // Create a context in which the body of the for-each-group can be evaluated

        bodyContext.setReceiver(gp.outputter);
        gp.bodyContext = bodyContext;

        // comparisonKey here is the per-group key list, not the node's full key, so later lookups
        // by the same list find this group.
        groups.put(comparisonKey, gp);
        groupList.add(gp);
        return gp;
    }

    /**
     * Process a top-level item within the selected nodes, where the selection criteria are passed
     * to the for-each-group statement.
     *
     * @param item   the item that is a top-level item within the selected nodes
     * @throws XPathException if evaluation fails
     */

    @Override
    public void processItem(Item<?> item) throws XPathException {
        final List<AtomicMatchKey> comparisonKey = new ArrayList<AtomicMatchKey>();
        final AtomicArray key = getGroupingKey(item, comparisonKey);
        List<List<AtomicMatchKey>> separateKeys;
        List<AtomicValue> distinctKeys = null;
        if (compositeKeys) {
            separateKeys = new ArrayList<List<AtomicMatchKey>>(1);
            separateKeys.add(comparisonKey);
        } else {
            separateKeys = new ArrayList<List<AtomicMatchKey>>(comparisonKey.size());
            distinctKeys = new ArrayList<AtomicValue>();
            Set<AtomicMatchKey> duplicates = new HashSet<AtomicMatchKey>(separateKeys.size());
            int k = 0;
            for (AtomicMatchKey oneKey : comparisonKey) {
                if (duplicates.add(oneKey)) {
                    List<AtomicMatchKey> singleKey = new ArrayList<AtomicMatchKey>(1);
                    singleKey.add(oneKey);
                    separateKeys.add(singleKey);
                    distinctKeys.add(key.itemAt(k));
                }
                k++;
            }
        }

        int k = 0;
        for (List<AtomicMatchKey> groupingKey : separateKeys) {
            AtomicSequence actualKey = compositeKeys ? key : distinctKeys.get(k++);
            GroupInfo gp = groups.get(groupingKey);
            boolean newGroup = gp == null;
            if (newGroup) {
                gp = makeNewGroup(item, groupingKey, actualKey);
            }
            if (isActionConsuming()) {
                if (newGroup) {
                    // As in the node case, output goes to the group's EventBuffer and is replayed
                    // at close().
                    ItemFeed toOutputter = new ForkAdjunct.FeedToEventBuffer(gp.outputter, getResult(), getContext());
                    Feed thisFeed = new NoOpenOrCloseFeed(toOutputter, gp.bodyContext);
                    Trigger watch = getInversion().getWatch(getWatchManager(), thisFeed, gp.bodyContext);
                    gp.feed = watch.getAction();
                    gp.feed.open(getTerminator());
                }
                // Every member item is passed to the group's feed, including the one that created
                // the group.
                gp.feed.processItem(item);
            } else {
                if (newGroup) {
                    Expression action = ((ForEachGroup) getExpression()).getActionExpression();
                    action.iterate(gp.bodyContext).forEachOrFail(getResult()::processItem);
                }
            }
        }
    }

    /**
     * Handle the end of a selected node, which is a node that matches the top-level select pattern
     *
     * @param locationId information about the location of the node
     */

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (isActionConsuming() && currentItemFeed != null) {
            // currentItemFeed is null when the node joined no group; resetting it to null allows the
            // next selected node to start.
            currentItemFeed.endSelectedParentNode(locationId);
            currentItemFeed = null;
        }
    }

    /**
     * Notify the end of an xsl:for-each-group instruction. The output of each group is
     * replayed to the result, in order of group creation.
     *
     * @throws net.sf.saxon.trans.XPathException if any downstream error occurs
     */

    @Override
    public void close() throws XPathException {
        // groupList keeps creation order, so each group's buffered output is replayed in order of
        // its first member.
        for (GroupInfo gp : groupList) {
            if (gp.watchList != null) {
                for (Watch w : gp.watchList) {
                    // Watches close before the feed so any pending output reaches the buffer
                    // before it is replayed.
                    w.close();
                }
            }
            if (gp.feed != null) {
                gp.feed.close();
            }
            EventBuffer out = gp.outputter;
            out.replay(getResult().getReceiver());
        }
        super.close();
    }

    /**
     * Sends each event to every prong in list order, so a node in several groups reaches all of
     * their feeds.
     */
    private static class ForkingFeed implements Feed {

        private List<Feed> prongs;
        private Feed result;

        public ForkingFeed(List<Feed> prongs, Feed result) {
            this.prongs = prongs;
            this.result = result;
        }

        @Override
        public void close() throws XPathException {
            for (Feed prong : prongs) {
                prong.close();
            }
        }

        @Override
        public PipelineConfiguration getPipelineConfiguration() {
            return null;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            for (Feed prong : prongs) {
                prong.open(terminator);
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            Receiver result = null;
            for (Feed prong : prongs) {
                Receiver r = prong.startSelectedParentNode(node, locationId);
                if (r != null) {
                    // Non-null receivers are chained through TeeOutputters, so one start tag can
                    // reach every prong that wants the node's events.
                    result = result == null ? r : new TeeOutputter(result, r);
                }
            }
            return result;
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            for (Feed prong : prongs) {
                prong.endSelectedParentNode(locationId);
            }
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            for (Feed prong : prongs) {
                prong.processItem(item);
            }
        }

        @Override
        public Receiver getReceiver() {
            return result.getReceiver();
        }


    }


}
