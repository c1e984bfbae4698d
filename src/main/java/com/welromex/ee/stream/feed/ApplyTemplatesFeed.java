/*
 * Applies template rules to each streamed item as soon as it arrives, making one call per item.
 * The constructor builds a minor context whose current iterator is a manual iterator, and it
 * resolves the target mode once. Each processItem moves that iterator onto the item, builds a
 * fresh major context carrying the mode, the parameters and a writer to the result feed, and then
 * runs either the matching template rule or the mode's built-in rules.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.StreamingSequenceWriter;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * This implementation of {@code Feed} represents an {@code xsl:apply-templates} instruction that
 * is processing each input item independently
 */

public class ApplyTemplatesFeed extends ItemFeed {

    XPathContext localContext;
    ManualIterator manual;
    Component.M targetMode;

    public ApplyTemplatesFeed(ApplyTemplates expr, Feed result, XPathContext context) {
        super(expr, result, context);
        this.localContext = context.newMinorContext();
        manual = new ManualIterator<>();
        // The manual iterator acts as the focus, so the context item and position are set by hand
        // for each item rather than by iterating a sequence.
        localContext.setCurrentIterator(manual);
        targetMode = expr.getTargetMode(context);
    }

    /**
     * Process a single item in the input stream
     *
     * @param item the item to be processed
     */

    @Override
    public void processItem(Item<?> item) throws XPathException {

        manual.setContextItem(item);
        // Position keeps counting across calls, so the third item processed sees position() equal
        // to 3.
        manual.incrementPosition();

        // Parameters are assembled again for every item, so they are evaluated with that item as
        // the focus.
        ParameterSet actualParams = Instruction.assembleParams(localContext, ((ApplyTemplates)getExpression()).getActualParams());
        ParameterSet tunnelParams = Instruction.assembleTunnelParams(localContext, ((ApplyTemplates)getExpression()).getTunnelParams());

        XPathContextMajor c2 = localContext.newContext();
        c2.setCurrentIterator(manual);
        c2.setCurrentMode(targetMode);
        c2.setCurrentComponent(targetMode);
        c2.setLocalParameters(actualParams);
        c2.setTunnelParameters(tunnelParams);
        c2.setCurrentMergeGroupIterator(null);

        SequenceWriter writer = new StreamingSequenceWriter(getPipelineConfiguration(), getResult());
        c2.setReceiver(writer);
        Mode mode = targetMode.getActor();
        Rule rule = mode.getRule(item, c2);
        if (rule == null) {
            // With no matching rule, the mode's built-in rule set processes the item and no stack
            // frame is opened.
            mode.getBuiltInRuleSet().process(item, actualParams, tunnelParams, c2, ExplicitLocation.UNKNOWN_LOCATION);
        } else {
            TemplateRule template = (TemplateRule) rule.getAction();
            template.initialize();
            // The frame comes from the template's own map so its local variables have slots before
            // apply runs.
            c2.openStackFrame(template.getStackFrameMap());
            c2.setCurrentTemplateRule(rule);
            template.apply(c2);
        }
    }
}
