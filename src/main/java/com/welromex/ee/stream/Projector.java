package com.welromex.ee.stream;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * A Document Projector is a filter placed on the event stream when document projection is used.
 * The filter looks like a Receiver, but in practice it does no transformation, merely eliminating
 * nodes not needed to satisfy the paths held in a PathMap.
 */

public class Projector extends ProxyReceiver {

    private Stack pathPositionStack;
    // this stack contains a PathMapNodeSet at each level, representing the states of the
    // PathMap automaton from this node upwards
    private Stack isCopiedStack;
    // this stack records whether the element at each level is copied or not
    private int level = 0;
    /**
     * MAX_VALUE means no subtree is being copied wholesale. endElement restores this value once
     * the level drops below the copying element.
     */
    private int copyAllLevel = Integer.MAX_VALUE;
    // level after which all descendants should be copied
    private int inputNodes = 0;
    private int outputNodes = 0;
    private boolean displayStatistics = false;
    // gather statistics only if configuration option set

    /**
     * Stack of NamespaceBinding objects previously encountered
     */

    private NamespaceBinding[] nsStack = new NamespaceBinding[20];
    /**
     * Holds bindings from uncopied elements in document order. nsStackTop is the next free slot.
     */
    private int nsStackTop = 0;

    /**
     * The number of namespace bindings held at each level; level numbers are used
     * directly as an index into this array.
     */

    private int[] nsCountStack = new int[20];

    /**
     * Create a Document Projector for a given set of paths
     *
     * @param pathMapRoot the paths that define what to retain
     * @param next        the receiver to which events are to be sent
     */

