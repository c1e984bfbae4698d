/*
 * Applies a mode's template rules to nodes that arrive one at a time in a streamed pass, writing
 * what they produce to a result feed. open must run first: it evaluates any parameters and builds
 * a local context that every later call reuses. For a parent node, startSelectedParentNode either
 * runs a user rule at once, or, if the rule's body consumes the node, registers that rule's
 * inverted watch anchored at the node. With no user rule it follows the mode's built-in action,
 * which may register further watches on the watch manager to copy the subtree or to reach the
 * children with a new action in the same mode. Leaf items go through processItem, which runs the
 * rule or built-in processing straight away and passes any error to dynamicError.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.feed.ShallowCopyEventFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.trans.TemplateRuleEE;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ITemplateCall;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyChildNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.BuiltInRuleSet;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleSetWithWarnings;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;

/**
 * Implement an apply-templates instruction in streamed push-mode code, by making Watches corresponding
 * to each selected node
 */
public class ApplyTemplatesAction extends ItemFeed {

    /**
     * Must be set through setMode before open, because open installs it in the local context and
     * every rule lookup goes through its actor.
     */
    private Component.M mode;

    /**
     * Created once in open and shared by every node this action handles, so its iterator position
     * keeps counting across the selected nodes.
     */
    private XPathContextMajor localContext;

    /**
     * Receives the copy, child and inversion watches created in startSelectedParentNode; it must
     * be set through setWatchManager before any of those paths runs.
     */
    private WatchManager watchManager;

    /**
     * Both sets stay null until open computes them from the expression or a parent action passes
     * them in; child actions receive the same sets, so parameters reach built-in recursion.
     */
    private ParameterSet actualParams = null;
    private ParameterSet tunnelParams = null;

    boolean tracing;

