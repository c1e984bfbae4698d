package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Abstract class for implementations of {@code ItemFeed} that write to a {@code Receiver}.
 * This is for "blending" node creation instructions. These instructions have a "left" action,
 * which is invoked to construct events at the beginning; and a "right" action, which is invoked to construct
 * events at the end. In between these two events, callback events are received from the contents of the blended
 * construction statement.
 */

public abstract class ComplexNodeEventFeed extends ItemFeed {

    private Receiver out;
    /**
     * Guards against opening twice, so processLeft runs only once per open and close.
     */
    private boolean open = false;

    public ComplexNodeEventFeed(Expression exp, Feed parentExpressionFeed, XPathContext context) {
        super(exp, parentExpressionFeed, context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        if (!open) {
            super.open(terminator);
            out = getResult().getReceiver();
            try {
                // The left action writes the opening events before any content arrives from the
                // input.
                processLeft(getContext());
            } catch (XPathException e) {
                dynamicError(e);
            }
            // open is set even when processLeft failed; the hasFailed checks then stop further
            // output.
            open = true;
        }
    }

    /**
     * Notify the {@code Feed} of the start of a selected node in the input.
     * The method returns a receiver to receive the events for the descendants of this node. The receiver
     * should pass the events to the next receiver in the pipeline.
     *
     * @param node   the (empty) input node
     * @param locationId the location of the events in the input
     * @return a receiver which will be notified of the descendants of this node
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (!open || hasFailed()) return null;
        try {
            return getResult().startSelectedParentNode(node, locationId);
        } catch (XPathException e) {
            dynamicError(e);
        }
        return null;
    }

    /**
     * Process a single item in the input stream
     *
     * @param item the item to be processed
     */
    @Override
    public void processItem(Item<?> item) throws XPathException {
        // This check comes before the open and failure test, so a streamed node passed here is
        // always reported.
        if (item instanceof FleetingParentNode) {
            throw new XPathException("Internal streaming error: streamed node cannot be used directly to construct output node", "SXST0067", getExpression().getLocation());
        }
        if (!open || hasFailed()) return;
        try {
            out.append(item);
        } catch (XPathException e) {
            dynamicError(e);
        }
    }

    /**
     * Notify the {@code Feed} of the end of a selected node in the input.
     *
     * @param locationId the location of the events in the input
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (!open || hasFailed()) return;
        try {
            getResult().endSelectedParentNode(locationId);
        } catch (XPathException e) {
            dynamicError(e);
        }
    }

    /**
     * Signal the end of the data stream
     */
    @Override
    public void close() throws XPathException {
        if (!open || hasFailed()) return;
        try {
            // The right action writes the closing events after all content, and only runs if the
            // feed opened and has not failed.
            processRight(getContext());
        } catch (XPathException e) {
            dynamicError(e);
            return;
        }
        super.close();
        // Reset after closing so a later open runs processLeft again.
        open = false;
    }

    @Override
    public Receiver getReceiver() {
        return out;
    }

    /**
     * Lets subclasses redirect output; open replaces out with the result's receiver.
     */
    protected void setReceiver(Receiver out) {
        this.out = out;
    }

    /**
     * The abstract action for processing the start of the combined node creation event
     * @param context the context for evaluating the action
     * @throws XPathException if a dynamic error occurs in the action
     */
    protected abstract void processLeft(XPathContext context) throws XPathException;

    /**
     * The abstract action for processing the end of the combined node creation event
     * @param context the context for evaluating the action
     * @throws XPathException if a dynamic error occurs in the action
     */
    protected abstract void processRight(XPathContext context) throws XPathException;

}
