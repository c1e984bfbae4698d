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

public class EmptyCompiler extends ToBooleanCompiler {


    public EmptyCompiler() {
    }

    /**
     * Determine whether the expression is an empty sequence or not. If the argument allows many items,
     * this uses an iterator to get the first value, and returns true if this value is null. Otherwise
     * the argument is evaluated directly as a single item.
     */

    public void compileToBoolean(final CompilerService compiler, final Expression expression) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        Expression arg = fnc.getArg(0);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "EmptyCompiler");
        LabelInfo returnTrue = methodInfo.newLabel("returnTrueEmpty");
        LabelInfo end = methodInfo.newLabel("endEmpty");
        // When many items are possible only the first is fetched; the iterator is duplicated
        // beforehand so it can be closed after the boolean result is pushed.
        if (Cardinality.allowsMany(arg.getCardinality())) {
            compiler.compileToIterator(arg);
            ga.dup();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.ifNull(returnTrue.label());
            ga.push(false);
            ga.goTo(end);
            methodInfo.placeLabel(returnTrue);
            ga.push(true);
            methodInfo.placeLabel(end);
            // Swap brings the iterator above the boolean, so close consumes it and leaves only the
            // result.
            ga.swap();
            ga.invokeInstanceMethod(SequenceIterator.class, "close");
        } else {
            // For at most one item, a null item means the sequence is empty.
            compiler.compileToItem(arg);
            ga.ifNull(returnTrue.label());
            ga.push(false);
            ga.goTo(end);
            methodInfo.placeLabel(returnTrue);
            ga.push(true);
            methodInfo.placeLabel(end);
        }
    }

}
