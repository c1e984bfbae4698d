package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

/**
 * An action for a streaming call on xsl:next-match
 */
public class NextMatchAction extends ApplyTemplatesAction {

    /**
     * Create a NextMatchAction
     * @param expression The xsl:next-match instruction
     * @param result The Feed that handles the output of the template invoked
     * @param context The dynamic context
     * @throws net.sf.saxon.trans.XPathException if a problem occurs while creating the action
     */
    public NextMatchAction(Expression expression, Feed result, XPathContext context) throws XPathException {
        super(expression, result, context);
    }

    /**
     * Looks up the next rule after the current template rule for this node, in the same mode; the
     * result can be null.
     */
    protected Rule getRule(FleetingNode node) throws XPathException {
        return ((Mode) getMode().getActor()).getNextMatchRule(
                node, getLocalContext().getCurrentTemplateRule(), getContext());
    }
}
