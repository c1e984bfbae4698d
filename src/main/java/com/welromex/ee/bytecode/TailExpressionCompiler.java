/*
 * Generates bytecode that compiles the base expression to an iterator and wraps it with
 * TailIterator.make, passing the start position held by the TailExpression.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.om.SequenceIterator;

public class TailExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        TailExpression tail = (TailExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        compiler.compileToIterator(tail.getBaseExpression());
        // The line number is recorded after the base expression's code, so it marks the wrapping
        // call rather than the base evaluation.
        visitLineNumber(compiler, ga, expression);

        ga.push(tail.getStart());
        ga.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
    }

}
