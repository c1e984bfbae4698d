/*
 * Generates bytecode for the sum function by handing Sum.total an iterator over the first
 * argument, the dynamic context and the call's location. A null result is treated as empty input.
 * It is replaced by the second argument when one is given, and by Int64Value.ZERO otherwise.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.Sum;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Int64Value;

public class SumCompiler extends ToItemCompiler {
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Sum sum = (Sum) fnc.getTargetFunction();
        Expression operand0 = fnc.getArg(0);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo end = methodInfo.newLabel("endSum");
        compiler.compileToIterator(operand0); // stack: iter
        compiler.generateGetContext(); // stack: iter, context
        allocateStatic(compiler, fnc.getLocation()); // stack: iter, context, location
        // Cast so the value loaded from the static matches the Location parameter of total.
        ga.checkClass(Location.class);
        ga.invokeStaticMethod(Sum.class, "total", SequenceIterator.class, XPathContext.class, Location.class); // Item
        ga.dup(); // Item, Item
        // A non-null total skips the fallback. The second argument is compiled only on this empty
        // branch, so it is evaluated only when total yields null.
        ga.ifNonNull(end.label()); // Item
        ga.pop(); // (empty)
        if(sum.getArity() == 2) { // empty input: use the supplied zero value
            compiler.compileToItem(fnc.getArg(1));
        } else {
            ga.getStaticField(Int64Value.class, "ZERO", Int64Value.class);
        }
        methodInfo.placeLabel(end);
    }
}
