package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.adjunct.ForEachGroupAdjunct;
import com.welromex.ee.stream.adjunct.GroupAdjacentTester;
import com.welromex.ee.stream.adjunct.GroupBoundaryTester;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.CurrentGroupCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A Feed supporting a streamed xsl:for-each-group instruction whose groups are determined by partitioning
 * the input sequence at group boundaries.
 * <p>The implementation is complicated by the fact that the <code>current-group()</code> function is
 * allowed on streamable input, which requires the processor to be able to mix streaming and non-streaming
 * evaluation.</p>
 */
public class ForEachGroupPartitionAction extends ItemFeed {

    /**
     * Context in which the action expression is evaluated; its current iterator doubles as the
     * current-group iterator, so current-group() sees the same group the body is processing.
     */
    protected XPathContext bodyContext;
    private WatchManager watchManager;
    private GroupBoundaryTester boundaryTester;

    private Feed currentGroupFeed;
    /**
     * Kept apart from bodyContext so that advancing the position for boundary tests does not
     * disturb position() as seen by the action.
     */
    private XPathContext populationContext; // used for sensing group boundaries
    private Expression action;
    private Inversion inversion;
    private boolean actionIsConsuming;
    private SequenceWriter sequenceWriter;
    /**
     * Starts true so that close() before open() does not end a grouping scope that was never
     * started.
     */
    private boolean closed = true;
    private List<Watch> currentGroupWatches;
    /**
     * Once set by a group whose pattern matches the current group as a whole, it stays true for
     * the rest of this feed's life.
     */
    public boolean feedAppliesToWholeGroup = false;  // true if the pattern matches the current group as a whole, not the nodes within it
    private boolean closeAtEndElement;
    private NodeInfo anchorNode;  // used for anchor(.) if the sub-feed is attached to a pattern
    private Watch thisGroupWatch = null;
    private WatchManager.GroupingScope currentGroupingScope = null;

    /**
     * Create a new ForEachGroupPartitionAction
     * @param watchManager WatchManager used to service nested watches
     * @param expression the xsl:for-each-group instruction being implemented
     * @param result  the action to be called on the result of this instruction
     * @param context the dynamic context of the xsl:for-each-group instruction before processing begins
     */
    public ForEachGroupPartitionAction(
            WatchManager watchManager, ForEachGroup expression,
            Feed result, XPathContext context) {
        super(expression, result, context);
        this.watchManager = watchManager;
        this.action = expression.getActionExpression();
        // A consuming action must see each node as it streams past; a non-consuming one can be
        // evaluated once per group from the group's first item alone.
        actionIsConsuming = Streamability.getSweep(action) == Sweep.CONSUMING;
        populationContext = context.newMinorContext();
    }

    /**
     * Set the inversion to be used for formulating a watch that will handle the currentGroup() output
     * @param inversion inversion of the action expression in xsl:for-each-group
     */

    public void setInversion(Inversion inversion) {
        this.inversion = inversion;
    }

    /**
     * Get the inversion to be used for formulating a watch that will handle the currentGroup() output
     * @return inversion of the action expression in xsl:for-each-group
     */


    protected Inversion getInversion() {
        return inversion;
    }