    /**
     * Create an action to carry out the effect of an apply-templates or template-call instruction to streamed
     * construction code
     *
     * @param expression  the apply-templates or template-call expression
     * @param result  an Feed which receives apply-templates's result
     * @param context the context for evaluation of the instruction
     */
    public ApplyTemplatesAction(Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
        // Read once, so a later change to the controller's tracing state has no effect on this
        // action.
        tracing = context.getController().isTracing();
    }



    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // The expression is null when this class creates a child action for built-in processing;
        // in that case open keeps the parameter sets already passed in rather than recomputing
        // them.
        ITemplateCall exp = (ITemplateCall) getExpression();
        if (exp != null) {
            computeActualParams(exp.getActualParams());
            computeTunnelParams(exp.getTunnelParams());
        }
        // Each selected node is written into this ManualIterator before it is processed, and the
        // position is advanced at the same time, so position() follows the order of selection.
        localContext = getContext().newContext();
        ManualIterator iter = new ManualIterator<>();
        localContext.setCurrentIterator(iter);
        localContext.setCurrentComponent(mode);
        localContext.setLocalParameters(actualParams);
        localContext.setTunnelParameters(tunnelParams);
        localContext.setCurrentMode(mode);
        localContext.setCurrentComponent(mode);
        // Clearing both group iterators stops templates from seeing the caller's current group or
        // merge group.
        localContext.setCurrentGroupIterator(null);
        localContext.setCurrentMergeGroupIterator(null);
    }

    /**
     * Process the actual parameters in apply-templates / call-template
     * @param params the actual parameters, which are evaluated and saved as the parameter set
     * @throws net.sf.saxon.trans.XPathException if expressions within the actual parameters fail when evaluated
     */
    public void computeActualParams(WithParam[] params) throws XPathException {
        // Evaluated against the caller's context, since the local context is only built after this
        // call in open.
        actualParams = Instruction.assembleParams(getContext(), params);
    }

    public void computeTunnelParams(WithParam[] params) throws XPathException {
        tunnelParams = Instruction.assembleTunnelParams(getContext(), params);
    }

    /**
     * Lets a parent action hand over parameters it has already evaluated, so a child action does
     * not evaluate them again.
     */
    public void setActualParams(ParameterSet params) throws XPathException {
        actualParams = params;
    }

    public void setTunnelParams(ParameterSet params) throws XPathException {
        tunnelParams = params;
    }

    /**
     * Null until open has run; ApplyImportsAction reads the current template rule from it to limit
     * precedence.
     */
    protected XPathContext getLocalContext() {
        return localContext;
    }

    /**
     * Set the mode for the apply-templates
     *
     * @param mode the mode for the apply-templates
     */
    public void setMode(Component.M mode) {
        this.mode = mode;
    }

    /**
     * Get the mode for the apply-templates
     *
     * @return the mode for the apply-templates
     */
    public Component getMode() {
        return mode;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }


    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (tracing) {
            TraceListener listener = getContext().getController().getTraceListener();
            listener.startCurrentItem(node);
        }
        // The cast depends on open having installed a ManualIterator in the local context.
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();

        ComponentInversion inversion = null;
        // An overridable lookup; a subclass can narrow which rules qualify, and a null result
        // leads to the built-in rule set.
        Rule rule = getRule(node);
        if (rule == null) {
            BuiltInRuleSet builtInRuleSet = mode.getActor().getBuiltInRuleSet();
            if (builtInRuleSet instanceof RuleSetWithWarnings) {
                ((RuleSetWithWarnings) builtInRuleSet).outputWarning(node, localContext);
            }
            // The first element of the action array chooses the case below; only the default case
            // looks at the rest of the array, for the values 6 and 7.
            int[] action = builtInRuleSet.getActionForParentNodes(node.getNodeKind());

            switch (action[0]) {
                case 1: {
                    // deep copy
                    Feed out = new NoOpenOrCloseFeed(getResult(), getContext());
                    // Registered as a watch anchored at this node, so the subtree is copied from
                    // its events as they stream past instead of from a built tree.
                    Watch copyWatch = CopyOfFeed.getWatch(
                            out,
                            AnchorPattern.getInstance(),
                            watchManager,
                            getContext());
                    watchManager.addWatch(copyWatch, true);
                    break;
                }

                case 5: {
                    // shallow copy
                    XPathContext context = localContext;
                    Receiver receiver = getResult().getReceiver();
                    // The child action's output passes through this copy feed, so the children are
                    // processed in the same mode inside the shallow copy of this node.
                    ShallowCopyEventFeed copyFeed = new ShallowCopyEventFeed(mode.getActor(), new DecomposingFeed(receiver), context);
                    ApplyTemplatesAction actor = new ApplyTemplatesAction(null, copyFeed, context);
                    actor.setMode(mode);
                    actor.setWatchManager(watchManager);
                    actor.setActualParams(actualParams);
                    actor.setTunnelParams(tunnelParams);

                    watchManager.addWatch(new Trigger(CHILD_NODE_SELECTION, actor, context), true);
                    break;
                }

                // Raises XTDE0555 with the node's path and the caller's location, so the mode can
                // require that a user rule matches.
                case 4: {
                    XPathException err = new XPathException("No user-defined template rule matches the node " +
                            Navigator.getPath(node), "XTDE0555");
                    err.setLocator(locationId);
                    throw err;
                }

                case 3:
                    // do nothing
                    break;

                default:
                    boolean applyTemplatesToAttributes = false;
                    boolean applyTemplatesToChildren = false;
                    // Several flags can appear in one action array; for example, an array holding
                    // both 6 and 7 handles the attributes first and then registers a watch for the
                    // children.
                    for (int i : action) {
                        if (i == 6) {
                            applyTemplatesToAttributes = true;
                        } else if (i == 7) {
                            applyTemplatesToChildren = true;
                        }
                    }

                    if (applyTemplatesToAttributes && node.getNodeKind() == Type.ELEMENT) {
                        // Immediately do apply-templates to the attributes
                        AxisIterator atts = node.iterateAxis((byte) 2);
                        XPathContextMajor c2 = localContext.newContext();
                        c2.trackFocus(atts);
                        SequenceWriter sw = new StreamingSequenceWriter(getPipelineConfiguration(), getResult());
                        c2.setReceiver(sw);
                        TailCall tc = mode.getActor().applyTemplates(actualParams, tunnelParams, c2, locationId);
                        // Each tail call is run until none is left, so all output for the
                        // attributes is written before the children's events arrive.
                        while (tc != null) {
                            tc = tc.processLeavingTail();
                        }
                    }

                    if (applyTemplatesToChildren) {
                        // Now add a watch to do apply-templates to child nodes
                        Feed out = new NoOpenOrCloseFeed(getResult(), localContext);
                        ApplyTemplatesAction actor = new ApplyTemplatesAction(null, out, getContext());
                        actor.setMode(mode);
                        actor.setWatchManager(watchManager);
                        actor.setActualParams(actualParams);
                        actor.setTunnelParams(tunnelParams);
                        // The trigger selects the anchor node's children; if this node has
                        // children b and c, each is passed to the new action as it arrives.
                        Watch watch = new Trigger(
                                CHILD_NODE_SELECTION,
                                actor,
                                localContext);
                        watchManager.addWatch(watch, true);
                    }
            }
        } else {
            TemplateRuleEE template = (TemplateRuleEE) rule.getAction();
            template.initialize();
            Expression body = template.getBody();
            // When the body does not consume the node, it can run in full now, at the start of the
            // node, with its output streamed to the result.
            if (Streamability.getSweep(body) != Sweep.CONSUMING) {
                // Nothing in the body of this template consumes the node,
                // so we can just deliver the result streamed as push
                localContext.openStackFrame(template.getStackFrameMap());
                localContext.setLocalParameters(actualParams);
                localContext.setTunnelParameters(tunnelParams);
                localContext.setCurrentTemplateRule(rule);
                localContext.setCurrentMode(mode);
                localContext.setCurrentComponent(mode);
                localContext.setCurrentMergeGroupIterator(null);
                localContext.setReceiver(new StreamingSequenceWriter(getPipelineConfiguration(), getResult()));
                body.process(localContext);
            } else {
                // A consuming body is not run here; the local context gets the inversion's stack
                // frame, and the watch registered below evaluates the body as the subtree's events
                // arrive.
                inversion = template.getInversion();
                localContext.openStackFrame(inversion.getStackFrame());
                localContext.setLocalParameters(actualParams);
                localContext.setTunnelParameters(tunnelParams);
                localContext.setCurrentTemplateRule(rule);
                localContext.setCurrentMode(mode);
                localContext.setCurrentComponent(mode);
                localContext.setCurrentMergeGroupIterator(null);
            }
        }

        // If the template is inverted, get the kickstarter for the inversion and add it to the watch manager
        if (inversion != null) {
            Watch watch = inversion.getWatch(
                    watchManager,
                    new NoOpenOrCloseFeed(getResult(), getContext()),
                    localContext);
            // Anchoring ties the inversion's patterns to this node, so they match only inside its
            // subtree.
            watch.setAnchorNode(node);
            watchManager.addWatch(watch, true);
        }
        // Returns null in every branch; results reach the output through the result feed and the
        // registered watches, not through a returned receiver.
        return null;
    }

    /**
     * Determine the applicable rule for a node
     *
     * @param node the node to be considered
     * @return the applicable rule if found, or null otherwise
     * @throws net.sf.saxon.trans.XPathException
     *          if the search for a template rule fails
     */
    protected Rule getRule(FleetingNode node) throws XPathException {
        return mode.getActor().getRule(node, localContext);
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
        // After a failure has been recorded, every later item is skipped without output.
        if (!hasFailed()) {
            if (tracing) {
                TraceListener listener = getContext().getController().getTraceListener();
                listener.startCurrentItem(item);
            }
            ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
            iter.setContextItem(item);
            iter.incrementPosition();
            Rule rule = mode.getActor().getRule(item, localContext);
            // Set even when null, so a rule from an earlier item does not remain current while the
            // built-in rules run.
            localContext.setCurrentTemplateRule(rule);
            localContext.setCurrentComponent(mode);
            localContext.setCurrentMode(mode);
            if (rule == null) {
                BuiltInRuleSet rules = mode.getActor().getBuiltInRuleSet();
                // A minor context is used so that switching its receiver leaves the shared local
                // context's receiver as it was.
                XPathContext c2 = localContext.newMinorContext();
                c2.setReceiver(new StreamingSequenceWriter(getPipelineConfiguration(), getResult()));
                try {
                    rules.process(item, actualParams, tunnelParams, c2, ExplicitLocation.UNKNOWN_LOCATION);
                } catch (XPathException e) {
                    // Passes the error to dynamicError and stops at once, so the trace listener
                    // gets no end event for this item.
                    dynamicError(e);
                    return;
                }
            } else {
                TemplateRule template = (TemplateRule) rule.getAction();
                template.initialize();
                // A new stack frame is opened on the shared local context for each matched item,
                // so local variables do not carry over between items.
                localContext.openStackFrame(template.getStackFrameMap());
                localContext.setReceiver(new StreamingSequenceWriter(getPipelineConfiguration(), getResult()));
                try {
                    template.apply(localContext);
                } catch (XPathException e) {
                    dynamicError(e);
                    return;
                }
            }
            if (tracing) {
                TraceListener listener = getContext().getController().getTraceListener();
                listener.endCurrentItem(item);
            }
        }
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (tracing) {
            TraceListener listener = getContext().getController().getTraceListener();
            // Reports the end of whatever item the local context holds at this point, which is the
            // item most recently put into its iterator.
            listener.endCurrentItem(localContext.getContextItem());
        }
    }

    @Override
    public void close() throws XPathException {
        super.close();

    }


    // Selects the children of the anchor node
    private static AncestorQualifiedPattern CHILD_NODE_SELECTION = new AncestorQualifiedPattern(
            new NodeTestPattern(AnyChildNodeTest.getInstance()), AnchorPattern.getInstance(),
            (byte) 9);
}
