package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * Adjunct implementing user function calls representing shallow descent. For example,
 * <code>for $x in /a/b return f:g($x/c/d)</code>, where the function f:g has
 * a <code>@streamability</code> annotation of <code>shallow-descent</code>.
 */
public class ShallowDescentFunctionCallAdjunct extends TransmissionAdjunct {

    /**
     * Compute streamability information for this construct
     *
     * @param contextInfo information about the current expression and its context
     * @param reasons     if the construct is not streamable, then this list may be populated with error messages
     *                    explaining why streaming is not possible
     * @return information about the streamability of this construct.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A null list is replaced by a local one so the checks below can record reasons
        // unconditionally; those reasons are then discarded.
        if (reasons == null) {
            reasons = new ArrayList<String>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        // The first argument is the streamed one. Its posture decides the result, so it is
        // assessed on its own, apart from the remaining arguments.
        PostureAndSweep firstArgStreamability = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        Posture firstPosture = firstArgStreamability.getPosture();
        // Only striding or grounded input can be passed in. Any other posture makes the whole call
        // roaming and free-ranging.
        if (firstPosture != Posture.STRIDING && firstPosture != Posture.GROUNDED) {
            reasons.add("Posture of first argument to a shallow-descent function must be striding or grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // With only one argument there is nothing further to assess, so this default lets the
        // grounded check below pass.
        PostureAndSweep otherArgsStreamability = PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        if (exp.getOperanda().getNumberOfOperands() > 1) {
            RebindingMap rebindings = new RebindingMap();
            Expression[] children = new Expression[exp.getOperanda().getNumberOfOperands() - 1];
            boolean interesting = false;
            for (int i = 0; i < children.length; i++) {
                Expression arg = exp.getArg(i + 1);
                PostureAndSweep argStreamability = Streamability.getStreamability(arg, contextInfo, reasons);
                // If every extra argument is grounded and motionless, the wrapping Block below is
                // skipped entirely.
                if (!argStreamability.equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    interesting = true;
                }
                // Copies are taken so that wrapping them in a Block does not reparent the call's
                // own argument expressions.
                children[i] = arg.copy(rebindings);
            }
            if (interesting) {
                // Wrapping the extra arguments in one Block lets the general rules combine their
                // sweeps. For example, two consuming arguments together yield free-ranging.
                Block block = new Block(children);
                List<Operand> operands = new ArrayList<Operand>(children.length);
                for (int i = 0; i < children.length; i++) {
                    OperandRole original = exp.getOperanda().getOperand(i + 1).getOperandRole();
                    // Usage is derived from the declared parameter type, not the call's original
                    // role. So a node-typed parameter is treated as navigation and an atomic one
                    // as absorption.
                    OperandUsage usage = Operand.typeDeterminedUsage(target.getArgumentType(i + 1).getPrimaryType());
                    OperandRole role = new OperandRole(original.getProperties(), usage);
                    Operand operand = new Operand(children[i], block, role);
                    operands.add(operand);
                }
                otherArgsStreamability = Streamability.generalStreamabilityRules(block, operands, contextInfo, reasons);
            }
        }
        if (otherArgsStreamability.getPosture() != Posture.GROUNDED) {
            reasons.add("Arguments after the first must be grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // At most one argument may consume the stream. Otherwise the input would have to be read
        // twice.
        if (firstArgStreamability.getSweep() == Sweep.CONSUMING &&
                otherArgsStreamability.getSweep() == Sweep.CONSUMING) {
            reasons.add("More than one argument is consuming");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (firstArgStreamability.getSweep() == Sweep.FREE_RANGING ||
                otherArgsStreamability.getSweep() == Sweep.FREE_RANGING) {
            reasons.add("All arguments must be streamable");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        } else if (firstPosture == Posture.GROUNDED) {
            return new PostureAndSweep(Posture.GROUNDED,
                    Sweep.wider(firstArgStreamability.getSweep(), otherArgsStreamability.getSweep()));
        } else {
            // If the declared parameter type admits no document or element nodes, the function
            // cannot descend. In that case the first argument's sweep is kept.
            if (target.getArgumentType(0).getPrimaryType().getUType()
                    .intersection(UType.DOCUMENT.union(UType.ELEMENT)).equals(UType.VOID)) {
                return new PostureAndSweep(firstPosture, firstArgStreamability.getSweep());
            } else if (exp.getArg(0).getItemType().getUType()
                    .intersection(UType.DOCUMENT.union(UType.ELEMENT)).equals(UType.VOID)) {
                return new PostureAndSweep(firstPosture, firstArgStreamability.getSweep());
            } else {
                // A striding node that may have children will be descended into by the function
                // body, so the call consumes the stream.
                return new PostureAndSweep(firstPosture, Sweep.CONSUMING);
            }
        }
    }

    /**
     * Make a watch maker for the expression represented by this adjunct. This
     * will be the case if the construct is streamable and online.
     *
     * @param forGrouping true if the actor is to be attached to a grouping watch
     * @return a WatchMaker representing the function. If the function cannot be
     * represented by a Watch (for example, if it is not streamable) return null.
     */
    @Override
    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        UserFunctionCall instruction = (UserFunctionCall) getExpression();
        Expression select = instruction.getArg(0);
        // The first argument must be expressible as a streaming pattern. Otherwise no watch can be
        // built and null signals that.
        final Pattern selection =
                StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection == null) {
            return null;
        }
        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                // A fresh action is made for each watch, so each trigger gets its own local
                // context and inner watch.
                ShallowDescentFunctionCallAction action = new ShallowDescentFunctionCallAction(ShallowDescentFunctionCallAdjunct.this.getExpression(), out, context);
                action.setWatchManager(watchManager);
                return new Trigger(selection, action, context);
            }
        };
    }

    /**
     * Action for invoking a streamable user function for each node in the sequence returned by an expression.
     */

    private static class ShallowDescentFunctionCallAction extends ItemFeed {

        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        private boolean started;


        public ShallowDescentFunctionCallAction(Expression functionCall, Feed out, XPathContext context) {
            super(functionCall, out, context);
        }

        /**
         * Open the action
         *
         * @param terminator provides information about the extent of the trigger's validity
         * @throws XPathException if a dynamic error occurs
         */

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall) getExpression();
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction) target.getActor();
            // The inversion is needed before start() asks it for a watch.
            targetFunction.makeInversion();
            localContext = getContext().newContext();
            localContext.setCurrentComponent(target);
            // The arguments after the first are evaluated once here and keep these values for
            // every call; slot 0 is set per selected node or item, never from the streamed focus.
            localContext.setStackFrame(targetFunction.getStackFrameMap(), evaluateArgumentsAfterFirst(exp, getContext()));
            started = false;
        }

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            XPathContext context = localContext;
            // Slot 0 holds the first parameter. It is overwritten for each selected node or item.
            context.setLocalVariable(0, node);
            start();
            // The inner watch is re-anchored on each selected node. It is added on start and
            // removed at the end of that node, so it sees only that node's subtree.
            innerWatch.setAnchorNode(node);
            watchManager.addWatch(innerWatch, false);
            return null;
        }

        private void start() throws XPathException {
            // The inner watch is created and opened at most once per open(). Later calls only
            // re-anchor or feed it.
            if (!started) {
                started = true;
                ComponentInversion inversion = targetFunction.getInversion();
                innerWatch = inversion.getWatch(watchManager, getResult(), localContext);
                // The innerWatch registers the watches needed for each call of the target function
                innerWatch.open(new Terminator());
            }
        }

        public void processItem(Item<?> item) throws XPathException {
            if (hasFailed()) {
                return;
            }
            XPathContext context = localContext;
            context.setLocalVariable(0, item);
            start();
            ((Trigger) innerWatch).getAction().processItem(item);
        }

        public void endSelectedParentNode(Location locationId) throws XPathException {
            watchManager.removeWatch(innerWatch);
        }

        /**
         * Close the action
         */

        public void close() throws XPathException {
            // If nothing was selected, start() has not run and innerWatch would still be null.
            // Calling it here ensures there is something to close.
            start(); // in case the selected node had no children
            innerWatch.close();
            super.close();
        }
    }


    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        ShallowDescentFunctionCallAction action = new ShallowDescentFunctionCallAction(getExpression(), out, context);
        action.setWatchManager(watchManager);
        return action;
    }
}
