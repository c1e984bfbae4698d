/*
 * Gives the next-match instruction both its streamability and its streamed execution. Posture and
 * sweep come from the general rules, applied to the instruction's operands plus an implicit
 * context-item operand. The watch maker fires on the anchor node and runs a NextMatchAction bound
 * to the mode that is current at that time.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.NextMatchAction;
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
 * Streamability adjunct for the <code>nextMatch</code> instruction.
 *
 */

public class NextMatchAdjunct extends StreamingAdjunct {


    @Override
    public PostureAndSweep computeStreamability(
            ContextItemStaticInfoEE contextInfo, List<String> reasons) {

        // The operand list starts with a synthetic context item expression, marked as a striding
        // node used by absorption, followed by the instruction's own operands. The general rules
        // therefore treat the context node as absorbed by the instruction, on top of whatever its
        // operands do.
        ArrayList<Operand> list = new ArrayList<Operand>(10);
        ContextItemExpression cie = new ContextItemExpression();
        // The synthetic expression takes the instruction's location information, and its static
        // info declares any node in striding posture.
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        cie.setStaticInfo(new ContextItemStaticInfoEE(AnyNodeTest.getInstance(), false, Posture.STRIDING));
        list.add(new Operand(getExpression(), cie, new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }
        return Streamability.generalStreamabilityRules(getExpression(), list, contextInfo, reasons);

    }

       /**
         * Create a WatchMaker whose watch triggers on the anchor node and applies the next matching
         * template rule in the current mode
         *
         * @param forGrouping  true if the watch is used for grouping purposes
         * @return the WatchMaker
         */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return new WatchMaker() {
            @Override
            public Trigger makeWatch(WatchManager watchManager, final Feed out, XPathContext context) throws XPathException {
                // The mode is read from the dynamic context each time a watch is made, not when
                // the adjunct is built, so the action follows whichever mode is current at each
                // invocation.
                Component.M actualMode = context.getCurrentMode();
                NextMatchAction actor = new NextMatchAction(NextMatchAdjunct.this.getExpression(), out, context);
                actor.setMode(actualMode);
                actor.setWatchManager(watchManager);
                return new Trigger(AnchorPattern.getInstance(), actor, context);
            }
        };
    }

}
