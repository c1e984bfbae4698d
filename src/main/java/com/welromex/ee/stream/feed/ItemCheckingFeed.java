package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * This class checks the items in a stream against the required type of an ItemChecker expression. Atomic values
 * are checked directly, while nodes are checked when they start, as they pass through the feed.
 */
public class ItemCheckingFeed extends ItemFeed {

    private ItemType requiredType;
    private RoleDiagnostic role;
    private Configuration config;

    /**
     * Make an ItemCheckingFeed
     *
     * @param checker the expression that does the dynamic type checking
     * @param result  the destination feed
     * @param context the dynamic context
     */
    public ItemCheckingFeed(Expression checker, Feed result, XPathContext context) {
        super(checker, result, context);
        // The expression must be an ItemChecker, or these casts fail.
        requiredType = ((ItemChecker) checker).getRequiredType();
        role = ((ItemChecker) checker).getRoleLocator();
        config = context.getConfiguration();
    }

    /**
     * Process a node that is the root of a subtree.
     *
     * @param node a node in the context document
     * @return the receiver supplied by the destination feed, or null if the feed has failed
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (!hasFailed()) {
            // A node is checked when it starts, before any of its content is forwarded.
            checkItemType(node);
            return getResult().startSelectedParentNode(node, locationId);
        }
        return null;
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (!hasFailed()) {
            getResult().endSelectedParentNode(locationId);
        }
    }

    public void processItem(Item<?> item) throws XPathException {
        if (!hasFailed()) {
            checkItemType(item);
            getResult().processItem(item);
        }
    }

    private void checkItemType(Item item) throws XPathException {
        TypeHierarchy th = config.getTypeHierarchy();
        // Once the feed has failed, items are no longer checked.
        if (!hasFailed() && !requiredType.matches(item, th)) {
            String message = role.composeErrorMessage(requiredType, item, th);
            String errorCode = role.getErrorCode();
            // XPDY0050 is reported as a dynamic error, not a type error. Both kinds go through
            // dynamicError, so an enclosing try/catch can catch them.
            if ("XPDY0050".equals(errorCode)) {
                XPathException te = new XPathException(message, errorCode, getExpression().getLocation());
                te.setIsTypeError(false);
                dynamicError(te);
            } else {
                typeError(message, errorCode);
            }
        }
    }

    /**
     * Close the feed
     *
     * @throws XPathException if a dynamic error occurs
     */
    public void close() throws XPathException {
        if (!hasFailed()) {
            getResult().close();
        }
    }

    private void typeError(String message, String errorCode) throws XPathException {
        XPathException e = new XPathException(message, errorCode, getExpression().getLocation());
        e.setIsTypeError(true);
        dynamicError(e);
    }

    public SequenceReceiver getReceiver() {
        Receiver next = getResult().getReceiver();
        // Used only as the parent of elements checked below, so they have a containing document.
        final FleetingDocumentNode root = new FleetingDocumentNode(-1L);
        root.setConfiguration(config);
        return new ProxyReceiver(next) {

            // Nesting depth of the events passing through. Only a start at depth 0 begins a new
            // item that needs checking.
            int level = 0;

            @Override
            public void startDocument(int properties) throws XPathException {
                // Nested documents and elements are content of an item already checked, so they
                // are not checked again.
                if (level++ == 0) {
                    checkItemType(new FleetingDocumentNode(-1L));   // fake document node just to navigate the required type
                }
                super.startDocument(properties);
            }

            /**
             * Notify the start of an element
             *
             * @param elemName   the name of the element
             * @param typeCode   the type annotation of the element node
             * @param location   the location of the element
             * @param properties properties of the element node
             */
            @Override
            public void startElement(NodeName elemName,
                                     SchemaType typeCode,
                                     Location location,
                                     int properties) throws XPathException {
                if (level++ == 0) {
                    // The checked node carries only the name and type annotation, with no
                    // attributes or children.
                    FleetingElementNode node = new FleetingElementNode(elemName, typeCode);
                    node.setParent(root);       // give the node a containing document
                    checkItemType(node);
                }
                super.startElement(elemName, typeCode, location, properties);
            }

            @Override
            public void endElement() throws XPathException {
                // Every end event must decrement the depth, or the next top-level item would not
                // be checked.
                level--;
                super.endElement();
            }

            @Override
            public void endDocument() throws XPathException {
                level--;
                super.endDocument();
            }
        };

    }




}
