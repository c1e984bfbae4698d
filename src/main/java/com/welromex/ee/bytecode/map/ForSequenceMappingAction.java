package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Mapping an input sequence item by item to an output sequence, using a compiled mapping function
 */

public abstract class ForSequenceMappingAction implements MappingFunction {

    protected XPathContext context;
    /**
     * Starts at zero; this class never changes it, so any counting is left to the subclass.
     */
    protected int position = 0;

    /**
     * Must be set before map is called if the compiled mapping needs run-time context.
     */
    public void setContext(XPathContext context) {
        this.context = context;
    }

    /**
     * The mapping function itself, supplied in a subclass
     *
     * @param item    The item to be mapped.
     * @return an iterator over the sequence resulting from the mapping
     * @throws XPathException if the mapping fails
     */

    @Override
    public abstract SequenceIterator map(Item item) throws XPathException;

}
