package com.welromex.functions.hof;

import java.util.ArrayList;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

/**
 * A function library that can supply its functions directly as function items, as well as
 * binding static calls to them. The host's {@link FunctionLibrary} has no such method: libraries
 * of this project that hold ready-made function items implement this interface, and named function
 * references (<code>f#n</code>), <code>function-lookup</code> and
 * {@link net.sf.saxon.Configuration#getSystemFunction} look them up through
 * {@link #getFunctionItem(FunctionLibrary, SymbolicName.F, StaticContext)}.
 */
public interface FunctionItemLibrary extends FunctionLibrary {

    /**
     * Get a function item for a function in this library
     *
     * @param functionName the name and arity of the function
     * @param staticContext the static context of the reference
     * @return the function item, or null if this library holds no such function
     * @throws XPathException if the function exists but no function item can be made for it
     */
    Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException;

    /**
     * Get a function item for a function in any function library, including a
     * {@link net.sf.saxon.functions.FunctionLibraryList}: libraries of this kind are asked directly,
     * others bind a call whose arguments are the parameters of a new function.
     *
     * @param library the function library to search
     * @param functionName the name and arity of the function
     * @param staticContext the static context used for binding and type checking
     * @return the function item, or null if the library holds no such function (or if the function
     * depends on a focus, which a function item made without a dynamic context cannot capture)
     * @throws XPathException if the function exists but the function item cannot be built
     */
    static Function getFunctionItem(FunctionLibrary library, SymbolicName.F functionName, StaticContext staticContext)
            throws XPathException {
        Expression ref = FunctionLiteral.makeFunctionReference(library, functionName, staticContext, new ArrayList<>());
        if (ref == null) {
            return null;
        }
        ref = ref.typeCheck(ExpressionVisitor.make(staticContext), ContextItemStaticInfo.ABSENT);
        return ref instanceof FunctionLiteral ? ((FunctionLiteral) ref).getValue() : null;
    }
}