    public Projector(PathMap.PathMapRoot pathMapRoot, Receiver next) {
        super(next);
        pathPositionStack = new Stack();
        isCopiedStack = new Stack();
        // The initial state is the PathMap root, against which the arcs for the outermost element
        // are tested.
        pathPositionStack.push(new PathMap.PathMapNodeSet(pathMapRoot));
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Statistics are printed at endDocument only when the configuration has timing enabled.
        displayStatistics = pipe.getConfiguration().isTiming();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // The outermost element has level 1, and its namespace count is kept at nsCountStack[level
        // - 1]. That is why the array grows when level exceeds its length.
        level++;
        if (level > nsCountStack.length) {
            nsCountStack = Arrays.copyOf(nsCountStack, nsCountStack.length * 2);
        }
        inputNodes++;
        boolean elementCopied = false;
        if (level > copyAllLevel) {
            // it's inside an element that we're copying wholesale
            super.startElement(elemName, typeCode, location, properties);
            elementCopied = true;
            // This placeholder keeps pathPositionStack balanced with the pop in endElement. It is
            // never peeked, because every handler tests the copy-all level first.
            pathPositionStack.push("dummy");
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            PathMap.PathMapNodeSet newState = new PathMap.PathMapNodeSet();
            boolean foundMatch = false;
            for (PathMap.PathMapNode aState : state) {
                PathMap.PathMapArc[] pathMapArcs = aState.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.ELEMENT, elemName, typeCode)) {
                        foundMatch = true;
                        PathMap.PathMapNode target = arc.getTarget();
                        newState.add(target);
                        // An atomized or returnable target needs its whole subtree, so everything
                        // deeper is copied without matching.
                        if (target.isAtomized() || target.isReturnable()) {
                            copyAllLevel = level;
                        }
                    }
                    // A descendant arc stays live in the new state so that it can still match at
                    // deeper levels.
                    if (arc.getAxis() == AxisInfo.DESCENDANT) {
                        newState.add(aState);
                    }
                }
            }
            pathPositionStack.push(newState);
            // An element with no matching arc is dropped, but its state is still pushed so that
            // its descendants can match.
            if (foundMatch) {
                super.startElement(elemName, typeCode, location, properties);
                elementCopied = true;
            }
        }

        // Namespaces declared on ancestor elements that were not copied have been held back;
        // they are written now on the first copied descendant.

        if (elementCopied) {
            outputNodes++;
            // count namespaces at ancestor levels that have not yet been written
            int pendingNamespaces = 0;
            // isCopiedStack does not yet hold this element, so index level - 2 is the parent. The
            // walk stops at the nearest copied ancestor, whose bindings were already passed on
            // directly. Example: two uncopied ancestors holding 1 and 2 bindings give
            // pendingNamespaces = 3.
            for (int i = level - 2; i >= 0; i--) {
                if ((Boolean) isCopiedStack.get(i)) {
                    break;
                }
                pendingNamespaces += nsCountStack[i];
            }
            // process all pending unwritten namespaces, unless they are hidden by a later namespace
            // with the same prefix
            NEXT:
            for (int i = nsStackTop - pendingNamespaces; i < nsStackTop; i++) {
                // A later entry comes from a deeper ancestor, so its binding for the same prefix
                // wins and the earlier one is skipped.
                for (int j = i + 1; j < nsStackTop; j++) {
                    if (nsStack[j].getPrefix().equals(nsStack[i].getPrefix())) {
                        continue NEXT;
                    }
                }
                // Held bindings stay on nsStack until their own element ends. Each later copied
                // element beneath them, with no copied element in between, therefore declares them
                // again.
                super.namespace(nsStack[i], 0);
            }

        }

        isCopiedStack.push(elementCopied);
    }

    @Override
    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId,
                          int properties) throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.attribute(nameCode, typeCode, value, locationId, properties);
            outputNodes++;
            return;
        }
        // The top of isCopiedStack is the current element. Attributes of an uncopied element are
        // always dropped; those of a copied one pass only if an arc from its state matches them.
        if ((Boolean) isCopiedStack.peek()) {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            for (PathMap.PathMapNode aState : state) {
                PathMap.PathMapArc[] pathMapArcs = aState.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.ATTRIBUTE, nameCode, typeCode)) {
                        super.attribute(nameCode, typeCode, value, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Notify namespaces. If the current element is copied they are passed on directly;
     * otherwise they are held until a copied descendant element is encountered.
     *
     * @param namespaceBindings the namespaces to be notified
     * @param properties        bit significant property flags
     * @throws net.sf.saxon.trans.XPathException
     *          if an error is detected
     */

    @Override
    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        // The top of isCopiedStack is the element whose start tag carries these bindings.
        if ((Boolean) isCopiedStack.peek()) {
            super.namespace(namespaceBindings, properties);
        } else {
            // The current element is not to be included in the
            // output, but namespace nodes on the current element are. Because the
            // output element may be at a deeper level, we need to remember the namespaces
            // here and only output them once that deeper element is encountered.
            for (NamespaceBinding ns : namespaceBindings) {
                // Since we need to keep the namespaces in the same order, push any bindings we
                // see on a stack.
                if (nsStack.length <= nsStackTop) {
                    nsStack = Arrays.copyOf(nsStack, nsStack.length * 2);
                }
                nsStack[nsStackTop++] = ns;
                // Each binding is counted against the current element, so that endElement removes
                // exactly these bindings.
                nsCountStack[level - 1]++;
            }
        }
    }

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        inputNodes++;
        // This uses >= where startElement uses >, so text directly inside the element that
        // started wholesale copying is also kept.
        if (level >= copyAllLevel) {
            super.characters(chars, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            for (PathMap.PathMapNode pathNode : state) {
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.TEXT, null, null)) {
                        super.characters(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.comment(chars, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            for (PathMap.PathMapNode aState : state) {
                PathMap.PathMapArc[] pathMapArcs = aState.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.COMMENT, null, null)) {
                        super.comment(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties)
            throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.processingInstruction(target, data, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            for (PathMap.PathMapNode aState : state) {
                PathMap.PathMapArc[] pathMapArcs = aState.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    // A processing instruction is matched by its target as a name in no namespace.
                    if (test.matches(Type.PROCESSING_INSTRUCTION, new NoNamespaceName(target), null)) {
                        super.processingInstruction(target, data, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void endElement() throws XPathException {
        // Undoes startElement in reverse order: first the copy flag, then the path state, then the
        // level.
        boolean wasCopied = (Boolean) isCopiedStack.pop();
        if (wasCopied) {
            super.endElement();
        }
        pathPositionStack.pop();
        level--;
        // Leaving the element that set copyAllLevel ends wholesale copying.
        if (level < copyAllLevel) {
            copyAllLevel = Integer.MAX_VALUE;
        }
        // discard any namespaces that were held at this depth
        nsStackTop -= nsCountStack[level];
        nsCountStack[level] = 0;
    }


    @Override
    public void endDocument() throws XPathException {
        if (displayStatistics) {
            outputStatistics(System.err);
        }
        super.endDocument();
    }

    /**
     * Output statistics about the projection; used when timing is enabled.
     *
     * @param out the stream on which to send the explanation
     */

    public void outputStatistics(PrintStream out) {
        // The percentage uses integer arithmetic: 200 input nodes and 50 output nodes report a
        // reduction of 75%.
        out.println("Document projection for " + getSystemId());
        out.println("-- Input nodes " + inputNodes + "; output nodes " + outputNodes +
                "; reduction = " + (100 - (100 * outputNodes / inputNodes)) + "%");
    }

}
