package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.ExternalObject;
import net.sf.saxon.value.ObjectValue;

/**
 * Keeps the running value of one accumulator during a streamed pass. Pre-descent rules fire when a
 * node starts and post-descent rules when it ends; for a leaf node both fire together in
 * processItem. A failed evaluation is stored as an ObjectValue wrapping the XPathException and is
 * thrown only when the value is read.
 */
public class AccumulatorWatch extends PatternWatch {

    private Accumulator accumulator;
    private SimpleMode preDescentMode;
    private SimpleMode postDescentMode;
    /**
     * Indexed by depth. Entry d holds the value recorded for the latest node started at depth d.
     * Entries are overwritten and never popped, so this stack can be longer than the current
     * depth.
     */
    private Stack<Sequence<?>> preDescentStack = new Stack<>();
    private Stack<SequenceOutputter> captureStack = new Stack<>();
    private Stack<FleetingNode> nodeStack = new Stack<>();
    private Sequence<?> currentValue;
    private boolean donePostDescent = false;
    /**
     * Node-number check against this field stops a node being processed twice. getPreDescentValue
     * can drive a node's pre-descent early, and the later normal notification for that node is
     * then skipped.
     */
    private FleetingNode lastPredescentNode = null;
    private FleetingNode currentPredescentNode = null;
    private XPathContextMajor context;
    private WatchManager watchManager;

