package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * This class supports the streamed execution of {@code xsl:for-each} and other
 * elements derived from {@link ContextSwitchingExpression}. We start execution of
 * the select expression, identifying the nodes in the source document(s) that
 * will be passed to the action for processing.
 * <p>
 * For a selected node or atomic value, we know the context to be used for the
 * {@code action} expression, so we can use standard processing of the action expression,
 * that is, evaluate it, and pass the result to the result feed.
 * <p>
 * If we know statically that the action is consuming, we launch an inverted stream within
 * the current context. The {@link #startSelectedNode(FleetingNode)} method starts the processing
 * of a selected node, and {@link #endSelectedParentNode(Location)} ends it. Nested nodes
 * are handled by pushing {@link Activation} objects onto a stack, and popping them off again
 * when they end. Values computed for nested nodes are saved in a buffer, {@link #valuesAwaitingOutput},
 * and are output when the outermost selected node ends.
 */

public class ForEachAction extends ItemFeed {

    /**
     * Registers watches for the consuming body and receives each selected node's watch as a new
     * listener on the event stream.
     */
    private WatchManager watchManager;
    private Expression action; // The body of the xsl:for-each
    private Inversion inversion; // the inverted stream used to evaluate the body
    private boolean actionIsConsuming; // true if xsl:for-each is consuming
    private SequenceWriter sequenceWriter;
    protected XPathContext bodyContext; // Context used for evaluating the xsl:for-each body
    private Stack<Activation> activationStack = new Stack<Activation>(); // stack of in-scope ancestors (consuming mode)
    private List<Sequence<?>> valuesAwaitingOutput = new ArrayList<Sequence<?>>(5); // sequences assigned to the children of the selected node (consuming mode)

    /**
     * One entry per open selected node in consuming mode; sequence indexes valuesAwaitingOutput
     * and is -1 for the outermost node, which writes straight to the result.
     */
    protected static class Activation {
        public int sequence;
        public boolean isDocumentNode;
        public XPathContext context;
        public boolean matches;

        public Activation(int sequence) {
            this.sequence = sequence;
        }
    }

    /**
     * Create a streamed for-each instruction
     *
     * @param watchManager  maintains the invertors being used to evaluate the watches
     * @param expr          expression being evaluated (an instruction specifying context item switching,
     *                      such as xsl:for-each or xsl:apply-templates)
     * @param result        Feed to be fed with the results of the expression in the mode exhibiting a
     *                      consuming context.
     * @param context       input context
     */

    public ForEachAction(WatchManager watchManager, Expression expr, Feed result, XPathContext context) {
        // The expression must be a ContextSwitchingExpression, otherwise the cast below throws
        // ClassCastException.
        super(expr, result, context);
        this.watchManager = watchManager;
        action = ((ContextSwitchingExpression) expr).getActionExpression();
        // Fixed once at construction; every later method branches on this to choose between
        // inversion and direct evaluation.
        actionIsConsuming = Streamability.getSweep(action) == Sweep.CONSUMING;
    }

    /**
     * Set the inversion being used to evaluate the action expression, if the action expression
     * is consuming
     *
     * @param inversion   the inversion to be used to evaluate the xsl:for-each body
     *                    (in the case of {@code xsl:for-each} with consuming action)
     */

    public void setInversion(Inversion inversion) {
        this.inversion = inversion;
    }

    /**
     * Get the {@link Inversion} to be used to execute the action expression
     *
     * @return  the inversion object used to evaluate the action expression, if it
     * has been set and is known to be required.
     */

    protected Inversion getInversion() {
        return inversion;
    }

    /**
     * Get the {@link WatchManager} responsible for inversion
     *
     * @return the WatchManager responsible for managing streamed invertors
     */

    protected WatchManager getWatchManager() {
        return watchManager;
    }

    /**
     * Get the action expression
     *
     * @return the expression representing the action to be performed once it has been selected
     */

    protected Expression getAction() {
        return action;
    }

    /**
     * Ask whether the action expression is known to be consuming
     *
     * @return true if the action expression is a consuming expression
     */

    protected boolean isActionConsuming() {
        return actionIsConsuming;
    }

    /**
     * Get the context of the action expression
     *
     * @return the context in which the action (body) expression is to be evaluated
     */

    protected XPathContext getBodyContext() {
        return bodyContext;
    }

    /**
     * Get the stack of the currently-open selected ancestors, when processing
     * an expression using a consuming action expression.
     *
     * @return the stack of currently-open selected ancestors
     */

    protected Stack<Activation> getActivationStack() {
        return activationStack;
    }

    /**
     * Get the queue of sequences that are waiting to be output. This
     * is used when processing nodes in a consuming context.
     *
     * @return the buffer holding sequences that are awaiting output
     */

    protected List<Sequence<?>> getValuesAwaitingOutput() {
        return valuesAwaitingOutput;
    }

    /**
     * Get the SequenceReceiver that can be used to receive the output of this instruction
     *
     * @return the sequence receiver
     */

    @Override
    public SequenceReceiver getReceiver() {
        // Created lazily and then reused, so every call returns the same writer feeding back into
        // this object.
        if (sequenceWriter == null) {
            sequenceWriter = new StreamingSequenceWriter(getPipelineConfiguration(), this);
        }
        return sequenceWriter;
    }

    /**
     * Notify the start of a document
     *
     * @param terminator   the terminator
     * @throws net.sf.saxon.trans.XPathException if a downstream error occurs
     */

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // The body context must exist before any node or item arrives, because each handler casts
        // its current iterator to ManualIterator.
        makeBodyContext();
    }

    /**
     * Make the context for evaluating the body of the expression
     */

    protected void makeBodyContext() {
        // A single ManualIterator is shared by all items; each selection overwrites its context
        // item and bumps its position, so position() counts selections in order.
        bodyContext = getContext().newMinorContext();
        ManualIterator iter = new ManualIterator<FleetingParentNode>();
        bodyContext.setCurrentIterator(iter);
    }

    /**
     * Handle the start of a selected node (a node that matches the criteria implied by
     * the outer xsl:for-each statement).
     *
     * @param node       the node that has been selected
     * @param locationId information about the location of the node
     * @return Receiver
     * @throws XPathException if evaluation fails
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // In consuming mode the node's body cannot be evaluated now, since its descendants have
        // not been read; a watch anchored on the node processes them as they stream past.
        if (actionIsConsuming) {
            Activation activation = startSelectedNode(node);
            Feed thisFeed = new NoOpenOrCloseFeed(getResult(), activation.context);
            Watch watch = inversion.getWatch(watchManager, thisFeed, activation.context);
            watch.setAnchorNode(node);
            watchManager.addWatch(watch, true);
            // Null tells the caller no receiver is needed here; the node's events reach the body
            // through the registered watch instead.
            return null;
        } else {
            // evaluate the xsl:for-each with the new node as context item
            ManualIterator iter = (ManualIterator) bodyContext.getCurrentIterator();
            iter.setContextItem(node);
            iter.incrementPosition();
            SequenceIterator stepIter = action.iterate(bodyContext);
            // The node is selected but its content is not needed, so the body is evaluated at once
            // and its results are passed on before parsing continues.
            processItems(stepIter, getResult());
            return null;
        }
    }

    /**
     * Start a node that matches the watch condition, making it the context item of the body
     * context and pushing a new activation onto the activation stack.
     *
     * @param node   the selected node
     */

    private Activation startSelectedNode(FleetingNode node) throws XPathException {
        // evaluate the xsl:for-each with the new node as context item
        ManualIterator iter = (ManualIterator) bodyContext.getCurrentIterator();
        // Position is incremented before the activation is built, so the body sees 1 for the first
        // selected node, 2 for the second, and so on.
        iter.setContextItem(node);
        iter.incrementPosition();

        XPathContext context;
        // Only the outermost selected node writes straight to the result; a nested one may finish
        // before its ancestor but must be output after it.
        if (activationStack.isEmpty()) {
            // outermost selected node: the body context can be used directly
            context = bodyContext;
        } else {
            // create a new output destination for the value to be computed
            context = bodyContext.newMinorContext();
            Receiver out = new SequenceOutputter(getPipelineConfiguration());
            // Each nested node gets its own SequenceOutputter, so its results collect separately
            // until the node ends.
            context.setReceiver(out);
            // add a placeholder for the result
            valuesAwaitingOutput.add(StringValue.EMPTY_STRING);
        }
        // For the outermost node the buffer is empty at this point, so sequence becomes -1 and is
        // never used as an index.
        Activation activation = new Activation(valuesAwaitingOutput.size() - 1);
        activation.context = context;
        activation.isDocumentNode = node instanceof FleetingDocumentNode;
        activationStack.push(activation);
        return activation;
    }

    /**
     * Process an item selected by the select expression.
     *
     * @param item   the item that has been selected
     * @throws XPathException if evaluation fails
     */

    @Override
    public void processItem(Item<?> item) throws XPathException {
        if (actionIsConsuming && item instanceof FleetingParentNode) {
            // A nested item is evaluated in its innermost open ancestor's context, so its output
            // goes to that ancestor's buffer rather than straight to the result.
            XPathContext cxt = activationStack.isEmpty() ? bodyContext : activationStack.peek().context;
            Feed thisFeed = new NoOpenOrCloseFeed(getResult(), cxt);
            Watch watch = inversion.getWatch(watchManager, thisFeed, cxt);
            // A match is handled completely here: start, feed, close and end all happen for this
            // one item before the method returns.
            if (watch.matchesNode((FleetingParentNode) item, cxt)) {
                startSelectedNode((FleetingNode) item);
                watch.open(Terminator.getInstance());
                watch.processItem(item);
                watch.close();
                endSelectedParentNode(ExplicitLocation.UNKNOWN_LOCATION);
            } else {
                // When the item does not match, the watch stays open and is left to the watch
                // manager to fire on later events.
                watch.open(Terminator.getInstance());
                getWatchManager().addWatch(watch, true);
            }
        } else {
            XPathContext context = bodyContext;
            ManualIterator iterator = (ManualIterator) context.getCurrentIterator();
            iterator.setContextItem(item);
            iterator.incrementPosition();
            Feed parentFeed = getResult();
            // Non-consuming, or not a parent node: the body runs eagerly with this item as context
            // and every result item is forwarded as it is produced.
            action.iterate(context).forEachOrFail(parentFeed::processItem);
        }

    }

    /**
     * Handle the end of a selected node, which is a node that matches the top-level select pattern
     *
     * @param locationId information about the location of the node
     */

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (actionIsConsuming) {
            // Pops in reverse order of startSelectedNode, so starts and ends must stay properly
            // nested.
            Activation activation = activationStack.pop();
            XPathContext context = activation.context;
            // Buffered values are written out in slot order, which is document order of the nested
            // selected nodes' starts, not the order in which they finished.
            if (activationStack.isEmpty()) {
                // outermost selected node has ended: output all the buffered values
                for (Sequence<?> aValuesAwaitingOutput : valuesAwaitingOutput) {
                    SequenceIterator<?> iter = aValuesAwaitingOutput.iterate();
                    processItems(iter, getResult());
                }
                // Cleared so the next outermost node starts again from slot 0.
                valuesAwaitingOutput.clear();
            } else {
                SequenceOutputter temp = (SequenceOutputter) context.getReceiver();
                // save the buffered contents,
                // overwriting the placeholder saved previously
                int seq = activation.sequence;
                // The result list is captured before close() because the outputter's contents are
                // read off it afterwards.
                Sequence<Item<?>> root = SequenceExtent.makeSequenceExtent(temp.getList());
                temp.close();
                // Overwrites the placeholder reserved at start, which keeps output in start order
                // even though ends arrive innermost first.
                valuesAwaitingOutput.set(seq, root);
            }
        }
    }

    /**
     * Notify the end of the instruction. (The output is now complete, unless another
     * document node is processed.)
     *
     * @throws net.sf.saxon.trans.XPathException if any downstream error occurs
     */

    @Override
    public void close() throws XPathException {
        super.close();
    }
}
