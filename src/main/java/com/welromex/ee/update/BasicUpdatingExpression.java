package com.welromex.ee.update;

import com.welromex.ee.validate.SkipValidator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Untyped;

/**
 * Abstract superclass for all updating expressions, that is, an expression
 * that returns a pending update list containing update actions, as defined
 * in XQuery Update Facility.
 *
 * @see InsertExpression
 * @see ReplaceExpression
 * @see DeleteExpression
 */

public abstract class BasicUpdatingExpression extends Expression {

    /**
     * Test whether this is an updating expression (as defined in the XQuery update specification)
     *
     * @return true (this expression uses the pending update list)
     */
    @Override
    public final boolean isUpdatingExpression() {
        // Final, so no subclass can take part in ordinary evaluation; all of them produce only
        // pending updates.
        return true;
    }

    @Override
    public int computeCardinality() {
        // The cardinality is always the empty sequence, whatever the
        // operands are.
        return StaticProperty.EMPTY;
    }

    @Override
    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }


    /**
     * Return the preferred evaluation mode for this expression
     */
    @Override
    public int getImplementationMethod() {
        // Only UPDATE_METHOD is declared, so callers have to use evaluatePendingUpdates rather
        // than the three methods below, which all throw.
        return Expression.UPDATE_METHOD;
    }

    /**
     * Not supported: an updating expression cannot be evaluated directly
     */

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    /**
     * Not supported: an updating expression cannot be evaluated directly
     */

    @Override
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    @Override
    public void process(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    /**
     * Copy the content into a temporary document built with the receiving node's own builder, following
     * the rules of element content: atomic values become text, document nodes are replaced by their
     * children, adjacent text is merged. Content is not validated when the construction mode is strip or
     * the receiving node is untyped.
     *
     * @param content          the items of the content
     * @param receiving        the node whose builder makes the new nodes
     * @param context          the dynamic context
     * @param constructionMode the construction mode, {@link Validation#PRESERVE} or {@link Validation#STRIP}
     * @param copyOptions      the options for copying the nodes of the content
     * @return the new nodes
     * @throws XPathException if the content cannot be built
     */
    protected NodeInfo[] buildContent(List<Item> content, MutableNodeInfo receiving, XPathContext context,
                                      int constructionMode, int copyOptions) throws XPathException {
        Builder builder = receiving.newBuilder();
        builder.setLineNumbering(context.getConfiguration().isLineNumbering());
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setXPathContext(context);
        pipe.setHostLanguage(getPackageData().getHostLanguage());
        builder.setPipelineConfiguration(pipe);
        Receiver receiver = builder;
        if (constructionMode == Validation.STRIP || Untyped.getInstance().equals(receiving.getSchemaType())) {
            receiver = new SkipValidator(receiver);
        }
        TreeReceiver out = new TreeReceiver(receiver);
        out.setPipelineConfiguration(pipe);
        out.open();
        out.startDocument(0);
        for (Item item : content) {
            out.append(item, ExplicitLocation.UNKNOWN_LOCATION, copyOptions);
        }
        out.endDocument();
        out.close();
        List<NodeInfo> children = new ArrayList<NodeInfo>();
        AxisIterator kids = builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            children.add(child);
        }
        return children.toArray(new NodeInfo[0]);
    }
}