    /**
     * Create a watch representing accumulator rules
     * @param accumulator the accumulator object
     */
    public AccumulatorWatch(Accumulator accumulator) {
        this.accumulator = accumulator;
        preDescentMode = accumulator.getPreDescentRules();
       postDescentMode = accumulator.getPostDescentRules();
       // We want to trigger on every node
       setSelection(new NodeTestPattern(AnyNodeTest.getInstance()));

    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    /**
     * Get the context relevant to this accumulator
     * @return the context
     */
    public XPathContext getContext() {
        return context;
    }


    /**
     * Get the last pre-descent node processed
     * @return the last pre-descent node
     */
    public FleetingNode getLastPredescentNode() {
        return lastPredescentNode;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // setWatchManager must be called before open. A clean context keeps the accumulator's
        // stack frame and focus apart from the caller's.
        context = watchManager.getXPathContext().newCleanContext();
        context.setCurrentComponent(accumulator.getDeclaringComponent());
        SlotManager slotManager = accumulator.getSlotManagerForInitialValueExpression();
        context.setStackFrame(slotManager, SequenceTool.makeSequenceArray(slotManager.getNumberOfVariables()));
        // startSelectedParentNode and processItem cast the current iterator to ManualIterator, so
        // it must not be replaced.
        context.setCurrentIterator(new ManualIterator());
        try {
            currentValue = ExpressionTool.eagerEvaluate(accumulator.getInitialValueExpression(), getContext());
        } catch (XPathException err) {
            // A failing initial value is held rather than thrown. applyRule passes it on
            // unchanged, and every getter rethrows it when read.
            currentValue = new ObjectValue<>(err);
        }
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        int nodeNr = node.getNodeNumber();
        // Returning here without a push keeps nodeStack balanced. The earlier call for this node
        // already pushed it, and endSelectedParentNode pops it only once.
        if (lastPredescentNode != null && nodeNr == lastPredescentNode.getNodeNumber()) {
            // already processed pre-descent
            return null;
        }
        lastPredescentNode = node;
        currentPredescentNode = node;
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Rule rule = preDescentMode.getRule(node, context);
        Sequence<?> value = currentValue;
        if (rule != null) {
            value = applyRule(node, rule);
            currentValue = value;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " BEFORE " + Navigator.getPath(node) + ": " + Err.depictSequence(value));
            }
        }
        Rule capture = postDescentMode.getRule(node, context);
        // A capturing post-descent rule needs the subtree after the children have streamed past.
        // So a replayable copy is started now and pushed on captureStack. applyRule pops it when
        // the post-descent rule runs.
        if (capture != null && ((AccumulatorRule) capture.getAction()).isCapturing()) {
            // Create an in-memory representation of the subtree for this element node. This will be made available
            // to any post-descent rules that need to be applied. This requires a deep copy operation:
            // we do a deep copy of the events that can be replayed on request
            SequenceOutputter so = new SequenceOutputter(getPipelineConfiguration());
            Feed feed = new DecomposingFeed(so);
            Watch snapshotWatch = SnapshotFeed.getWatch(
                    feed,
                    AnchorPattern.getInstance(),
                    watchManager,
                    context);
            watchManager.addWatch(snapshotWatch, true);
            captureStack.push(so);
        }
        // Depth is read before the push, so the outermost open node is stored at index 0.
        int depth = nodeStack.size();
        nodeStack.push(node);
        // The stored value includes the effect of this node's own pre-descent rule, if one
        // matched.
        setAtDepth(preDescentStack, depth, value);
        donePostDescent = false;
        currentPredescentNode = null;
        return null;
    }

    /**
     * Once an error value is held, no further rules are evaluated. The same error then reaches
     * every read of a value recorded after it. Each rule receives the current value in local
     * slot 0 of a new clean context.
     */
    private Sequence<?> applyRule(FleetingNode node, Rule rule) throws XPathException {
        AccumulatorRule target = (AccumulatorRule) rule.getAction();
        if (currentValue instanceof ExternalObject && ((ExternalObject) currentValue).getObject() instanceof XPathException) {
            if (target.isPostDescent() && target.isCapturing()) {
                captureStack.pop();
            }
            return currentValue;
        }
        Expression delta = target.getNewValueExpression();
        XPathContextMajor c2 = context.newCleanContext();
        Controller controller = c2.getController();
        assert controller != null;
        NodeInfo targetNode = node;
        // A capturing post-descent rule sees the captured copy rather than the streamed node,
        // whose children are no longer available.
        if (target.isPostDescent() && target.isCapturing()) {
            targetNode = (NodeInfo) captureStack.pop().getFirstItem();
        }
        ManualIterator initialNode = new ManualIterator(targetNode);
        c2.setCurrentIterator(initialNode);
        c2.openStackFrame(target.getStackFrameMap());
        c2.setLocalVariable(0, currentValue);
        c2.setCurrentComponent(accumulator.getDeclaringComponent());
        c2.setTemporaryOutputState(130);
        try {
            return Evaluator.EAGER_SEQUENCE.evaluate(delta, c2);
        } catch (XPathException e) {
            return new ObjectValue<>(e);
        }
    }

    /**
     * Callers pass a depth no greater than the stack size, so a push grows the stack by exactly
     * one. Example: with size 3, depth 1 overwrites index 1 and depth 3 pushes. Deeper entries are
     * left as they were.
     */
    private static void setAtDepth(Stack<Sequence<?>> stack, int depth, Sequence<?> value) {
        if (depth >= stack.size()) {
            stack.push(value);
        } else {
            stack.set(depth, value);
        }
    }

    /**
     * If the pre-descent phase of the current element node is in progress, get the node - otherwise return null
     * @return the node whose pre-descent phase is in progress, or null if the pre-descent phase is not in progress
     */
    public FleetingNode getCurrentPredescentNode() {
        return currentPredescentNode;
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
        FleetingNode node = (FleetingNode) item;
        // Attributes neither advance the position nor change the accumulator.
        if (node.getNodeKind() == Type.ATTRIBUTE) {
            return;
        }
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(item);
        iter.incrementPosition();
        int nodeNr = node.getNodeNumber();
        if (lastPredescentNode != null && nodeNr == lastPredescentNode.getNodeNumber()) {
            // already processed pre-descent
            return;
        }
        lastPredescentNode = node;
        Rule rule = preDescentMode.getRule(item, context);
        if (rule != null) {
            currentValue = applyRule(node, rule);
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " BEFORE " + Navigator.getPath(node) + ": " + Err.depictSequence(currentValue));
            }
        }
        int depth = nodeStack.size();
        // A leaf has no descent, so its pre-descent value is recorded first and its post-descent
        // rule is then applied straight away.
        setAtDepth(preDescentStack, depth, currentValue);
        rule = postDescentMode.getRule(item, context);
        if (rule != null) {
            currentValue = applyRule(node, rule);
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " AFTER " + Navigator.getPath(node) + ": " + Err.depictSequence(currentValue));
            }
        }
        donePostDescent = true;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Pops the node pushed in startSelectedParentNode. Its preDescentStack entry stays in
        // place for later reads at that depth.
        FleetingNode node = nodeStack.pop();
        Rule rule;
        rule = postDescentMode.getRule(node, context);
        if (rule != null) {
            currentValue = applyRule(node, rule);
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " AFTER " + Navigator.getPath(node) + ": " + Err.depictSequence(currentValue));
            }
        }
        donePostDescent = true;
    }

    @Override
    public void close() throws XPathException {
        // Do nothing
    }

    /**
     * Get the value of the accumulator before visiting a given node
     * @param node the node being visited
     * @return the value of the accumulator before the visit to this
     * node (that is, taking account of changes in all preceding nodes in document order, but
     * not the changes made as a result of visiting this node).
     */

    public Sequence<?> getPreDescentValue(FleetingNode node) throws XPathException {
        // lastPredescentNode must already be set. A node ahead of the last one processed gets its
        // pre-descent done now, so its value exists before the stream reaches it.
        if (node.getNodeNumber() > lastPredescentNode.getNodeNumber()) {
            if (node instanceof FleetingParentNode) {
                startSelectedParentNode((FleetingParentNode) node, ExplicitLocation.UNKNOWN_LOCATION);
            } else {
                processItem(node);
            }
        }
        // node.getDepth() must count the same way as nodeStack.size() did when the value was
        // stored.
        Sequence<?> value = preDescentStack.get(node.getDepth());
        detectErrorValue(value);
        return value;
    }

    private void detectErrorValue(Sequence value) throws XPathException {
        if (value instanceof ExternalObject && ((ExternalObject)value).getObject() instanceof XPathException) {
            throw (XPathException)((ExternalObject)value).getObject();
        }
    }

    /**
     * Get the value of the accumulator before visiting a given node known to be on the anchor path
     * @param depth the depth of the node in the document. The root node is presumed to be at depth 0
     * @return the value of the accumulator before the visit to this
     * node (that is, taking account of changes in all preceding nodes in document order, but
     * not the changes made as a result of visiting this node).
     */
    public Sequence<?> getPreDescentValueAtDepth(int depth) throws XPathException {
        Sequence<?> value = preDescentStack.get(depth);
        if (value instanceof ExternalObject && ((ExternalObject)value).getObject() instanceof XPathException) {
            throw (XPathException) ((ExternalObject)value).getObject();
        }
        return value;
    }

    /**
     * Get the value of the accumulator after visiting the most recently-seen node
     * @return the value of the accumulator after the most recent notification
     */
    public Sequence<?> getPostDescentValue() throws XPathException {
        Sequence<?> value = currentValue;
        if (value instanceof ExternalObject && ((ExternalObject)value).getObject() instanceof XPathException) {
            throw (XPathException) ((ExternalObject)value).getObject();
        }
        return value;
    }

    /**
     * Ask whether the post-descent processing has been completed for the most recent
     * node notified
     * @return true if processing of the most recent node notified is complete
     */

    public boolean isDonePostDescent() {
        return donePostDescent;
    }

}
