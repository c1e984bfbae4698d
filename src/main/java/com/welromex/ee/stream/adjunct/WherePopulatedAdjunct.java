/*
 * Implements where-populated over a stream. Empty items are dropped, and the start of an outermost
 * element or document node is held back until something non-empty is written inside it. As a
 * result, a node that ends with no content is never emitted. WherePopulatedFeed filters whole
 * items with isEmpty and lazily creates one WherePopulatedReceiver that wraps the result's
 * receiver. That receiver buffers the outermost start with its attributes and namespaces and
 * replays them through releaseStartTag. The feed calls releaseStartTag before passing on a
 * non-empty item, so the buffered start reaches the output ahead of that item.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming implementation of where-populated
 */
public class WherePopulatedAdjunct extends TransmissionAdjunct {


    public WherePopulatedAdjunct() {
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new WherePopulatedFeed(out, context);
    }


    /**
     * Feed that passes on only those items that are not empty
     */
    private static class WherePopulatedFeed extends ItemFeed {

        /**
         * Null until the first getReceiver call; then reused, so processItem can release the start
         * tag held by this same receiver.
         */
        private WherePopulatedReceiver receiver;

        public WherePopulatedFeed(Feed out, XPathContext context) {
            super(out, context);
        }

        /**
         * Process one item delivered by an event stream
         *
         * @param item The incoming item
         * @throws XPathException If error
         */
        @Override
        public void processItem(Item<?> item) throws XPathException {
            // Example: an element with only attributes has no child nodes, so it counts as empty
            // and is dropped.
            if (!isEmpty(item)) {
                if (receiver != null) {
                    receiver.releaseStartTag();
                }
                getResult().processItem(item);
            }
        }

        /**
         * Element and document nodes are empty when they have no children. Other nodes and atomic
         * values are empty when their string value has zero length. Maps and arrays are empty when
         * they hold no entries or members. Any other kind of item, such as a function, is never
         * empty.
         */
        private boolean isEmpty(Item item) {
            if (item instanceof NodeInfo) {
                switch (((NodeInfo)item).getNodeKind()) {
                    case Type.ELEMENT:
                    case Type.DOCUMENT:
                        return !((NodeInfo)item).hasChildNodes();
                    default:
                        return item.getStringValueCS().length() == 0;
                }
            } else if (item instanceof AtomicValue) {
                return item.getStringValueCS().length() == 0;
            } else if (item instanceof MapItem) {
                return ((MapItem)item).isEmpty();
            } else if (item instanceof ArrayItem) {
                return ((ArrayItem)item).isEmpty();
            } else {
                return false;
            }
        }

        /**
         * Get a receiver to process subsequent events.
         *
         * @return the receiver that will handle events consuming this watch
         */
        @Override
        public SequenceReceiver getReceiver() {
            if (receiver == null) {
                receiver = new WherePopulatedReceiver(getResult().getReceiver());
            }
            return receiver;
        }

    }

    /**
     * Receiver that holds back the start of the outermost element or document node
     * until it is known to have non-empty content
     */

    private static class WherePopulatedReceiver extends ProxyReceiver {

        /**
         * Nesting depth: 0 outside any node, 1 directly inside the outermost element or document
         * node.
         */
        private int level = 0;
        /**
         * True while the outermost start has been received but not yet forwarded.
         */
        private boolean pendingStartTag = false;
        /**
         * Null when the pending start belongs to a document node rather than an element.
         */
        private NodeName pendingElemName;
        private SchemaType pendingSchemaType;
        private Location pendingLocationId;
        private int pendingProperties;
        private AttributeCollectionImpl pendingAttributes;
        private List<NamespaceBindingSet> pendingNamespaceSets;

        public WherePopulatedReceiver(Receiver next) {
            super(next);
        }

        @Override
        public void startDocument(int properties) throws XPathException {
            // The post-increment tests the depth before entering, so only an outermost document is
            // buffered and nested ones pass through.
            if (level++ == 0) {
                pendingStartTag = true;
                pendingElemName = null;
                pendingProperties = properties;
            } else {
                super.startDocument(properties);
            }
        }

