package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Compiled form of a method of mapping an item to an item, possibly absent.
 */

public abstract class CompiledItemMappingFunction implements ItemMappingFunction {
    /**
     * Per the class description, the result may be absent; the caller handles that case.
     */
    @Override
    public abstract Item mapItem(Item source) throws XPathException;
}
