package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;

/**
 * This class receives Push events relating to an input stream, and filters these events
 * to recognize nodes that match a selection predicate; it is responsible for building the
 * fleeting node objects that correspond to the selected nodes, and for presenting these fleeting
 * nodes to their destination
 */

public class WatchManager extends SequenceReceiver implements NamespaceResolver {

    private boolean startDocumentPending;
    private int startDocumentProperties;
    private FleetingDocumentNode documentNode;
    private StartTagBuffer startTagBuffer;


    // stack of ancestor elements

    private FleetingParentNode[] elementStack = new FleetingParentNode[20];

    // number of active content receivers opened for each element in elementStack

    private int[] receiverCountStack = new int[20];

    // number of namespace declarations pushed for each element in elementStack

    private int[] namespaceCountStack = new int[20];
    protected int elementStackTop = 0;

    // stack of in-scope namespace declarations

    private NamespaceBinding[] namespaceStack = new NamespaceBinding[20];
    private int namespaceStackTop = 0;

    // list of active watches, including prearranged watches

    protected List<Watch> watchList = new ArrayList<>(10);

    /**
     * Stack of lists of watches. There is an entry on this stack for each open
     * document or element node.
     */

    protected Stack<List<ClosedownAction>> activeWatchStack = new Stack<>();

    /**
     * Stack of receivers that are currently active to receive copies of the nodes that
     * have been selected. The order does not strictly correspond to the hierarchy, but the
     * items pushed by an element are popped when that element closes.
     */

    private Stack<Receiver> activeReceiverStack = new Stack<>();

    // The most recent location

    private Location lastLocationId = ExplicitLocation.UNKNOWN_LOCATION;

    // The context
    private XPathContext context;

    // The accumulator map in the case where the watches are considering accumulators
    private Map<Accumulator, AccumulatorWatch> accumulatorWatchMap;

    /**
     * Collects watches added while this scope is registered as capturing. Clearing isActive stops
     * further collection without unregistering the scope.
     */
    public static class GroupingScope {
        public boolean isActive = true;
        public List<Watch> watches = new ArrayList<>();
        private void addWatch(Watch w) {
            if (isActive) watches.add(w);
        }
    }

    private List<GroupingScope> capturingScopes = new ArrayList<>();

    private static final boolean TRACING = false;

    private void trace(String s) {
        if (TRACING) System.err.println(s);
    }

    /**
     * Each manager allocates a streamed document number for its own document node. The XPath
     * context defaults to the configuration's conversion context until setXPathContext replaces
     * it.
     */
    public WatchManager(PipelineConfiguration pipe) {
        super(pipe);
        Configuration config = pipe.getConfiguration();
        context = config.getConversionContext();
        long docNr = config.getDocumentNumberAllocator().allocateStreamedDocumentNumber();
        documentNode =  new FleetingDocumentNode(docNr);
        documentNode.setConfiguration(config);
    }

    /**
     * Set the StartTagBuffer. This needs to return information about the element currently being
     * processed.
     * @param stb the StartTagBuffer that gives us this information.
     */

    public void setStartTagBuffer(StartTagBuffer stb) {
        startTagBuffer = stb;
    }

    /**
     * Get the StartTagBuffer
     * @return the StartTagBuffer in use (or null)
     */

    public StartTagBuffer getStartTagBuffer() {
        return startTagBuffer;
    }

    /**
     * Set the XPath context used for evaluation of XPath expressions
     * @param context the XPath context
     */

    public void setXPathContext(XPathContext context) {
        this.context = context;

    }

    /**
     * Get the XPath context used for evaluation of XPath expressions
     * @return the XPath context
     */

    public XPathContext getXPathContext() {
        return context;
    }

