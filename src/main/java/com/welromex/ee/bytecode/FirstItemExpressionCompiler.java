/*
 * Gets the first item of the base expression by compiling it to an iterator, calling next() once
 * and then closing the iterator.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.om.SequenceIterator;

public class FirstItemExpressionCompiler extends ToItemCompiler  {

    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "FirstItemExpression");
        Expression expr = ((FirstItemExpression)expression).getBaseExpression();

        compiler.compileToIterator(expr);
        visitLineNumber(compiler, ga, expression);
        // The stack goes from iterator to iterator and item, and after the swap and close only the
        // item is left. The item is null when the sequence is empty, as compileToItem expects.
        ga.dup();
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.swap();
        ga.invokeInstanceMethod(SequenceIterator.class, "close");
    }
}
