package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.validate.CatchingReceiver;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorManager;
import net.sf.saxon.expr.accum.IAccumulatorData;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.z.IntHashMap;

/**
 * A CopyOfFeed delivers the output of streamed copy-of, normally in the form of a tiny tree
 * built for each selected node.
 */
public class CopyOfFeed extends AbsorptionFeed {

    private WatchManager watchManager;
    // Set options for copying.
    private boolean copyNamespaces = true;
    private boolean copyAccumulators = true;
    /**
     * No validation happens unless the mode differs from PRESERVE or a type is set; both checks
     * below test exactly this pair.
     */
    private int validation = Validation.PRESERVE;
    private SchemaType type = null;
    /**
     * Holds the first validation error raised while copying, so that close() and deliver() can
     * report it instead of a generic message.
     */
    private XPathException validationError;
    /**
     * Receiver handed out by getReceiver(); dynamicError() swaps it for a Sink, so later output is
     * discarded.
     */
    private SequenceReceiver proxy;

    /**
     * Create a trigger that feeds a "copy-of" of selected nodes into a supplied result feed.
     *
     * @param result    the downstream receiver of the copy
     * @param selection the pattern identifying the selected nodes
     * @param wm        the watch manager
     * @param context   dynamic evaluation context
     * @return a trigger that delivers a streamed copy of selected nodes to the specified feed
     */
    public static Trigger getWatch(Feed result, Pattern selection, WatchManager wm, XPathContext context) {
        // The trigger runs this feed for every node matching the selection, using the watch
        // manager's pipeline configuration.
        CopyOfFeed action = new CopyOfFeed(wm, result, context);
        Trigger watch = new Trigger(selection, action, context);
        watch.setPipelineConfiguration(wm.getPipelineConfiguration());
        return watch;
    }

    /**
     * Constructor
     *
     * @param watchManager watch manager
     * @param result       the downstream receiver of the copy
     * @param context      dynamic evaluation context
     */
    public CopyOfFeed(WatchManager watchManager, Feed result, XPathContext context) {
        super(result, context);
        this.watchManager = watchManager;
        // Items written to getReceiver() reach the result feed through this writer until an error
        // replaces it.
        proxy = new StreamingSequenceWriter(getPipelineConfiguration(), result);
    }

    /**
     * Close the feed. Report any validation error as a dynamic error.
     */
    @Override
    public void close() throws XPathException {
        // A stored validation error is reported in preference to the generic message; the
        // superclass is closed only after the error is raised.
        if (hasFailed()) {
            if (validationError != null) {
                dynamicError(validationError);
            } else {
                dynamicError(new XPathException("Streamed copy-of has failed. A validation error, perhaps?)"));
            }
        }
        super.close();
    }

    /**
     * Say whether namespaces are to be copied. Defaults to true.
     *
     * @param copy true if namespaces are to be copied
     */
    public void setCopyNamespaces(boolean copy) {
        copyNamespaces = copy;
    }

    /**
     * Say whether accumulator data for the current node is to be copied. Defaults to true.
     *
     * @param copy true if accumulator data is to be copied
     */
    public void setCopyAccumulators(boolean copy) {
        copyAccumulators = copy;
    }

    /**
     * Set the validation mode and the type
     *
     * @param validation the validation mode: strict, lax, preserve, strip
     * @param type       The type requested for the content (same as "as")
     */
    public void setValidationOptions(int validation, SchemaType type) {
        this.validation = validation;
        this.type = type;
    }

    /**
     * Get the receiver for this feed, to which the stream of items to be output is sent.
     *
     * @return the receiver
     */
    @Override
    public SequenceReceiver getReceiver() {
        return proxy;
    }