    /**
     * Only node events are accepted; whole items cannot be appended.
     */
    @Override
    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        throw new UnsupportedOperationException("WatchManager does not implement append()");
    }

    /**
     * Notify the end of the event stream
     */

    @Override
    public void close() throws XPathException {
    }

    /**
     * Notify the start of the document
     */

    @Override
    public void startDocument(int properties) throws XPathException {
        // Processing is deferred until the first element start; comments and processing
        // instructions arriving before then are captured and copied later
        startDocumentPending = true;
        startDocumentProperties = properties;
    }

    private void deferredStartDocument() throws XPathException {
        documentNode.setSystemId(getSystemId());
        documentNode.setAccumulatorWatchMap(accumulatorWatchMap);
        // The document node occupies index 0, so elementStackTop counts the document as a level
        // and getDepth includes it.
        elementStack[elementStackTop] = documentNode;
        receiverCountStack[elementStackTop] = 0;
        namespaceCountStack[elementStackTop++] = 0;
        List<ClosedownAction> activeWatchList = new ArrayList<>(4);
        activeWatchStack.push(activeWatchList);

        for (int i = 0; i < watchList.size(); i++) {
            Watch watch = watchList.get(i);
            boolean matches = watch.matchesNode(documentNode, context);
            if (matches) {
                ClosedownAction action = new ClosedownAction(watch, ClosedownAction.DEACTIVATE);
                activeWatchList.add(action);
                Receiver out = watch.startSelectedParentNode(documentNode, ExplicitLocation.UNKNOWN_LOCATION);
                if (out != null) {
                    out.open();
                    activeReceiverStack.push(out);
                    receiverCountStack[elementStackTop - 1]++;
                }
            }
        }

        // Only receivers opened for the document node are on the stack at this point. Each one
        // receives the unparsed entities before its startDocument.
        for (Receiver out : activeReceiverStack) {
            copyUnparsedEntities(out);
            out.startDocument(startDocumentProperties);
        }

        // Comments and processing instructions that arrived before the first element are handed
        // back now, once the watches and receivers for the document exist.
        documentNode.copyInitialCommentsAndProcessingInstructions(this);
    }

    /**
     * Copy unparsed entities to a receiver. Note that this approach copies all unparsed
     * entities whether used or not.
     *
     * @param out the end of the pipeline to which unparsed entities will be written
     * @throws XPathException if the receiver reports an error
     */

    private void copyUnparsedEntities(Receiver out) throws XPathException {
        if (documentNode != null) {
            Iterator<String> names = documentNode.getUnparsedEntityNames();
            while (names.hasNext()) {
                String name = names.next();
                String[] entity = documentNode.getUnparsedEntity(name);
                out.setUnparsedEntity(name, entity[0], entity[1]);
            }
        }
    }

    /**
     * Notify the start of an element
     * @param elementName the element name
     * @param typeCode the type annotation of the element
     * @param locationId the location of the element in the source
     * @param properties bits defining other properties of the element
     * @throws XPathException if a receiver reports an error
     */

    @Override
    public void startElement(NodeName elementName, SchemaType typeCode, Location locationId, int properties)
            throws XPathException {
        trace("startElement " + elementName);
        if (startDocumentPending) {
            // The flag is cleared before the deferred start runs. That start hands the captured
            // comments and processing instructions back to this receiver, and with the flag still
            // set they would be captured again instead of being delivered.
            startDocumentPending = false;
            deferredStartDocument();
        }
        try {
            ValidationException ve = null;
            ensureStackSpace();
            FleetingElementNode element = new FleetingElementNode(elementName, typeCode);
            FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
            element.setParent(parent);
            // startTagBuffer must be set before the first startElement, because it supplies the
            // local namespaces and attributes of the element now starting. The attributes are
            // copied so that the fleeting element holds its own collection.
            element.setLocalNamespaces(startTagBuffer.getLocalNamespaces());
            element.setAttributes(AttributeCollectionImpl.copy((AttributeCollectionImpl) startTagBuffer.getAllAttributes()));
            element.setHasChildren((properties & 0x20000) != 0);
            elementStack[elementStackTop] = element;
            receiverCountStack[elementStackTop] = 0;
            namespaceCountStack[elementStackTop++] = 0;
            List<ClosedownAction> activeWatchList = new ArrayList<>(4);
            activeWatchStack.push(activeWatchList);
            addPrearrangedWatches();

            for (int i = 0; i < watchList.size(); i++) {
                Watch watch = watchList.get(i);
                boolean matches = watch.matchesNode(element, context);
                if (matches) {
                    ClosedownAction action = new ClosedownAction(watch, ClosedownAction.DEACTIVATE);
                    activeWatchList.add(action);
                    Receiver out = watch.startSelectedParentNode(element, locationId);
                    if (out != null) {
                        out.open();
                        activeReceiverStack.push(out);
                        receiverCountStack[elementStackTop - 1]++;
                    }
                }
            }

            int totalReceivers = activeReceiverStack.size();

            // A ValidationException from one receiver is held back until every receiver has seen
            // the start tag and the new ones have had namespaces replayed, so all receivers stay
            // in step. Only the last such exception is rethrown.
            for (Receiver out : activeReceiverStack) {
                try {
                    out.startElement(elementName, typeCode, locationId, properties);
                } catch (ValidationException err) {
                    ve = err;
                }
            }

            // This level's entry was reset to 0 at the push. It now holds exactly the number of
            // receivers that matching watches opened for this element.
            int newReceivers = receiverCountStack[elementStackTop - 1];


            // The new receivers (which are at the end of the list) didn't see the namespace nodes;
            // so we have to fake this: declare namespaces to these receivers
            int i = totalReceivers - newReceivers;
            while (i < totalReceivers) {
                Receiver out = activeReceiverStack.get(i);
                for (int n=0; n<namespaceStackTop; n++) {
                    out.namespace(namespaceStack[n], 0);
                }
                i++;
            }
            if (ve != null) {
                throw ve;
            }
            // saveLocation keeps a copy that stays usable after this event. endElement reports
            // this location to watches, because end tags carry no location of their own.
            lastLocationId = locationId.saveLocation();
        } catch (QuitParsingException quit) {
            // Calling endElement until activeWatchStack is empty closes every open level down to
            // the document. Receivers are closed and watches deactivated before the quit is
            // reported as a warning and rethrown.
            while (!activeWatchStack.isEmpty()) {
                endElement();
            }
            getPipelineConfiguration().getErrorListener().warning(quit);
            throw quit;
        }
    }

    /**
     * Get the current depth of the node stack, including the document node
     * @return the number of entries on the node stack
     */

    public int getDepth() {
        return elementStackTop;
    }

    private void ensureStackSpace() {
        // The stack comprises parallel arrays. When one array is full, we expand them all at once.
        if (elementStackTop + 1 > elementStack.length) {
            elementStack = Arrays.copyOf(elementStack, elementStackTop * 2);
            receiverCountStack = Arrays.copyOf(receiverCountStack, elementStackTop * 2);
            namespaceCountStack = Arrays.copyOf(namespaceCountStack, elementStackTop * 2);
        }
    }

    /**
     * Hook for subclasses to add watches before the watch list is matched against a new element.
     * Does nothing in this class.
     * @throws XPathException if a subclass reports an error
     */

    protected void addPrearrangedWatches() throws XPathException {
        /* no action */
    }

    /**
     * Notify an attribute (one event per attribute)
     * @param attName the name of the attribute
     * @param typeCode the type annotation of the attribute
     * @param value the value of the attribute
     * @param locationId identifier for the location of the attribute in the original source.
     * @param properties known properties of the attribute.
     */

    @Override
    public void attribute(NodeName attName, SimpleType typeCode,
                          CharSequence value, final Location locationId, int properties)
            throws XPathException {
        try {
            FleetingNode att = null; // don't create it unless a watch has asked for it
            trace("attribute " + attName.getDisplayName());
            for (Watch watch : watchList) {
                if (!watch.matchesNodesOfKind(UType.ATTRIBUTE)) {
                    continue;
                }
                // The attribute node is built once, for the first watch that accepts attribute
                // nodes, and is then shared by all later watches. Its parent is the innermost open
                // element.
                if (att == null) {
                    att = new FleetingNode();
                    att.setNodeKind(Type.ATTRIBUTE);
                    att.setNodeName(attName);
                    att.setTypeAnnotation(typeCode);
                    att.setParent(elementStack[elementStackTop - 1]);
                    att.setStringValue(value);
                }
                boolean matches = watch.matchesNode(att, context);
                if (matches) {
                    watch.processItem(att);
                }
            }

            for (Receiver out : activeReceiverStack) {
                out.attribute(attName, typeCode, value, locationId, properties);
            }
            lastLocationId = locationId;
        } catch (QuitParsingException quit) {
            while (!activeWatchStack.isEmpty()) {
                endElement();
            }
            getPipelineConfiguration().getErrorListener().warning(quit);
            throw quit;
        }
    }

    /**
     * Notify a namespace. Namespaces are notified <b>after</b> the startElement event, and before
     * any children for the element. The namespaces that are reported are only required
     * to include those that are different from the parent element; however, duplicates may be reported.
     * A namespace must not conflict with any namespaces already used for element or attribute names.
     *
     * @param namespaceBindings the prefix/uri pairs representing the namespace bindings
     * @param properties any special properties to be used for these namespace bindings
     * @throws XPathException for example if the namespace prefix is invalid or
     *                     conflicts with a namespace already used on an element or attribute.
     */

    @Override
    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        // Each binding is counted against the innermost open level so that endElement pops exactly
        // these. The stack doubles when full, so 20 slots become 40.
        for (NamespaceBinding ns : namespaceBindings) {
            namespaceCountStack[elementStackTop - 1]++;
            if (namespaceStackTop >= namespaceStack.length) {
                namespaceStack = Arrays.copyOf(namespaceStack, namespaceStackTop * 2);
            }
            namespaceStack[namespaceStackTop++] = ns;
        }

        for (Receiver out : activeReceiverStack) {
            out.namespace(namespaceBindings, properties);
        }
    }

    /**
     * Notify character data
     * @param chars       The characters
     * @param locationId  the location of the text in the source
     * @param properties  bit-significant properties of the text node
     * @throws XPathException for example if the content is invalid in the context of the current node
     */
    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        try {
            trace("text: " + Err.wrap(chars));
            ensureStackSpace();
            FleetingNode node = null;
            FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
            for (Watch watch : watchList) {
                if (!watch.matchesNodesOfKind(UType.TEXT)) {
                    continue;
                }
                // The text node is built at most once per event and shared by every watch that
                // accepts text nodes. If no watch accepts text, no node is created.
                if (node == null) {
                    node = new FleetingNode();
                    node.setNodeKind(Type.TEXT);
                    node.setParent(parent);
                    node.setStringValue(chars.toString());
                    node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);
                }
                boolean matches = watch.matchesNode(node, context);
                if (matches) {
                    watch.processItem(node);
                }
            }

            for (Receiver out : activeReceiverStack) {
                out.characters(chars, locationId, properties);
            }
            lastLocationId = locationId;
        } catch (QuitParsingException quit) {
            while (!activeWatchStack.isEmpty()) {
                endElement();
            }
            getPipelineConfiguration().getErrorListener().warning(quit);
            throw quit;
        }
    }

    @Override
    public void endElement() throws XPathException {
        trace("endElement");
        // Receivers get endElement before this level's receivers are closed, so a receiver opened
        // for this element still sees its own end tag.
        for (Receiver out : activeReceiverStack) {
            out.endElement();
        }
        elementStackTop--;
        // Drops the bindings counted against the closing element, restoring the parent's in-scope
        // namespaces.
        namespaceStackTop -= namespaceCountStack[elementStackTop];
        int drop = receiverCountStack[elementStackTop];
        receiverCountStack[elementStackTop] = 0;
        for (int i = 0; i < drop; i++) {
            Receiver out = activeReceiverStack.pop();
            out.close();
        }
        List<ClosedownAction> activeWatchList = activeWatchStack.pop();
        QuitParsingException quit = null;
        int[] doItWhen = new int[activeWatchList.size()];
        for (int i = 0; i < activeWatchList.size(); i++) {
            ClosedownAction action = activeWatchList.get(i);
            // Order the watches before they are closed: watches feeding a SnapshotFeed first,
            // then accumulator watches, then all others
            if (action.watch instanceof Trigger && ((Trigger) action.watch).getAction() instanceof SnapshotFeed) {
                doItWhen[i] = 0;
            } else if (action.watch instanceof AccumulatorWatch) {
                doItWhen[i] = 1;
            } else {
                doItWhen[i] = 2;
            }
        }

        // Within a phase, actions run in reverse order of registration, so the most recently added
        // watch ends first. A QuitParsingException from one action does not stop the remaining
        // actions; the last one caught is kept.
        for (int phase = 0; phase <= 2; phase++) {
            for (int i = activeWatchList.size()-1; i >= 0; i--) {
                ClosedownAction action = activeWatchList.get(i);
                if (doItWhen[i] == phase) {
                    if (action.action == ClosedownAction.DEACTIVATE) {
                        try {
                            action.watch.endSelectedParentNode(lastLocationId);
                        } catch (QuitParsingException q) {
                            quit = q;
                        }
                    } else {
                        // Note that the watch's feed may throw a QuitParsingException on close()
                        try {
                            action.watch.close();
                        } catch (QuitParsingException q) {
                            quit = q;
                        }

                        watchList.remove(action.watch);
                    }
                }
            }
        }
        // The remaining open levels, including the document level, are unwound only after every
        // action for this level has run. This makes sure each pending DEACTIVATE action gets its
        // endSelectedParentNode call before the exception propagates.
        if (quit != null) {
            // force all pending DEACTIVATE actions to be executed
            while (!activeWatchStack.isEmpty()) {
                endElement();
            }
            throw quit;
        }
    }

    @Override
    public void endDocument() throws XPathException {
        trace("endDocument");
        for (Receiver out : activeReceiverStack) {
            out.endDocument();
        }
        elementStackTop--;
        int drop = receiverCountStack[elementStackTop];
        receiverCountStack[elementStackTop] = 0;
        for (int i = 0; i < drop; i++) {
            Receiver out = activeReceiverStack.pop();
            out.close();
        }
        // Unlike endElement, these actions run in plain reverse order with no phases. An exception
        // from one action stops the rest.
        List<ClosedownAction> activeWatchList = activeWatchStack.pop();
        for (int i = activeWatchList.size()-1; i >= 0; i--) {
            ClosedownAction action = activeWatchList.get(i);
            if (action.action == ClosedownAction.DEACTIVATE) {
                action.watch.endSelectedParentNode(lastLocationId);
            } else {
                action.watch.close();
                watchList.remove(action.watch);
            }
        }
    }

    /**
     * Output a comment
     */

    @Override
    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        ensureStackSpace();
        FleetingNode node = new FleetingNode();
        FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
        node.setNodeKind(Type.COMMENT);
        node.setParent(parent);
        node.setStringValue(chars.toString());
        node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);
        if (startDocumentPending) {
            // Store and copy later
            documentNode.captureInitialCommentOrProcessingInstruction(node);
        } else {
            // Unlike attributes and text, comments are offered to every watch without a node-kind
            // check.
            for (Watch watch : watchList) {
                boolean matches = watch.matchesNode(node, context);
                if (matches) {
                    watch.processItem(node);
                }
            }
            for (Receiver out : activeReceiverStack) {
                out.comment(chars, locationId, properties);
            }
            lastLocationId = locationId;
        }
    }

    /**
     * Output a processing instruction
     */

    @Override
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties)
            throws XPathException {
        ensureStackSpace();
        FleetingNode node = new FleetingNode();
        FleetingParentNode parent = elementStackTop > 0 ? elementStack[elementStackTop - 1] : documentNode;
        node.setNodeKind(Type.PROCESSING_INSTRUCTION);
        node.setParent(parent);
        NoNamespaceName nodeName = new NoNamespaceName(target);
        node.setNodeName(nodeName);
        node.setStringValue(data.toString());
        node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);
        if (startDocumentPending) {
            // Store and copy later
            documentNode.captureInitialCommentOrProcessingInstruction(node);
        } else {
            for (Watch watch : watchList) {
                boolean matches = watch.matchesNode(node, context);
                if (matches) {
                    watch.processItem(node);
                }
            }

            for (Receiver out : activeReceiverStack) {
                out.processingInstruction(target, data, locationId, properties);
            }
            lastLocationId = locationId;
        }
    }

    @Override
    public void startContent() throws XPathException {
        for (Receiver out : activeReceiverStack) {
            out.startContent();
        }

    }

    /**
     * Set an unparsed entity URI associated with this document. An unparsed entity URI is not
     * part of the XDM data model, but it is needed to resolve any references to unparsed entities
     * returned by the unparsed-entity-uri() and unparsed-entity-public-id() functions.
     *
     * @param name The name of the unparsed entity
     * @param uri  The system identfier of the unparsed entity (typically a URI)
     * @param publicId The public identifier of the unparsed entity
     * @throws XPathException in the event of certain error conditions
     */
    @Override
    public void setUnparsedEntity(String name, String uri, String publicId) throws XPathException {
        if (documentNode!= null) {
            documentNode.setUnparsedEntity(name, uri, publicId);
        }
    }

    /**
     * Registers a watch and, when a level is open, anchors it at the innermost level. If any
     * grouping scope is capturing and active, each such scope records the watch and takes
     * responsibility for closing it, so no CLOSE action is queued. Otherwise an auto-closing watch
     * gets a CLOSE action on the current level, and is closed and removed from the list when that
     * level ends. Outside a capturing scope with no open level, the watch is neither anchored nor
     * queued. Auto-closing watches are opened at once, with a Terminator as destination.
     */
    public void addWatch(Watch watch, boolean autoClose) throws XPathException {
        watchList.add(watch);
        watch.setPipelineConfiguration(getPipelineConfiguration());
        watch.setNamespaceResolver(this);
        boolean foundGroupCapture = false;
        if (!capturingScopes.isEmpty()) {
            // While grouping scopes are capturing, the new watch is registered with each
            // active scope, which takes over responsibility for closing it
            for (GroupingScope scope : capturingScopes) {
                if (scope.isActive) {
                    scope.addWatch(watch);
                    watch.setAnchorNode(elementStack[elementStackTop - 1]);
                    foundGroupCapture = true;
                }
            }
        }
        if (!foundGroupCapture && elementStackTop > 0) {
            watch.setAnchorNode(elementStack[elementStackTop - 1]);
            if (autoClose) {
                activeWatchStack.peek().add(new ClosedownAction(watch, ClosedownAction.CLOSE));
            }
        }
        // Auto-closing watches are opened immediately
        if (autoClose) {
            watch.open(Terminator.getInstance());
        }
    }

    /**
     * Only removes the watch from the list; the watch is not closed here.
     */
    public void removeWatch(Watch watch) {
        watchList.remove(watch);
    }

    /**
     * Get the URI for a prefix, using the in-scope namespaces
     * @param prefix the namespace prefix
     * @param useDefault true if the default namespace is to be used when the prefix is empty
     * @return the URI for the prefix, or null if the prefix is not bound
     */
    @Override
    public String getURIForPrefix(String prefix, boolean useDefault) {
        // An empty prefix with useDefault false always maps to no namespace, whatever default is
        // in scope.
        if (!useDefault && prefix.isEmpty()) {
            return NamespaceConstant.NULL;
        }
        if (prefix.equals("xml")) {
            return NamespaceConstant.XML;
        }
        // The search runs newest first, so the innermost binding for a prefix wins. A binding to
        // an empty URI is an undeclaration. For the default prefix it means no namespace; for any
        // other prefix it means unbound and gives null.
        for (int i = namespaceStackTop - 1; i >= 0; i--) {
            if (namespaceStack[i].getPrefix().equals(prefix)) {
                String uri = namespaceStack[i].getURI();
                if (uri.isEmpty()) {
                    return prefix.isEmpty() ? "" : null;
                } else {
                    return uri;
                }
            }
        }
        return prefix.isEmpty() ? NamespaceConstant.NULL : null;
    }

    @Override
    public Iterator<String> iteratePrefixes() {
        Set<String> declaredPrefixes = new HashSet<>(5);
        HashSet<String> undeclaredPrefixes = new HashSet<>(5);
        // Walking newest first, an undeclaration in an inner scope hides declarations of the same
        // prefix further out. If an outer element binds p and an inner one undeclares it, p is not
        // reported.
        for (int i = namespaceStackTop - 1; i >= 0; i--) {
            String prefixCode = namespaceStack[i].getPrefix();
            String uriCode = namespaceStack[i].getURI();
            if (uriCode.isEmpty()) {
                undeclaredPrefixes.add(prefixCode);
            } else if (!undeclaredPrefixes.contains(prefixCode)) {
                declaredPrefixes.add(namespaceStack[i].getPrefix());
            }
        }
        return declaredPrefixes.iterator();
    }

    /**
     * Ask whether this receiver uses type annotations
     * @return always true
     */
    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }

    public FleetingDocumentNode getDocumentNode() {
        return documentNode;
    }

    public Map<Accumulator, AccumulatorWatch> getAccumulatorWatchMap() {
        return accumulatorWatchMap;
    }

    public void setAccumulatorWatchMap(Map<Accumulator, AccumulatorWatch> accumulatorWatchMap) {
        this.accumulatorWatchMap = accumulatorWatchMap;
    }

    /**
     * An Action on a Watch: either deactivate (end-element detection) or close
     */

    private static class ClosedownAction {
        /**
         * DEACTIVATE ends a watch's selection when the node it matched closes. CLOSE closes the
         * watch and removes it from the watch list.
         */
        public final static int DEACTIVATE = 0;
        public final static int CLOSE = 1;
        public Watch watch;
        public int action;

        public ClosedownAction(Watch watch, int action) {
            this.watch = watch;
            this.action = action;
        }
    }

    public GroupingScope startGroupingScope() {
        return new GroupingScope();
    }

    /**
     * Closes and unregisters every watch the scope captured. Watches added while the scope was
     * inactive are not in its list and are left alone.
     */
    public void endGroupingScope(GroupingScope current) throws XPathException {
        for (Watch watch : current.watches) {
            watch.close();
            removeWatch(watch);
        }
    }

    /**
     * Several scopes can be registered at once, and each active one records every new watch.
     */
    public void startCapturingGroupingWatches(GroupingScope scope) {
        capturingScopes.add(scope);
    }

    public void stopCapturingGroupingWatches(GroupingScope scope) {
        capturingScopes.remove(scope);
    }
}
