/*
 * Streams a call to a user function whose first argument is absorbed. The static check rejects a
 * crawling first argument; otherwise it applies the general rules with that argument marked as
 * absorption. At run time the private action is driven either by a Trigger built from a pattern
 * for the first argument or directly as an item feed. The action binds each selected node or item
 * to parameter slot 0 and pushes it through a watch taken from the function's inversion. That
 * inner watch is created and opened on first use, and is closed and removed from the watch manager
 * when the action closes.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.StreamingPatternMaker;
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
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class AbsorbingFunctionCallAdjunct extends TransmissionAdjunct {

    /**
     * Ask whether this expression is capable of delivering its results in a streaming manner
     * @param contextInfo static information about the context item
     * @param reasons a list to which the reasons are added if it fails; may be null
     * @return the streamability of the expression
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A null list is replaced so that the reason added for a crawling first argument needs no
        // null check; a caller passing null never sees the reasons.
        if (reasons == null) {
            reasons = new ArrayList<String>();
        }
        UserFunctionCall exp = (UserFunctionCall)getExpression();
        UserFunction target = exp.getFunction();
        final Operand[] operands = exp.getOperanda().copy();
        operands[0].setUsage(OperandUsage.TRANSMISSION);
        for (int i = 1; i < operands.length; i++) {
            // Each argument after the first takes its usage from the primary type of the
            // function's declared parameter at the same index.
            operands[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        PostureAndSweep first = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        // A crawling first argument ends the check at once with the roaming, free-ranging result;
        // any other posture goes on to the general rules.
        if (first.getPosture() == Posture.CRAWLING) {
            reasons.add("The first argument to a function with streamability=absorbing must not have crawling posture");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        operands[0].setUsage(OperandUsage.ABSORPTION);
        // Note that the general rules are applied to the modified copy, not to the call's own
        // operands.
        return Streamability.generalStreamabilityRules(exp, Arrays.asList(operands), contextInfo, reasons);
    }


    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        UserFunctionCall instruction = (UserFunctionCall) getExpression();
        Expression select = instruction.getArg(0);
        // The first argument must be expressible as a streaming pattern; when it is not, no watch
        // maker is offered and the caller gets null.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            // Each watch gets a fresh action bound to that watch's output and context. The watch
            // manager is set before the Trigger is built because the action needs it to create and
            // register its inner watch.
            return (watchManager, out, context) -> {
                AbsorbingFunctionCallAction action = new AbsorbingFunctionCallAction(getExpression(), out, context);
                action.setWatchManager(watchManager);
                return new Trigger(selection, action, context);
            };
        } else {
            return null;
        }
    }

    /**
     * Action executed when a node selected by the select pattern is found.
     */
    private static class AbsorbingFunctionCallAction extends ItemFeed {

        /**
         * Holds the target component and the function's stack frame, built once in open and reused
         * for every selected node or item; only slot 0 changes between them.
         */
        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        /**
         * False until the inner watch has been created and opened; reset to false in open.
         */
        private boolean started;

        public AbsorbingFunctionCallAction(Expression functionCall, Feed out, XPathContext context) {
            super(functionCall, out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall) getExpression();
            Component target = exp.getTargetComponent(getContext());
            // The component's actor must be a StreamableUserFunction, or the cast throws.
            targetFunction = (StreamableUserFunction) (target.getActor());

            // The inversion is built here, before start() fetches it with getInversion.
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

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            XPathContext context = localContext;
            context.setLocalVariable(0, node);
            // The flag is read before start() sets it, so only the first selected node registers
            // the inner watch with the manager; later nodes just re-anchor the same watch.
            boolean first = !started;
            start();
            innerWatch.setAnchorNode(node);
            if (first) {
                watchManager.addWatch(innerWatch, false);
            }
            // No receiver is supplied for the node's content from this call.
            return null;
        }

        private void start() throws XPathException {
            if (!started) {
                started = true;
                // Create and open the watch for the function's inversion on first use
                ComponentInversion inversion = targetFunction.getInversion();
                innerWatch = inversion.getWatch(watchManager, getResult(), localContext);
                innerWatch.open(new Terminator());
            }
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            // Once the feed has failed, further items are ignored.
            if (!hasFailed()) {
                XPathContext context = localContext;
                context.setLocalVariable(0, item);
                // start() ensures the inner watch exists. The item is then passed straight to that
                // Trigger's action, so the inversion's watch must be a Trigger or the cast throws.
                start();
                ((Trigger) innerWatch).getAction().processItem(item);
            }
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // no action
        }

        @Override
        public void close() throws XPathException {
            // start() runs first so that close and removeWatch always have a watch, even when no
            // node or item was ever selected.
            start();
            innerWatch.close();
            watchManager.removeWatch(innerWatch);
        }
    }

    /**
     * Builds the same action as the watch maker, but here it is used directly as an item feed
     * rather than behind a Trigger.
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        AbsorbingFunctionCallAction feed =
                new AbsorbingFunctionCallAction(getExpression(), out, context);
        feed.setWatchManager(watchManager);
        return feed;
    }

}
