package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.adjunct.TryCatchAdjunct;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * A superclass for Feed implementations that forward items, either directly,
 * or after transformation, to a down-stream feed.
 */

public abstract class ItemFeed implements Feed {
    private Terminator terminator;
    private Expression expression;
    private Feed result;
    private XPathContext context;
    private PipelineConfiguration pipe;
    /**
     * Once set, it is never cleared in this class. A failed feed ignores further events.
     */
    private boolean failed = false;

    /**
     * Create an ItemFeed
     */
    public ItemFeed(Feed result, XPathContext context) {
        this.result = result;
        this.context = context;
        if (result != null) {
            pipe = result.getPipelineConfiguration();
        } else {
            // A destination feed is required, since the pipeline configuration is taken from it.
            throw new NullPointerException();
        }
    }

    /**
     * Create an ItemFeed
     */
    public ItemFeed(Expression exp, Feed result, XPathContext context) {
        this.expression = exp;
        this.result = result;
        this.context = context;
        if (result != null) {
            pipe = result.getPipelineConfiguration();
        } else {
            // A destination feed is required, since the pipeline configuration is taken from it.
            throw new NullPointerException();
        }
    }

    /**
     * Utility method: Push a sequence
     * of items to a Feed, dealing with dynamic errors in such a way that the result of an
     * enclosing try/catch can be determined.
     * @param iter the iterator over the sequence
     * @param result the Feed to which the items are pushed
     * @throws XPathException if a dynamic error occurs that is not caught by a try/catch
     */

    public static void processItems(SequenceIterator<?> iter, Feed result) throws XPathException {
        try {
            iter.forEachOrFail(result::processItem);
        } catch (QuitParsingException quit) {
            // QuitParsingException is rethrown unchanged, so it is never treated as a dynamic
            // error or passed to a try/catch.
            throw quit;
        } catch (XPathException e) {
            // route the error through the feed so that an enclosing try/catch can handle it
            if (result instanceof ItemFeed) {
                ((ItemFeed) result).dynamicError(e);
            } else {
                // A destination that is not an ItemFeed has no try/catch routing, so the error is
                // thrown.
                throw e;
            }
        }
    }

    /**
     * Set the expression for which this feed is acting as a destination
     * @param exp the expression that acts as a destination for this feed
     */
    public void setExpression(Expression exp) {
        this.expression = exp;
    }

    /**
     * Get the expression associated with this feed
     * @return the expression whose value is being computed using this feed
     */

    public Expression getExpression() {
        return expression;
    }

    /**
     * Set the terminator to be used by this feed
     *
     * @param terminator the mechanism whereby the consumer can tell the producer that no more items
     *                   are needed.
     */
    public void setTerminator(Terminator terminator) {
        this.terminator = terminator;
    }

    /**
     * Record that the feed has failed, so it will not receive any more events
     */

    public void setHasFailed() {
        failed = true;
    }


    /**
     * Get the terminator associated with this feed (if any)
     * @return the terminator passed to the feed during the opening phase
     */

    public Terminator getTerminator() {
        return terminator;
    }

    /**
     * Get the destination feed
     * @return the feed to which results are being written
     */

    public Feed getResult() {
        return result;
    }

    /**
     * Set the pipeline configuration
     *
     * @param pipe the PipelineConfiguration
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Get the pipeline configuration used for this document
     *
     * @return the PipelineConfiguration
     */
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Get the dynamic evaluation context
     * @return the evaluation context
     */

    public XPathContext getContext() {
        return context;
    }

    /**
     * Set up the next phase of the computation
     *
     * @param terminator the terminator to be used by this feed; or null indicating that there can be
     *                   no early termination
     * @throws XPathException if the downstream pipeline fails to start
     */
    public void open(Terminator terminator) throws XPathException {
        this.terminator = terminator;
        // The same terminator is handed downstream, so every feed in the chain can stop the
        // producer.
        result.open(terminator);
    }

    /**
     * Process a node that is the root of a subtree.
     * The default implementation passes the subtree node directly to processItem.
     * In most cases this is overridden.
     *
     * @param node the subtree root
     * @return null
     * @throws XPathException if this item is statically represented but has a dynamic error
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        processItem(node);
        // Null means the children of the node are not delivered to this feed.
        return null;
    }

    /**
     * Process an item that is not a selected parent node.
     *
     * @param item this must be an item that is not a parent node (for example, an atomic value or an element node
     * without children). Certain kinds of item can be ruled out by static analysis.
     * @throws XPathException if this item is statically represented but has a dynamic error
     */
    public abstract void processItem(Item<?> item) throws XPathException;

    /**
     * End the selected parent node.
     *
     * @throws XPathException if a dynamic error occurs
     */
    public void endSelectedParentNode(Location locationId) throws XPathException {
    }

    /**
     * Close the feed
     *
     * @throws XPathException if a dynamic error occurs
     */
    public void close() throws XPathException {
        if (!hasFailed()) {
            try {
                result.close();
            } catch (XPathException e) {
                if (expression != null) {
                    // The location is filled in only if the error does not already carry one.
                    e.maybeSetLocation(expression.getLocation());
                }
                throw e;
            }
        }
    }

    public Receiver getReceiver() {
        Receiver next = getResult().getReceiver();
        return new ProxyReceiver(next) {

            /**
             * Output an item to the result sequence.
             *
             * @param locationId the location of the currently executing instruction
             * @param copyNamespaces options for copying namespaces
             */
            public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
                // Items appended to the receiver are routed through processItem. All other events
                // go to the downstream receiver unchanged.
                processItem(item);
            }
        };
    }

    /**
     * Handle a dynamic error in processing.
     * @param error the exception to be reported
     * @throws XPathException if no try/catch is in the stack, the exception is re-thrown (with location
     * information filled in)
     */

    public void dynamicError(XPathException error) throws XPathException {
        // This feed and each ItemFeed downstream, up to the nearest try/catch feed, are marked
        // failed, so none of them accepts further events.
        setHasFailed();
        if (expression != null) {
            error.maybeSetLocation(expression.getLocation());
        }
        Feed next = getResult();
        while (true) {
            if (next instanceof TryCatchAdjunct.TryCatchFeed) {
                ((TryCatchAdjunct.TryCatchFeed)next).dynamicError(error);
                // The try/catch feed has taken the error, so this method returns normally and the
                // caller carries on.
                return;

            } else if (next instanceof ItemFeed) {
                ((ItemFeed)next).setHasFailed();
                next = ((ItemFeed)next).getResult();
            } else {
                break;
            }
        }
        if (error instanceof ValidationException) {
            // change the type of exception
            XPathException xe = new XPathException(error);
            xe.setErrorCodeQName(error.getErrorCodeQName());
            throw xe;
        } else {
            throw error;
        }
    }

    /**
     * Ask whether the feed has failed
     * @return true if a dynamic error has occurred; the feed will not receive any further events
     */
    public boolean hasFailed() {
        return failed;
    }

}
