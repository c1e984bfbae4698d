package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Compiled form of a function to map the current context to a sequence.
 */

public abstract class CompiledContextMappingFunction implements ContextMappingFunction {
    /**
     * The item to map is taken from the focus of the supplied context, not passed as an argument.
     */
    @Override
    public abstract SequenceIterator map(XPathContext context) throws XPathException;
}
