package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailCallLoop;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.BreakInstr;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;

/**
 * A Feed for xsl:iterate instructions. This handles responding to a break instruction,
 * which prematurely ends the iteration.
 */
public class IterateAction extends ForEachAction {

    /**
     * Set once xsl:break has run; from then on every streamed event is ignored until close().
     */
    boolean broken = false;
    Terminator terminator;

    /**
     * Create an action handling a streaming xsl:iterate instruction
     * @param watchManager manages the registration of nested watches
     * @param expression the xsl:iterate instruction itself
     * @param result Feed responsible for handling the result of each iteration
     * @param context the dynamic context
     */
    public IterateAction(
            WatchManager watchManager, Expression expression,
            Feed result, XPathContext context) {
        super(watchManager, expression, result, context);
    }


    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Stored so that the break check can stop the stream early.
        this.terminator = terminator;
        XPathContext outerContext = getContext();
        Expression init = ((IterateInstr)getExpression()).getInitiallyExp();
        // Evaluates the xsl:iterate parameters' initial values in the outer context before
        // makeBodyContext() builds the context for the body.
        init.process(outerContext);
        makeBodyContext();
    }


    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId)
            throws XPathException {
        if (broken) {
            return null;
        } else {
            return super.startSelectedParentNode(node, locationId);
        }
    }


    public void processItem(Item<?> it) throws XPathException {
        if (broken) {
            return;
        }
        super.processItem(it);
        // Checked after each item and each end tag, because xsl:break takes effect only once the
        // body for that item has run.
        checkForBreakInstruction();
    }


    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (broken) {
            return;
        }
        super.endSelectedParentNode(locationId);
        checkForBreakInstruction();
    }


    private void checkForBreakInstruction() throws QuitParsingException {
        // spot whether the break instruction has been executed, by crawling up the context tree
        // to the nearest major context and inspecting its tail call information
        XPathContext c = getContext();
        // Assumes that some caller in the chain is a major context; the loop has no null check.
        while (!(c instanceof XPathContextMajor)) {
            c = c.getCaller();
        }
        XPathContextMajor cm = (XPathContextMajor)c;
        TailCallLoop.TailCallInfo tail = cm.getTailCallInfo();
        // A break is reported through the tail-call slot of the major context, not by an
        // exception.
        if (tail != null && tail instanceof BreakInstr) {
            broken = true;
            terminator.terminate();
        }
    }

    /**
     * Close the action. Unless an xsl:break instruction has been executed, the on-completion
     * expression of the xsl:iterate instruction is evaluated and its result passed on.
     *
     * @throws XPathException if a dynamic error occurs in the on-completion expression or in handling its result
     */
    public void close() throws XPathException {
        // on-completion runs only when the iteration finished normally; xsl:break suppresses it.
        if (!broken) {
            Expression onCompletion = ((IterateInstr)getExpression()).getOnCompletion();
            SequenceIterator iter = onCompletion.iterate(getContext());
            processItems(iter, getResult());
        }
        // Reset so that the same action can be opened again for another document.
        broken = false;
        super.close();
    }
}
