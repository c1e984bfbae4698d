package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * This class represents the information needed to execute a named template, function, or other subroutine
 * in streaming mode. This information includes the expression tree known as the "inversion", which holds the
 * information about how the subroutine can be fed from an input stream.
 *
 * <p>The inversion holds a reference to the stack frame of the subroutine; this contains the local variables which
 * must be bound as part of preparing the component for execution.</p>
 *
 */

public class ComponentInversion {

    private Expression body;
    private Inversion inversion;
    /**
     * Stays null until setStackFrame is called.
     */
    private SlotManager stackFrame = null;

    /**
     * Create a ComponentInversion object
     *
     * @param body the body of the corresponding function or template
     */

    public ComponentInversion(Expression body) {
        this.body = body;
    }

    /**
     * Get the watch to be used for streaming the result of the function, once all the arguments of the function
     * have been bound to their values
     *
     * @param wm      the watch manager to be used
     * @param out     the destination for the streamed output
     * @param context the dynamic context at the time of evaluation
     * @return the watch that can be used to start stream processing the body of the function, for example, the
     * head of a chain of watches
     * @throws net.sf.saxon.trans.XPathException in the event of a static error in the streaming machinery
     *
     */

    /*@Nullable*/
    public Watch getWatch(WatchManager wm, Feed out, XPathContext context) throws XPathException {
        // Requires invert() to have run first; before that, inversion is null.
        return inversion.getWatch(wm, out, context);
    }

    /**
     * Perform the inversion of the function body
     *
     * @param isW3CStreamable set to true if the function satisfies the W3C rules for streamability at compile time. This
     *   determines the wording of the error message.
     * @throws net.sf.saxon.trans.XPathException if the function body cannot be inverted for any reason
     */

    public void invert(boolean isW3CStreamable) throws XPathException {
        try {
            // Results are cached on the body expression, so repeated inversion of the same body
            // reuses one Inversion object.
            inversion = Inversion.invertExpression(body, false);
        } catch (XPathException e) {
            // create a more comprehensible error message
            String frag = isW3CStreamable ? "although it is" : "and is not";
            XPathException e2 = new XPathException("Component cannot be streamed, " + frag +
                    " guaranteed streamable according to W3C rules. " + e.getMessage(),
                                                   "SXST0062");
            // The original error code replaces SXST0062, so callers still see the code of the
            // underlying failure.
            e2.setErrorCode(e.getErrorCodeLocalPart());
            // The location is that of the whole component body, not of the subexpression that
            // failed.
            e2.setLocator(body.getLocation());
            e2.setXPathContext(e.getXPathContext());
            throw e2;
        }
    }
    /**
     * Set the stack frame used by the template or function
     * @param frame the stack frame
     */

    public void setStackFrame(SlotManager frame) {
        this.stackFrame = frame;
    }

    /**
     * Get the stack frame used by the template or function
     *
     * @return the stack frame
     */

    public SlotManager getStackFrame() {
        return stackFrame;
    }

    public Inversion getInversion() {
        return inversion;
    }

    /**
     * Output explanation of this inversion as an XML element in the explain output. This is invoked only if
     * the inversion has not been referenced from elsewhere in the explain output
     * @param presenter the ExpressionPresenter used to format the explanation
     */

    public void explain(ExpressionPresenter presenter) throws XPathException {
        // Like getWatch, this requires invert() to have run.
        Expression exp = body;
        presenter.emitAttribute("line", exp.getLocation().getLineNumber() + "");
        presenter.emitAttribute("module", exp.getLocation().getSystemId());
        presenter.emitAttribute("streaming", "true");
        inversion.explain(presenter);
        exp.export(presenter);
    }
}
