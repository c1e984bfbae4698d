package com.welromex.functions.registry;

import net.sf.saxon.functions.registry.UseWhen30FunctionSet;

/**
 * The function library of use-when (static expressions of XSLT 3.0) with the higher-order functions of XPath 3.0 and 3.1 added
 * (see {@link XPath30HOFunctionSet}).
 */
public class UseWhen30HOFunctionSet extends XPath30HOFunctionSet {

    private static final UseWhen30HOFunctionSet THE_INSTANCE = new UseWhen30HOFunctionSet();

    /**
     * Get the singleton instance
     *
     * @return the use-when (static expressions of XSLT 3.0) function library with higher-order functions
     */
    public static UseWhen30HOFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private UseWhen30HOFunctionSet() {
        super(UseWhen30FunctionSet.getInstance(), true);
    }
}