    public SequenceReceiver getReceiver() {
        if (sequenceWriter == null) {
            sequenceWriter = new StreamingSequenceWriter(getPipelineConfiguration(), this);
        }
        return sequenceWriter;
    }


    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        makeBodyContext();
        // The boundary tester reads the context item and position from this iterator, so it must
        // be installed before the tester is made.
        populationContext.setCurrentIterator(new ManualIterator<>());
        boundaryTester = ForEachGroupAdjunct.
                makeBoundaryTester((ForEachGroup) getExpression(), populationContext);
        // From here until close(), close() will finish the current group.
        closed = false;
    }

    protected void makeBodyContext() {
        bodyContext = getContext().newContext();
        // The group iterator starts empty; startNewGroup() fills in the first item of each group.
        ManualGroupIterator mgi = new ManualGroupIterator(null, 0);
        bodyContext.setCurrentIterator(mgi);
        ((XPathContextMajor) bodyContext).setCurrentGroupIterator(mgi);
    }


    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId)
            throws XPathException {
        // The population position advances for every selected item, so the boundary tester sees
        // positions 1, 2, 3 across the whole population and not per group.
        ManualIterator popIter =  (ManualIterator) populationContext.getCurrentIterator();
        popIter.setContextItem(node);
        popIter.incrementPosition();
        anchorNode = node;
        // Must run after the population iterator is updated, because the tester evaluates against
        // that context item.
        boolean startNewGroup = boundaryTester.notifyItem();
        if (actionIsConsuming) {
            if (startNewGroup) {
                startNewGroup(node);
                closeAtEndElement = true;
                // End-element events for this node are forwarded only while closeAtEndElement is
                // true, which keeps start and end calls paired.
                return currentGroupFeed.startSelectedParentNode(node, locationId);
            } else {
                ((ManualGroupIterator)bodyContext.getCurrentGroupIterator()).appendToCurrentGroup(node);
                // add the match node as an anchor for anchor() calls
                for (Watch w : currentGroupWatches) {
                    // Only triggers whose pattern matches the current group need each later member
                    // of the group as their anchor.
                    if (w instanceof Trigger) {
                        if (((Trigger) w).isMatchCurrentGroup()) {
                            w.setAnchorNode(node);
                        }
                    }
                }
                // When the pattern selects nodes within the group, neither the start nor the end of
                // this non-initial member is forwarded.
                closeAtEndElement = feedAppliesToWholeGroup;
                if (feedAppliesToWholeGroup) {
                    return currentGroupFeed.startSelectedParentNode(node, locationId);
                } else {
                    return null;
                }
            }
        } else {
            // Null tells the caller that no events inside this node are wanted, since the
            // non-consuming action has already run.
            maybeStartNewGroup(node, startNewGroup);
            return null;
        }
    }

    private void maybeStartNewGroup(Item node, boolean startNewGroup) throws XPathException {
        // Items that do not start a group are dropped; the action is evaluated once, with the
        // group's first item as context.
        if (startNewGroup) {
            ManualIterator iter = (ManualIterator)bodyContext.getCurrentIterator();
            iter.setContextItem(node);
            iter.incrementPosition();
            SequenceIterator stepIter = action.iterate(bodyContext);
            processItems(stepIter, getResult());
        }
    }

    public void processItem(Item<?> node) throws XPathException {
        ManualIterator popIter = (ManualIterator) populationContext.getCurrentIterator();
        popIter.setContextItem(node);
        popIter.incrementPosition();
        boolean startNewGroup = boundaryTester.notifyItem();
        if (actionIsConsuming) {
            if (startNewGroup) {
                startNewGroup(node);
            }
            // The first item of a new group is also passed on, after the new group feed has been
            // opened.
            currentGroupFeed.processItem(node);
        } else {
            maybeStartNewGroup(node, startNewGroup);
        }
    }


    /**
     * The previous group's scope must be ended and its feed closed before the next scope starts,
     * so that its watches do not capture the new group's items.
     */
    private void startNewGroup(Item node) throws XPathException {
        // close the existing group
        if (currentGroupFeed != null) {
            watchManager.endGroupingScope(currentGroupingScope);
            watchManager.stopCapturingGroupingWatches(currentGroupingScope);
            currentGroupFeed.close();
        }
        if (thisGroupWatch != null) {
            // A watch registered for an ancestor-qualified pattern in the previous group would
            // otherwise go on firing for later groups.
            watchManager.removeWatch(thisGroupWatch);
        }
        currentGroupingScope = watchManager.startGroupingScope();
        watchManager.startCapturingGroupingWatches(currentGroupingScope);
        ManualGroupIterator firstItemsIter = (ManualGroupIterator)bodyContext.getCurrentIterator();
        firstItemsIter.setContextItem(node);
        firstItemsIter.incrementPosition();
        // The body context's position counts groups, so the nth group's first item is at position
        // n.
        firstItemsIter.startNewCurrentGroup(node);
        if (boundaryTester instanceof GroupAdjacentTester) {
            firstItemsIter.setCurrentGroupingKey(((GroupAdjacentTester)boundaryTester).getCurrentGroupingKey());
        }
        // either apply the action to this and all subsequent items, or apply it to nodes within the current group
        if (node instanceof FleetingNode) {
            Feed thisFeed = new NoOpenOrCloseFeed(getResult(), bodyContext);
            Trigger watch = getInversion().getWatch(watchManager, thisFeed, bodyContext);
            Pattern pattern = watch.getSelection();
            Feed actionFeed = watch.getAction();
            // Only ever sets the flag; a later group whose pattern does not match the whole group
            // leaves it true.
            if (pattern.matchesCurrentGroup()) {
                feedAppliesToWholeGroup = true;
            }
            boolean opened = false;
            // An anchor pattern matches the group item itself, so the action feed receives items
            // without filtering.
            if (pattern instanceof AnchorPattern) {
                currentGroupFeed = actionFeed;
            } else {
                FilteringFeed.Filter filter = new FilteringFeed.Filter() {
                    public int matches(Item item, int position) throws XPathException {
                        // anchorNode is read when the filter runs, not when it is created, so it
                        // always refers to the most recently selected parent node.
                        return pattern.matchesBeneathAnchor((NodeInfo)item, anchorNode, bodyContext) ? 1 : 0;
                    }
                };
                currentGroupFeed = new FilteringFeed(actionFeed, getContext(), filter);
                if (pattern instanceof AncestorQualifiedPattern) {
                    // register the trigger with the watch manager rather than opening the feed here
                    watchManager.addWatch(watch, true);
                    opened = true;
                    thisGroupWatch = watch;
                }
            }
            if (!opened) {
                currentGroupFeed.open(getTerminator());
            }

        } else {
            // Atomic and non-fleeting items bypass pattern matching; they go straight to the feed
            // that consumes current-group().
            currentGroupFeed = new NoOpenOrCloseFeed(findCurrentGroupFeed(), bodyContext);
            currentGroupFeed.open(getTerminator());
        }
        // Grouping watches registered while the feed was opened are kept so that later members of
        // the group can be anchored on them.
        currentGroupWatches = currentGroupingScope.watches;
        currentGroupingScope.isActive = false;
    }

    private Feed findCurrentGroupFeed() throws XPathException {
        Feed thisFeed = new NoOpenOrCloseFeed(getResult(), bodyContext);
        Trigger watch = getInversion().getWatch(watchManager, thisFeed, bodyContext);
        Feed feed;
        feed = watch.getAction();
        // Walks down the chain of result feeds until it reaches the one for current-group(); if
        // none is found, the last non-ItemFeed in the chain is returned.
        while (feed instanceof ItemFeed && !(((ItemFeed)feed).getExpression() instanceof CurrentGroupCall)) {
            feed = ((ItemFeed)feed).getResult();
        }
        return feed;
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (currentGroupFeed != null && closeAtEndElement) {
            currentGroupFeed.endSelectedParentNode(locationId);
        }
    }


    public void close() throws XPathException {
        // Guarded by closed, so a second close() does not end the last grouping scope again.
        if (currentGroupFeed != null && !closed) {
            closed = true;
            watchManager.endGroupingScope(currentGroupingScope);
            watchManager.stopCapturingGroupingWatches(currentGroupingScope);
            currentGroupFeed.close();
        }
        super.close();
    }

}
