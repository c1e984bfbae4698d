package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.ApplyImportsAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Streaming adjunct for the apply-imports instruction
 */
public class ApplyImportsAdjunct extends StreamingAdjunct {

    /**
     * Ask whether this expression is capable of delivering its results in a streaming manner
     *
     * @param contextInfo static information about the context item
     * @param reasons     a list to which the reasons are added if it fails
     * @return the streamability of the expression
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {

        // The context item for apply-imports is defined to be the current node; however the node has to
        // be supplied as the "active node" in the streaming architecture, so we need to modify the
        // static context item information to reflect this

        ArrayList<Operand> list = new ArrayList<Operand>(10);
        // A synthetic "." stands for the current node, which is supplied as the active node while
        // streaming.
        ContextItemExpression cie = new ContextItemExpression();
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        // The current node is declared striding so that it is judged as a single node that is not
        // nested with others.
        cie.setStaticInfo(new ContextItemStaticInfoEE(AnyNodeTest.getInstance(), false, Posture.STRIDING));
        // Adding this operand as absorption means apply-imports is treated as consuming the whole
        // current node.
        list.add(new Operand(getExpression(), cie, new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }

        return Streamability.generalStreamabilityRules(getExpression(), list, contextInfo, reasons);
    }

    /**
     * Returns a new Watch, which when activated, fires this trigger within a matching subtree or document.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return new WatchMaker() {
            @Override
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                // The mode is taken when the watch is created, because apply-imports continues in
                // the current mode.
                Component.M actualMode = context.getCurrentMode();
                ApplyImportsAction actor = new ApplyImportsAction(getExpression(), out, context);
                actor.setMode(actualMode);
                actor.setWatchManager(watchManager);
                // The anchor pattern matches only the node the watch is anchored to, which is the
                // current node.
                return new Trigger(AnchorPattern.getInstance(), actor, context);
            }
        };
    }


}
