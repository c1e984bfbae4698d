package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.extfn.js.IXSLFunctionSet;
import com.welromex.ee.extfn.js.JSFunctionLibrary;

import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.style.StylesheetPackage;

/**
 * A stylesheet package compiled under the enterprise configuration. When the package is compiled
 * for a JavaScript target, the interactive-XSLT functions ({@code ixsl:*}) and the functions of
 * the global JavaScript namespace are added to its function library.
 */

public class StylesheetPackageEE extends StylesheetPackage {

    /**
     * Create an empty package
     *
     * @param config the configuration
     */

    public StylesheetPackageEE(EnterpriseConfiguration config) {
        super(config);
    }

    /**
     * Add the function libraries of interactive XSLT: the {@code ixsl:} functions, and the
     * binding of calls in the global JavaScript namespace to {@code ixsl:call()}
     *
     * @param list the function library list of the package
     */

    @Override
    protected void addIxslFunctionLibrary(FunctionLibraryList list) {
        list.addFunctionLibrary(IXSLFunctionSet.getInstance());
        list.addFunctionLibrary(new JSFunctionLibrary());
    }
}
