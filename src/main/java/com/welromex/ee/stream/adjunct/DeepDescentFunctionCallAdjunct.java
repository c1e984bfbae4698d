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
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Adjunct to handle streaming of calls to user-defined deep-descent functions.
 */
public class DeepDescentFunctionCallAdjunct extends TransmissionAdjunct {


    /**
     * Compute the streamability of this function call.
     * <p/>
     * The main constraints here  are as follows:
     * (1)  The posture of the first argument must be striding or grounded.
     * (2)  The remaining arguments must be grounded and motionless.
     * (3)  Unless the first argument is grounded, the posture of the body must be crawling.
     * (4)  Unless the first argument is grounded, the sweep of the body must be motionless or consuming.
     * The sweep is consuming if both the declared and the supplied type of the first argument
     * allow elements or document nodes.
     *
     * @param contextInfo indicates the type of the context item.
     * @param reasons     if non-null and the construct is not streamable, receives one or more
     *                    messages indicating why it is not streamable.
     * @return the posture and sweep of the call; roaming and free-ranging if it is not streamable.
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A throwaway list stands in for a null argument, so the many reasons.add calls below need
        // no null checks.
        if (reasons == null) {
            reasons = new ArrayList<String>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        Operand[] operands = exp.getOperanda().copy();
        operands[0].setUsage(OperandUsage.TRANSMISSION);
        for (int i = 1; i < operands.length; i++) {
            operands[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }

        // The first argument must be striding or grounded; the others must be grounded and motionless.
        PostureAndSweep argPS = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        Posture posture = argPS.getPosture();
        // Checked before the other arguments, so a bad first argument gives exactly one reason.
        if (posture != Posture.STRIDING && posture != Posture.GROUNDED) {
            reasons.add("Posture of first argument to a deep-descent function must be striding or grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // Arguments from index 1 on are bound once for the whole call, so they may not move the
        // stream at all.
        for (int argIndex = 1; argIndex < exp.getArity(); argIndex++) {
            Expression arg = exp.getArg(argIndex);
            if (!Streamability.getStreamability(arg, contextInfo, reasons)
                    .equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                reasons.add("Posture of the second and subsequent arguments to a deep-descent function " +
                        "must (for now) be grounded and motionless");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        // A grounded first argument is a plain value, so the body's posture is not examined and
        // the argument's sweep passes through.
        if (posture == Posture.GROUNDED) {
            return new PostureAndSweep(Posture.GROUNDED, argPS.getSweep());
        }

        // From here on the first argument is striding. Its nodes are fed to the body one by one,
        // which is only valid if the body crawls.
        PostureAndSweep bodyPS = Streamability.getStreamability(target.getBody(), contextInfo, reasons);
        if (bodyPS.getPosture() != Posture.CRAWLING) {
            reasons.add("The body of the deep-descent function must have crawling posture");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (bodyPS.getSweep() == Sweep.FREE_RANGING) {
            reasons.add("The body of the deep-descent function must have motionless or consuming sweep");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // A type counts as admitting parent nodes unless both relationship tests, against document
        // and against element, return 4.
        TypeHierarchy typeHierarchy = getConfiguration().getTypeHierarchy();
        ItemType declared = target.getArgumentType(0).getPrimaryType();
        boolean declaredTypeAllowsParentNodes =
                typeHierarchy.relationship(declared, NodeKindTest.DOCUMENT) != 4 ||
                        typeHierarchy.relationship(declared, NodeKindTest.ELEMENT) != 4;

        ItemType supplied = exp.getArg(0).getItemType();
        boolean suppliedTypeAllowsParentNodes =
                typeHierarchy.relationship(supplied, NodeKindTest.DOCUMENT) != 4 ||
                        typeHierarchy.relationship(supplied, NodeKindTest.ELEMENT) != 4;

        // The call is consuming only when both types admit parent nodes. Otherwise the striding
        // posture and the argument's own sweep are kept.
        if (declaredTypeAllowsParentNodes && suppliedTypeAllowsParentNodes) {
            return new PostureAndSweep(posture, Sweep.CONSUMING);
        } else {
            return argPS;
        }
    }

    /**
     * Make a WatchMaker that triggers the function call for nodes selected by the first argument.
     *
     * @return the WatchMaker, or null if no streaming pattern can be made for the first argument
     */

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        UserFunctionCall instruction = (UserFunctionCall) getExpression();

        Expression select = instruction.getArg(0);
        // With no streaming pattern for the first argument there is nothing to trigger on, so no
        // WatchMaker is offered.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    // A new action per watch, so each watch has its own context, inner watch and
                    // started flag.
                    DeepDescentFunctionCallAction action = new DeepDescentFunctionCallAction(
                            DeepDescentFunctionCallAdjunct.this.getExpression(), out, context);
                    action.setWatchManager(watchManager);
                    return new Trigger(selection, action, context);
                }
            };
        }
        return null;

    }

    /**
     * Feeds each selected item to the inverted body of the target function. The function's first
     * parameter, local variable 0, is rebound to that item before the body sees it.
     */
    private static class DeepDescentFunctionCallAction extends ItemFeed {

        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        private boolean started;

        public DeepDescentFunctionCallAction(Expression functionCall, Feed out, XPathContext context) {
            super(functionCall, out, context);
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall) getExpression();
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction) target.getActor();
            // The inversion must exist before start() fetches it with getInversion().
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

        /**
         * The inner watch is anchored at the selected node and registered only between this call
         * and endSelectedParentNode.
         */
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            XPathContext context = localContext;
            context.setLocalVariable(0, node);
            start();
            innerWatch.setAnchorNode(node);
            watchManager.addWatch(innerWatch, false);
            return null;
        }

        /**
         * Creates and opens the inner watch at most once, on the first item, parent node or close,
         * whichever comes first.
         */
        private void start() throws XPathException {
            if (!started) {
                started = true;
                ComponentInversion inversion = targetFunction.getInversion();
                innerWatch = inversion.getWatch(watchManager, getResult(), localContext);
                innerWatch.open(new Terminator());
            }
        }

        public void processItem(Item<?> item) throws XPathException {
            if (!hasFailed()) {
                XPathContext context = localContext;
                context.setLocalVariable(0, item);
                start();
                ((Trigger) innerWatch).getAction().processItem(item);
            }
        }

        public void endSelectedParentNode(Location locationId) throws XPathException {
            watchManager.removeWatch(innerWatch);
        }

        /**
         * start() runs here too, so the inner watch is opened and closed even when nothing was
         * selected.
         */
        public void close() throws XPathException {
            start();
            innerWatch.close();
            super.close();
        }
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        DeepDescentFunctionCallAction action = new DeepDescentFunctionCallAction(getExpression(), out, context);
        action.setWatchManager(watchManager);
        return action;
    }


}
