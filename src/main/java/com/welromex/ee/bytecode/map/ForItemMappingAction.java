package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Mapping an input sequence item by item to an output sequence, using a compiled mapping function
 */

public abstract class ForItemMappingAction implements ItemMappingFunction {

    /**
     * Must be set before mapItem is called if the compiled mapping needs run-time context.
     */
    protected XPathContext context;

    public void setContext(XPathContext context) {
        this.context = context;
    }

    /**
     * The mapping function itself, supplied in a subclass
     * @param item    The item to be mapped.
     * @return the result of the mapping
     * @throws XPathException if the mapping fails
     */

    @Override
    public abstract Item mapItem(Item item) throws XPathException;

}
