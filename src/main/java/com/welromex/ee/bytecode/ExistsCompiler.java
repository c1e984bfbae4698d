/*
 * Compiles an exists() call into code that leaves a boolean primitive saying whether its argument
 * has at least one item. Both paths share the returnFalse and end labels, so each path places
 * those labels exactly once.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;

public class ExistsCompiler extends ToBooleanCompiler {

    public void compileToBoolean(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        Expression arg = fnc.getArg(0);

        visitAnnotation(compiler, "ExistsCompiler");
        visitLineNumber(compiler, ga, expression);

        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("endExists");

        // A possibly multi-item argument is tested by pulling one item. The iterator is duplicated
        // so a copy is still on the stack after next() returns. A non-null item closes that copy
        // and pushes true. A null item jumps to returnFalse, where the copy is popped before false
        // is pushed, so both paths leave only the boolean.
        if (Cardinality.allowsMany(arg.getCardinality())) {
            compiler.compileToIterator(arg);
            ga.dup();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.ifNull(returnFalse.label());
        // true;  close iterator
            ga.invokeInstanceMethod(SequenceIterator.class, "close");
            ga.push(true);
            ga.goTo(end);

        // false; pop the iterator left on the stack
            methodInfo.placeLabel(returnFalse);
            ga.pop();
            ga.push(false);

        // Completion
            methodInfo.placeLabel(end);
        } else {
            // compileToItem leaves null for an empty sequence, and ifNull consumes that item. For
            // example, an empty argument pushes false, and a single node pushes true.
            compiler.compileToItem(arg);
            ga.ifNull(returnFalse.label());
            ga.push(true);
            ga.goTo(end);
            methodInfo.placeLabel(returnFalse);
            ga.push(false);
            methodInfo.placeLabel(end);
        }


    }
}
