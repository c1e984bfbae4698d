package com.welromex.functions.registry;

import net.sf.saxon.functions.registry.XSLT30FunctionSet;

/**
 * The function library of XSLT 3.0 with the higher-order functions of XPath 3.0 and 3.1 added
 * (see {@link XPath30HOFunctionSet}).
 */
public class XSLT30HOFunctionSet extends XPath30HOFunctionSet {

    private static final XSLT30HOFunctionSet THE_INSTANCE = new XSLT30HOFunctionSet();

    /**
     * Get the singleton instance
     *
     * @return the XSLT 3.0 function library with higher-order functions
     */
    public static XSLT30HOFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private XSLT30HOFunctionSet() {
        super(XSLT30FunctionSet.getInstance(), true);
    }
}
