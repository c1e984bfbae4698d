package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

/**
 * Implement an apply-imports instruction in streamed code, selecting only rules of lower import
 * precedence than the current template rule.
 */
public class ApplyImportsAction extends ApplyTemplatesAction {

    /**
     * Create an action to carry out the effect of an apply-imports instruction in streamed
     * construction code
     *
     * @param e       the instruction expression
     * @param result  an Feed which receives the result
     * @param context the context for evaluation of the instruction
     * @throws net.sf.saxon.trans.XPathException
     *          for a static error
     */
    public ApplyImportsAction(Expression e, Feed result, XPathContext context) throws XPathException {
        super(e, result, context);
    }

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        // Only rules whose precedence lies from the current rule's minimum import precedence up to
        // one below its own precedence are searched. Example: precedence 5 and minimum 2 search 2
        // to 4. A current template rule must be set in the local context.
        Rule currentRule = getLocalContext().getCurrentTemplateRule();
        int min = currentRule.getMinImportPrecedence();
        int max = currentRule.getPrecedence() - 1;
        return ((Mode) getMode().getActor()).getRule(node, min, max, getContext());
    }
}
