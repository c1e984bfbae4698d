package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * An extension to UserFunctionCall to create a streaming implementation for calling a function
 * whose first argument is used with transmission usage, so that the function is called
 * once for each item of the streamed input and the results are passed on.
 */
public class FilterFunctionCallAdjunct extends TransmissionAdjunct {

    /**
     * Compute the streamability of this expression, treating the first argument as
     * having transmission usage
     *
     * @param contextInfo static information about the context item
     * @param reasons   a list, which will be populated with a textual explanation as to
     *                  why the expression is not streamable; may be null
     * @return a {@link PostureAndSweep} representing the result of the streamability analysis.
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A scratch list replaces null so that the general rules can always add reasons; those
        // reasons are then discarded.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        // The operands are copied so that changing their usage does not alter the call's own
        // operands.
        Operand[] operands = exp.getOperanda().copy();
        // Treating the first argument as transmitted is what allows the function to be called once
        // for each streamed item.
        operands[0].setUsage(OperandUsage.TRANSMISSION);
        for (int i = 1; i < operands.length; i++) {
            // The usage of each remaining argument is derived from the primary type of its
            // declared parameter.
            operands[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        return Streamability.generalStreamabilityRules(exp, Arrays.asList(operands), contextInfo, reasons);
    }

    /**
     * Create a feed to perform the operation of the expression
     *
     * @param watchManager the Watch Manager, to allow watches to be created dynamically
     * @param out         the output to which the results are written
     * @param context     the dynamic evaluation context
     * @return a Feed that evaluates the expression
     * @throws XPathException if any failure occurs
     */

    @Override
    public Feed makeItemFeed(final WatchManager watchManager, Feed out, final XPathContext context) throws XPathException {
        final UserFunctionCall exp = (UserFunctionCall) getExpression();
        final Component targetComponent = exp.getTargetComponent(context);
        final UserFunction target = exp.getTargetFunction(context);
        final Sequence<?>[] argValues = SequenceTool.makeSequenceArray(target.getArity());
        // arguments other than the first are evaluated once, up front
        for (int i = 1; i < argValues.length; i++) {
            // The results are materialized so that the same values can be passed again on every
            // call.
            argValues[i] = exp.getArg(i).iterate(context).materialize();
        }

        return new ItemFeed(out, context) {

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                // A streamed parent node is passed to the function as soon as it starts, and null
                // is returned. The returned null means no receiver takes the node's content.
                argValues[0] = node;
                // Each call gets a clean context whose current component is the target component,
                // as a normal function call would.
                final XPathContextMajor cleanContext = context.newCleanContext();
                cleanContext.setCurrentComponent(targetComponent);
                final Sequence<?> result = ((UserFunction) targetComponent.getActor()).call(cleanContext, argValues);
                result.iterate().forEachOrFail(it -> {
                    if (it instanceof FleetingParentNode) {
                        // A fleeting parent node in the result is passed on as the start of a
                        // selected node. Every other item is passed on as an ordinary item.
                        out.startSelectedParentNode((FleetingParentNode) it, locationId);
                    } else {
                        out.processItem(it);
                    }
                });

                return null;
            }

            @Override
            public void processItem(Item<?> item) throws XPathException {
                // argValues is shared by every call, so slot 0 is overwritten for each item.
                argValues[0] = item;
                XPathContextMajor cleanContext = context.newCleanContext();
                cleanContext.setCurrentComponent(targetComponent);
                Sequence<?> result = target.call(cleanContext, argValues);
                processItems(result.iterate(), out);
            }
        };

    }

}
