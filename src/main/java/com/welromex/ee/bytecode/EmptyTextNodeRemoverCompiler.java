/*
 * Wraps the base expression's iterator in an ItemMappingIterator, and the EmptyTextNodeRemover
 * expression itself, held in a static, is passed as the mapping function applied to each item.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.EmptyTextNodeRemover;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.SequenceIterator;

public class EmptyTextNodeRemoverCompiler extends ToIteratorCompiler {
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
	    Expression arg = ((EmptyTextNodeRemover)expression).getBaseExpression();
	    Generator ga = compiler.getCurrentGenerator();
	    visitAnnotation(compiler, "EmptyTextNodeRemoverCompiler-Itr");
	    // The stack is uninitialised iterator twice, then base iterator, then mapping function;
	    // the constructor uses the top three and leaves one initialised iterator.
	    ga.newInstance(ItemMappingIterator.class);
	    ga.dup();
	    compiler.compileToIterator(arg);
	    allocateStatic(compiler, expression);
	    ga.invokeConstructor(ItemMappingIterator.class,
                SequenceIterator.class,
                        ItemMappingFunction.class);
	}
}
