package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SimpleNodeConstructor;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Orphan;

/**
 * A Feed for a simple node constructor: it accumulates the string values of the items it
 * receives, and when closed constructs the node from the accumulated content.
 */
public class SimpleNodeConstructorFeed extends ItemFeed {

    /**
     * Collects the string values of all items received; it is replaced after each node is built.
     */
    private FastStringBuffer buffer = new FastStringBuffer(100);
    private boolean disableOutputEscaping;

    public SimpleNodeConstructorFeed(Expression expr, Feed result, XPathContext context) {
        super(expr, result, context);
        // Only xsl:value-of carries the disable-output-escaping flag; other constructors never set
        // it.
        disableOutputEscaping = (expr instanceof ValueOf && ((ValueOf) expr).isDisableOutputEscaping());
    }

    /**
     * open: delegate to the superclass
     *
     * @param watchManager the Terminator object to which error conditions are to be reported
     */

    @Override
    public void open(Terminator watchManager) throws XPathException {
        super.open(watchManager);
    }


    /**
     * Append the string value of the supplied item to the content of the node being constructed
     */
    @Override
    public void processItem(Item<?> item) throws XPathException {
        // Once the feed has failed, further input is ignored instead of being buffered.
        if (!hasFailed()) {
            // String values are concatenated with no separator: for example, items "a" and "b"
            // give "ab".
            buffer.append(item.getStringValueCS());
        }
    }

    /**
     * close: the content is now complete, so we can actually construct the node.
     * We use an Orphan node, which is passed on to the result feed.
     */

    @Override
    public void close() throws XPathException {
        if (!hasFailed()) {
            SimpleNodeConstructor constructor = (SimpleNodeConstructor) getExpression();
            NodeName nameCode;
            try {
                // A failure to evaluate the name is reported through dynamicError, and no node is
                // produced or passed on.
                nameCode = constructor.evaluateNodeName(getContext());
            } catch (XPathException e) {
                dynamicError(e);
                return;
            }
            Orphan node = new Orphan(getContext().getConfiguration());
            // The node kind comes from the constructor's primitive item type, such as element or
            // attribute.
            node.setNodeKind((short) constructor.getItemType().getPrimitiveType());
            node.setNodeName(nameCode);
            node.setStringValue(buffer);
            if (disableOutputEscaping) {
                node.setDisableOutputEscaping(true);
            }
            // A new buffer is created rather than clearing the old one, because the orphan node
            // holds the old buffer as its string value.
            buffer = new FastStringBuffer(100);
            getResult().processItem(node);
            // The superclass close runs only after the node has been delivered, so the result
            // receives it before its own close.
            super.close();
        }
    }
}
