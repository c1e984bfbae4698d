package com.welromex.expr;

import java.util.Iterator;

import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.trans.XPathException;

/**
 * A library module compiled on its own (<code>compileLibrary</code>), kept by the static query
 * context under its module namespace, and linked into each query that imports that namespace:
 * the functions and global variables that it declares in its namespace become available in the
 * importing query.
 */
public class QueryLibraryImpl extends QueryLibrary {

    /**
     * Create a library module
     *
     * @param sqc the static query context used to compile it
     * @throws XPathException if the module cannot be created
     */
    public QueryLibraryImpl(StaticQueryContext sqc) throws XPathException {
        super(sqc);
    }

    /**
     * Link this library into a module that imports it
     *
     * @param importer the importing module
     * @throws XPathException if a function or variable clashes with one already declared there
     */
    @Override
    public void link(QueryModule importer) throws XPathException {
        String namespace = getModuleNamespace();
        XQueryFunctionLibrary target = importer.getGlobalFunctionLibrary();
        for (Iterator<XQueryFunction> it = getGlobalFunctionLibrary().getFunctionDefinitions(); it.hasNext(); ) {
            XQueryFunction fn = it.next();
            if (namespace.equals(fn.getFunctionName().getURI())
                    && target.getDeclaration(fn.getFunctionName(), fn.getNumberOfArguments()) == null) {
                target.declareFunction(fn);
            }
        }
        for (GlobalVariable var : getGlobalVariables()) {
            if (namespace.equals(var.getVariableQName().getURI())) {
                importer.declareVariable(var);
            }
        }
    }
}
