package com.welromex.ee.stream;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * This class takes a sequence of output items, and passes to the underlying
 * SequenceWriter only those items that satisfy the filter expression.
 */

public class SequenceFilter extends SequenceWriter {

    private SequenceWriter writer;
    private XPathContext context;
    private Expression filter;

    public SequenceFilter(SequenceWriter out, XPathContext context, Expression filter) {
        // Shares the pipeline configuration of the wrapped writer.
        super(out.getPipelineConfiguration());
        this.writer = out;
        this.context = context;
        this.filter = filter;
    }

    /**
     * Write an item to the sequence
     *
     * @param item the item to be written
     * @throws XPathException if an error occurs
     */

    @Override
    public void write(Item item) throws XPathException {
        // Each item becomes the context item of a fresh context, so the filter sees it as its
        // focus. Items are written in arrival order, and those whose effective boolean value is
        // false are dropped.
        XPathContext newContext = context.newContext();
        ManualIterator iter = new ManualIterator(item);
        newContext.setCurrentIterator(iter);
        if (filter.effectiveBooleanValue(newContext)) {
            writer.write(item);
        }
    }

}
