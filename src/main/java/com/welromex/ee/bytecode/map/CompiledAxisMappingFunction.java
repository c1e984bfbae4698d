package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Compiled form of a function to map a node to a sequence of nodes.
 */

public abstract class CompiledAxisMappingFunction implements MappingFunction<NodeInfo, NodeInfo> {

    /**
     * Subclasses provide the compiled body of map().
     */
    public CompiledAxisMappingFunction() {
    }

    /**
     * Map one node to a sequence of nodes.
     *
     * @param item The node to be mapped.
     * @return an AxisIterator over the nodes resulting from the mapping.
     */

    @Override
    public abstract AxisIterator map(NodeInfo item) throws XPathException;
}
