package com.welromex.functions.registry;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.Put;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * The function library of an updating query: the XPath 3.1 functions together with the one that
 * XQuery Update 1.0 adds, fn:put($node, $uri), which adds a put action to the pending update list.
 */
public class XQUpdate10FunctionSet extends BuiltInFunctionSet {

    private static final XQUpdate10FunctionSet THE_INSTANCE = new XQUpdate10FunctionSet();

    /**
     * Get the singleton instance
     *
     * @return the XQuery Update function library
     */
    public static XQUpdate10FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private XQUpdate10FunctionSet() {
        importFunctionSet(XPath31HOFunctionSet.getInstance());
        register("put", 2, Put.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO, XQUPDATE, 0)
                .arg(0, AnyNodeTest.getInstance(), ONE, null)
                .arg(1, BuiltInAtomicType.STRING, OPT, null);
    }
}
