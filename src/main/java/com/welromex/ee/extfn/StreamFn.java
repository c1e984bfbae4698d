/*
 * Turns saxon:stream() into a streamed evaluation of its argument while the stylesheet or query is
 * compiled, so no call survives to run time. A call expression built by makeFunctionCall switches
 * the expression visitor into streaming mode before doing the normal optimization.
 * makeOptimizedFunctionCall then asks the configuration's optimizer to rewrite the argument,
 * unwraps any nested saxon:stream() it gets back, and either falls back to the plain argument or
 * raises a static error if streaming is impossible. call() only ever throws.
 */
package com.welromex.ee.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * Extension function saxon:stream(): its argument is optimized for streamed evaluation.
 * The function can only be handled at compile time, never called dynamically.
 */
public class StreamFn extends SystemFunction {


    @Override
    public Expression makeFunctionCall(Expression... arguments) {
        return new SystemFunctionCall(this, arguments) {
            @Override
            public Expression optimize(ExpressionVisitor visitor,
                                       ContextItemStaticInfo contextInfo) throws XPathException {
                // The flag is set on the shared visitor and not reset here, so it stays on for the
                // rest of the optimization that runs through this visitor.
                visitor.setOptimizeForStreaming(true);
                return super.optimize(visitor, contextInfo);
            }
        };

    }

    @Override
    public Expression makeOptimizedFunctionCall(
            ExpressionVisitor visitor, ContextItemStaticInfo contextInfo,
            Expression... arguments) throws XPathException {
        Optimizer opt = visitor.getConfiguration().obtainOptimizer();
        Expression result = opt.optimizeSaxonStreamFunction(visitor, contextInfo, arguments[0]);
        // A null result is treated as "cannot be streamed"; STREAMING_FALLBACK decides between
        // quietly evaluating the argument unstreamed and failing the compilation.
        if (result == null) {
            if (visitor.getConfiguration().getBooleanProperty(Feature.STREAMING_FALLBACK)) {
                return arguments[0];
            } else {
                throw new XPathException("The argument to saxon:stream() has the wrong form for streaming to be possible", "XTSE3430");
            }
        } else if (result.isCallOn(StreamFn.class)) {
            // The optimizer returned a saxon:stream() call: use its argument directly
            return ((SystemFunctionCall)result).getArg(0);
        } else {
            return result;
        }
    }

    @Override
    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Reaching run time means the call was never replaced during optimization.
        throw new XPathException("The function saxon:stream() cannot be called dynamically");
    }
}
