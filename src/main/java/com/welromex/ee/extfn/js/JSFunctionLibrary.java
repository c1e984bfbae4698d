/*
 * Resolves calls to any function in the namespace tested by isAvailable, whatever its local name
 * or arity, by rewriting them into ixsl:call on ixsl:window with the local name as method name.
 * For example f(1, "x") in that namespace becomes ixsl:call(ixsl:window(), "f", [1, "x"]). No
 * function items are provided.
 */
package com.welromex.ee.extfn.js;

import com.welromex.functions.hof.FunctionItemLibrary;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public class JSFunctionLibrary implements FunctionItemLibrary {

    @Override
    public boolean isAvailable(SymbolicName.F functionName) {
        return "http://welromex.com/ns/globalJS".equals(functionName.getComponentName().getURI());
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons) {
        StructuredQName fName = functionName.getComponentName();
        if ("http://welromex.com/ns/globalJS".equals(fName.getURI())) {
            try {
                // The static arguments become members of a square array constructor, so each stays
                // a separate argument of the script method; if building either call raises an
                // XPathException its message goes into reasons and bind returns null.
                Expression windowCall = IXSLFunctionSet.getInstance().makeFunction("window", 0).makeFunctionCall();
                Expression callCall = IXSLFunctionSet.getInstance().makeFunction("call", 3)
                        .makeFunctionCall(windowCall,
                                          new StringLiteral(fName.getLocalPart()),
                                          new SquareArrayConstructor(Arrays.asList(staticArgs)));
                callCall.setRetainedStaticContext(env.makeRetainedStaticContext());
                return callCall;
            } catch (XPathException e) {
                reasons.add(e.getMessage());
                return null;
            }

        }
        return null;
    }

    @Override
    public FunctionLibrary copy() {
        // The library holds no state, so the same instance serves as its copy.
        return this;
    }

    @Override
    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext)
            throws XPathException {
        return null;
    }
}