        @Override
        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
            // A new element at depth 1 is content of the pending outermost node, so that node's
            // start is released first. At any other depth the call does nothing.
            releaseStartTag();
            if (level++ == 0) {
                pendingStartTag = true;
                pendingElemName = elemName;
                pendingSchemaType = typeCode;
                // saveLocation keeps a copy of the location for use when the tag is replayed
                // later.
                pendingLocationId = location.saveLocation();
                pendingProperties = properties;
                // The attribute collection and namespace list are allocated once and cleared for
                // each new outermost element.
                if (pendingAttributes == null) {
                    pendingAttributes = new AttributeCollectionImpl(getPipelineConfiguration().getConfiguration());
                } else {
                    pendingAttributes.clear();
                }
                if (pendingNamespaceSets == null) {
                    pendingNamespaceSets = new ArrayList<NamespaceBindingSet>(4);
                } else {
                    pendingNamespaceSets.clear();
                }
            } else {
                super.startElement(elemName, typeCode, location, properties);
            }
        }

        @Override
        public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties) throws XPathException {
            // Attributes and namespaces of the outermost element are buffered only while its start
            // is pending; after that they go straight through.
            if (level == 1 && pendingStartTag) {
                pendingAttributes.addAttribute(nameCode, typeCode, value.toString(), locationId, properties);
            } else {
                super.attribute(nameCode, typeCode, value, locationId, properties);
            }
        }

        @Override
        public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
            if (level == 1 && pendingStartTag) {
                pendingNamespaceSets.add(namespaceBindings);
            } else {
                super.namespace(namespaceBindings, properties);
            }
        }

        @Override
        public void startContent() throws XPathException {
            // While the start is pending, startContent is suppressed; releaseStartTag issues it
            // when the tag is replayed.
            if (level == 1 && pendingStartTag) {
                // no action
            } else {
                super.startContent();
            }
        }

        @Override
        public void endDocument() throws XPathException {
            --level;
            // If the outermost node closes with its start still pending, it had no content, so
            // neither its start nor its end is ever emitted.
            if (level == 0) {
                if (pendingStartTag) {
                    // no action
                } else {
                    super.endDocument();
                }
            } else {
                super.endDocument();
            }
            // Cleared after every end event, so a later outermost node starts fresh.
            pendingStartTag = false;
        }

        @Override
        public void endElement() throws XPathException {
            --level;
            if (level == 0) {
                if (pendingStartTag) {
                    // no action
                } else {
                    super.endElement();
                }
            } else {
                super.endElement();
            }
            pendingStartTag = false;
        }

        /**
         * Replays the buffered start only at depth 1 with a start pending. For a document this is
         * the document start alone. For an element it is the element start, then its namespaces,
         * then its attributes in buffered order, then startContent. The flag is then cleared, so
         * the start is emitted at most once.
         */
        public void releaseStartTag() throws XPathException {
            if (level == 1 && pendingStartTag) {
                if (pendingElemName == null) {
                    getNextReceiver().startDocument(pendingProperties);
                } else {
                    getNextReceiver().startElement(pendingElemName, pendingSchemaType, pendingLocationId, pendingProperties);
                    for (NamespaceBindingSet ns : pendingNamespaceSets) {
                        getNextReceiver().namespace(ns, 0);
                    }
                    for (int i = 0; i < pendingAttributes.getLength(); i++) {
                        getNextReceiver().attribute(
                                pendingAttributes.getNodeName(i),
                                pendingAttributes.getTypeAnnotation(i),
                                pendingAttributes.getValue(i),
                                pendingAttributes.getLocation(i),
                                pendingAttributes.getProperties(i));
                    }
                    getNextReceiver().startContent();
                }
                pendingStartTag = false;
            }
        }

        @Override
        public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
            // Zero-length text inside a node is ignored and does not count as content. Any other
            // text releases the pending start before passing on. Example: an element whose only
            // text is zero-length produces nothing.
            if (level == 0 || chars.length() > 0) {
                releaseStartTag();
                super.characters(chars, locationId, properties);
            }
        }

        @Override
        public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
            // While the outermost start is pending, appended zero-length text nodes are dropped.
            // Attribute and namespace nodes join the buffered start instead of counting as
            // content. Any other item releases the start before being appended.
            if (level == 1 && pendingStartTag) {
                if (item instanceof NodeInfo) {
                    NodeInfo node = (NodeInfo)item;
                    if (node.getNodeKind() == Type.TEXT && node.getStringValueCS().length() == 0) {
                        return;
                    }
                    if (node.getNodeKind() == Type.ATTRIBUTE) {
                        pendingAttributes.addAttribute(NameOfNode.makeName(node), (SimpleType)node.getSchemaType(), node.getStringValue(), locationId, 0);
                        return;
                    }
                    if (node.getNodeKind() == Type.NAMESPACE) {
                        pendingNamespaceSets.add(new NamespaceBinding(node.getLocalPart(), node.getStringValue()));
                        return;
                    }
                }
                releaseStartTag();
            }
            super.append(item, locationId, copyNamespaces);
        }

    }

}
