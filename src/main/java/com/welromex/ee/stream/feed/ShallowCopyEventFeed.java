/*
 * Writes a shallow copy of the context node around streamed content. open writes a start-document
 * or start-element event to the result's receiver; for an element it also sends the namespaces and
 * applies templates in the stored mode to the attributes. Each item received is appended to that
 * receiver unchanged. close writes the matching end event and then closes through the superclass.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.Type;

/**
 * The feed to which the content of a shallow copy of the context node is sent in streaming mode.
 */
public class ShallowCopyEventFeed extends ItemFeed {
    /**
     * Mode whose templates are applied to the attributes of an element context node.
     */
    Mode mode;

    public ShallowCopyEventFeed(Mode mode, Feed parentExpressionFeed, XPathContext context) {
        super(null, parentExpressionFeed, context);
        this.mode = mode;
    }

    @Override
    public void open(Terminator watchManager) throws XPathException {
        super.open(watchManager);
        XPathContext context = getContext();
        Receiver output = getResult().getReceiver();
        NodeInfo contextItem = (NodeInfo) context.getContextItem();
        // Document nodes start a document; any other node kind is started as an element named
        // after the node.
        if (contextItem.getNodeKind() == Type.DOCUMENT) {
            output.startDocument(0);
        } else {
            output.startElement(NameOfNode.makeName(contextItem),
                    AnyType.getInstance(),
                    ExplicitLocation.UNKNOWN_LOCATION,
                    0);
            NamespaceIterator.sendNamespaces(contextItem, output);
            // (byte) 2 is the attribute axis
            AxisIterator ni = contextItem.iterateAxis((byte) 2);
            // The shared empty iterator means there are no attributes, so template application is
            // skipped.
            if (ni != EmptyIterator.OfNodes.THE_INSTANCE) {
                // apply templates in the current mode to the attributes of the element
                XPathContextMajor c2 = context.newContext();
                c2.setReceiver(getResult().getReceiver());
                // A fresh attribute iterator drives the new context's focus, and template output
                // goes to the same receiver as the element.
                c2.trackFocus(contextItem.iterateAxis((byte) 2));
                TailCall tc = mode.applyTemplates(context.getLocalParameters(), context.getTunnelParameters(), c2, ExplicitLocation.UNKNOWN_LOCATION);
                // applyTemplates may return a pending tail call; draining the chain here finishes
                // all attribute output before startContent.
                while (tc != null) {
                    tc = tc.processLeavingTail();
                }
            }
            output.startContent();
        }
    }

    @Override
    public void processItem(Item<?> item) throws XPathException {
        getResult().getReceiver().append(item);
    }

    @Override
    public void close() throws XPathException {
        XPathContext context = getContext();
        Receiver output = getResult().getReceiver();
        NodeInfo contextItem = (NodeInfo) context.getContextItem();
        // Repeats the node-kind test from open, so the end event always pairs with the start event
        // written there.
        if (contextItem.getNodeKind() == Type.DOCUMENT) {
            output.endDocument();
        } else {
            output.endElement();
        }
        super.close();
    }
}