    /**
     * Make an empty PendingItem, for filling in with items delivered to the Feed
     *
     * @param sequenceNr the sequence number of the trigger triggering selection of this item
     * @param node       the selected node that is to be copied
     * @return a new PendingItem, typically an inner class of the Feed
     */
    @Override
    protected PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) {
        return new PendingCopyAction(sequenceNr, node);
    }

    /**
     * Called when grounded nodes come into the system: a chance for subclasses to perform some action;
     * for example, CopyOfFeed performs things like validation that require grounded nodes.
     *
     * @param item the grounded item
     * @return the item if no action is performed; otherwise the result of the action
     * @throws XPathException on dynamic error
     */
    @Override
    protected Sequence<?> processGroundedItem(Item item) throws XPathException {
        // Grounded nodes come without a usable location, so copies and validators made here use an
        // unknown location.
        Location loc = ExplicitLocation.UNKNOWN_LOCATION;
        if (item instanceof NodeInfo) {
            int kind = ((NodeInfo) item).getNodeKind();
            if (kind == Type.ATTRIBUTE) {
                // An attribute is copied as a parentless Orphan with the same kind, name, string
                // value and type annotation; validation may then replace the annotation.
                NodeInfo node = (NodeInfo) item;
                Configuration config = getContext().getConfiguration();
                Orphan orphan = new Orphan(config);
                orphan.setNodeKind((short) node.getNodeKind());
                orphan.setNodeName(NameOfNode.makeName(node));
                orphan.setStringValue(item.getStringValue());
                orphan.setTypeAnnotation(node.getSchemaType());
                if (validation != Validation.PRESERVE || type != null) {
                    // Attribute content is always simple, so a complex target type is rejected
                    // with XTTE1535; a null type is allowed and makes the cast below pass null.
                    if (type != null && !type.isSimpleType()) {
                        throw new XPathException(
                                "When copying an attribute with schema validation, the requested type must not be a complex type",
                                "XTTE1535", getExpression().getLocation());
                    }
                    SchemaType annotation = CopyOf.validateAttribute(
                            node, (SimpleType) type, validation, getContext());
                    orphan.setTypeAnnotation(annotation);
                }
                return orphan;
            } else if (kind == Type.ELEMENT || kind == Type.DOCUMENT) {
                if (!copyNamespaces) {
                    // Copy options 0 omit namespace nodes; the result is the single node at the
                    // head of the outputter.
                    SequenceOutputter writer = new SequenceOutputter(getPipelineConfiguration());
                    ((NodeInfo) item).copy(writer, 0, loc);
                    return (writer.getFirstItem());
                } else if (validation != Validation.PRESERVE || type != null) {
                    NodeInfo node = (NodeInfo) item;
                    ParseOptions validationOptions = new ParseOptions();
                    validationOptions.setSchemaValidationMode(validation);
                    validationOptions.setTopLevelType(type);
                    Configuration config = getPipelineConfiguration().getConfiguration();
                    SequenceOutputter writer = new SequenceOutputter(getPipelineConfiguration());
                    Receiver r;
                    // A document goes through a document validator; an element also needs its own
                    // name set as the expected top-level element.
                    if (kind == Type.DOCUMENT) {
                        r = config.getDocumentValidator(writer, node.getBaseURI(), validationOptions, loc);
                    } else {
                        validationOptions.setTopLevelElement(NameOfNode.makeName(node).getStructuredQName());
                        r = config.getElementValidator(writer, validationOptions, loc);
                    }
                    node.copy(r, CopyOptions.ALL_NAMESPACES, loc);
                    return writer.getFirstItem();
                } else {
                    // With namespaces kept and no validation, the grounded node is returned as it
                    // is, without a copy.
                    return item;
                }
            }
        }
        return item;
    }

    /**
     * Report a dynamic error; subsequent output is discarded.
     *
     * @param error the dynamic error
     * @throws XPathException if the error is propagated
     */
    @Override
    public void dynamicError(XPathException error) throws XPathException {
        super.dynamicError(error);
        // From here on anything written to getReceiver() is dropped, so a failed copy sends no
        // partial output downstream.
        proxy = new Sink(getPipelineConfiguration());
    }

    /**
     * Handle a selected item match event
     */

    private class PendingCopyAction extends AbsorptionFeed.PendingItem {

        private TinyBuilder builder;
        private Receiver destination;
        private FleetingParentNode rootOfCopy;

        public PendingCopyAction(int sequence, FleetingParentNode node) {
            super(sequence);
            rootOfCopy = node;
            PipelineConfiguration pipe = getPipelineConfiguration();
            // If the target of the copy is a decomposing feed (or a complex event feed),
            // and if we are positioned at the root of some waiting output, then we can
            // feed the copy directly into the output, without creating it in a temporary
            // tree.
            if (valuesReadyToBeOutput.isEmpty() &&
                    (getResult() instanceof DecomposingFeed || getResult() instanceof ComplexNodeEventFeed)) {
                Receiver r = getResult().getReceiver();
                // The copy's own open and close events are swallowed so they do not open or close
                // the downstream receiver. In this mode builder stays null and deliver() returns
                // an empty sequence, since the content has already gone out.
                destination = new ProxyReceiver(r) {
                    @Override
                    public void open() {
                    }

                    @Override
                    public void close() {
                    }
                };
            } else {
                builder = new TinyBuilder(pipe);
                builder.setStatistics(pipe.getConfiguration().getTreeStatistics().TEMPORARY_TREE_STATISTICS);
                // Accumulator values of the streamed nodes are copied onto the new tree
                // during the copy phase.
                destination = builder;
                if (copyAccumulators) {
                    // The builder is both next receiver and target tree, so each finished element
                    // is at once available to receive its accumulator values.
                    destination = new AccumulatorCopier(watchManager, builder, builder);
                }
            }
        }


        /**
         * Get the gatherer to be used for copying the current selected item
         *
         * @return a receiver to which the content of the selected item is to be written,
         * or null if the validator could not be created
         * @throws XPathException on dynamic error
         */
        @Override
        public Receiver getGatherer() throws XPathException {
            Receiver copier = destination;

            // Filter to remove namespace nodes if requested
            if (!copyNamespaces) {
                // Namespace events are dropped by the outer proxy first; the reducer behind it
                // then declares only the bindings that element and attribute names actually use.
                copier = new NamespaceReducer(copier);
                copier = new ProxyReceiver(copier) {
                    @Override
                    public void namespace(NamespaceBindingSet namespaceBindings, int properties) {
                    }
                };
            }

            // Filter to perform validation if requested
            if (validation != Validation.PRESERVE || type != null) {
                ParseOptions validationOptions = new ParseOptions();
                validationOptions.setSchemaValidationMode(validation);
                validationOptions.setTopLevelType(type);
                Configuration config = getPipelineConfiguration().getConfiguration();
                Location loc = getExpression() == null ? ExplicitLocation.UNKNOWN_LOCATION :
                        getExpression().getLocation();
                if (rootOfCopy.getNodeKind() == Type.DOCUMENT) {
                    copier = config.getDocumentValidator(copier, rootOfCopy.getBaseURI(), validationOptions, loc);
                } else {
                    // The element validator is always given a SequenceReceiver, so a plain
                    // receiver is wrapped first.
                    if (!(copier instanceof SequenceReceiver)) {
                        copier = new TreeReceiver(copier);
                    }
                    validationOptions.setTopLevelElement(NameOfNode.makeName(rootOfCopy).getStructuredQName());
                    try {
                        copier = config.getElementValidator(copier, validationOptions, loc);
                    } catch (XPathException e) {
                        // If the validator cannot be built the failure is reported on the feed and
                        // null is returned; callers must allow for a null gatherer.
                        dynamicError(e);
                        return null;
                    }
                }

                // A separate pipeline configuration keeps this error listener on the validating
                // chain only, leaving the shared configuration unchanged.
                PipelineConfiguration newPipe = new PipelineConfiguration(getPipelineConfiguration());
                newPipe.setErrorListener(new UnfailingErrorListener() {

                    private int errorCount = 0;

                    @Override
                    public void warning(TransformerException exception) {
                    }

                    @Override
                    public void error(TransformerException exception) {
                        // Only the first error is recorded and reported; later ones are ignored.
                        // The listener cannot throw, so the exception from dynamicError is dropped
                        // and the failure shows up through hasFailed() in deliver() and close().
                        if (errorCount++ == 0) {
                            try {
                                XPathException xe = XPathException.makeXPathException(exception);
                                validationError = xe;
                                dynamicError(xe);
                            } catch (XPathException e)  {
                                // void
                            }
                        }
                    }

                    @Override
                    public void fatalError(TransformerException exception) {
                        if (errorCount++ == 0) {
                            try {
                                XPathException xe = XPathException.makeXPathException(exception);
                                validationError = xe;
                                dynamicError(xe);
                            } catch (XPathException e) {
                                // void
                            }
                        }
                    }
                });

                copier.setPipelineConfiguration(newPipe);
                // Errors thrown from inside the validating chain are also routed to the same
                // listener.
                copier = new CatchingReceiver(copier, newPipe.getErrorListener());
            }

            return copier;
        }


        /**
         * Get the result
         *
         * @return the result
         */
        @Override
        public Sequence<?> deliver() throws XPathException {
            // A failed copy yields its recorded validation error, or a generic one if the failure
            // had another cause.
            if (hasFailed()) {
                if (validationError != null) {
                    throw validationError;
                } else {
                    throw new XPathException("Streamed copy-of has failed. Perhaps a validation error?");
                }
            }
            // A null builder means the copy was streamed directly downstream, so nothing is left
            // to deliver.
            if (builder != null) {
                return builder.getCurrentRoot();
            } else {
                return EmptySequence.getInstance();
            }
        }

        @Override
        public void rollback() {
        }
    }

    /**
     * A proxy receiver that copies the current accumulator values from one tree to another
     */

    public static class AccumulatorCopier extends ProxyReceiver {

        private WatchManager watchManager;
        private TinyBuilder builder;
        /**
         * One CopiedAccumulatorData per watched accumulator, created once and filled as elements
         * finish.
         */
        private Map<Accumulator, CopiedAccumulatorData> dataMap = new HashMap<>();

        /**
         * Create the copier
         *
         * @param watchManager the input watch manager from which accumulator values will be copied
         * @param next         the next receiver in the pipeline
         * @param builder      the output tree builder (which may be the same as the next receiver in the pipeline, but
         *                     may also be downstream)
         */

        public AccumulatorCopier(WatchManager watchManager, Receiver next, TinyBuilder builder) {
            super(next);
            this.builder = builder;
            this.watchManager = watchManager;
            Map<Accumulator, AccumulatorWatch> accumulators = watchManager.getAccumulatorWatchMap();
            // A null watch map means no accumulators are watched; the data map then stays empty.
            if (accumulators != null) {
                for (AccumulatorWatch watch : accumulators.values()) {
                    dataMap.put(
                            watch.getAccumulator(),
                            new CopiedAccumulatorData(watch.getAccumulator()));
                }
            }
        }

        int depth = 0;

        @Override
        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
            super.startElement(elemName, typeCode, location, properties);
            // Depth is resynchronised with the input stream at every start tag and decremented at
            // every end tag, so it gives the level used to look up the closed element's
            // pre-descent value.
            depth = watchManager.getDepth();
        }

        @Override
        public void endElement() throws XPathException {
            // The event goes downstream first, so getLastCompletedElement() returns the element
            // that has just been closed.
            super.endElement();
            depth--;
            TinyNodeImpl newNode = builder.getLastCompletedElement();
            Map<Accumulator, AccumulatorWatch> accumulators = watchManager.getAccumulatorWatchMap();
            if (accumulators != null) {
                for (AccumulatorWatch watch : accumulators.values()) {
                    Accumulator acc = watch.getAccumulator();
                    CopiedAccumulatorData data = dataMap.get(acc);
                    data.addValues(newNode, watch.getPreDescentValueAtDepth(depth), watch.getPostDescentValue());
                }
            }
        }

        @Override
        public void close() throws XPathException {
            super.close();
            // Copied values are registered against the new tree only when the transformation runs
            // under an XSLT controller.
            Controller controller = watchManager.getPipelineConfiguration().getController();
            if (controller instanceof XsltController) {
                AccumulatorManager manager = ((XsltController) controller).getAccumulatorManager();
                TreeInfo tree = builder.getTree();
                Map<Accumulator, AccumulatorWatch> accumulatorWatchMap = watchManager.getAccumulatorWatchMap();
                if (accumulatorWatchMap != null) {
                    for (Accumulator acc : accumulatorWatchMap.keySet()) {
                        manager.addAccumulatorData(tree, acc, dataMap.get(acc));
                    }
                }
                for (CopiedAccumulatorData data : dataMap.values()) {
                    manager.addAccumulatorData(tree, data.getAccumulator(), data);
                }
            }
        }
    }

    /**
     * Implement interface to accumulator data so as to provide values that were calculated during
     * a streamed evaluation of accumulators.
     */

    private static class CopiedAccumulatorData implements IAccumulatorData {

        private Accumulator accumulator;
        @SuppressWarnings({"MismatchedReadAndWriteOfArray"})
        private IntHashMap<Sequence<?>> preDescentValues = new IntHashMap<>();
        @SuppressWarnings({"MismatchedReadAndWriteOfArray"})
        private IntHashMap<Sequence<?>> postDescentValues = new IntHashMap<>();

        public CopiedAccumulatorData(Accumulator acc) {
            accumulator = acc;
        }

        public void addValues(TinyNodeImpl node, Sequence<?> preDescent, Sequence<?> postDescent) {
            preDescentValues.put(node.getNodeNumber(), preDescent);
            postDescentValues.put(node.getNodeNumber(), postDescent);
        }

        @Override
        public Accumulator getAccumulator() {
            return accumulator;
        }

        @Override
        public Sequence<?> getValue(NodeInfo node, boolean postDescent) {
            int nodeNr = ((TinyNodeImpl) node).getNodeNumber();
            return postDescent ? postDescentValues.get(nodeNr) : preDescentValues.get(nodeNr);
        }

    }
}
