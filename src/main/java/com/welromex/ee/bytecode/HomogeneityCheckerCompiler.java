/*
 * Compiles a homogeneity check by wrapping the base expression's iterator in a
 * HomogeneityCheckerIterator, which checks for mixed node and atomic content as items are read.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.HomogeneityChecker;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.HomogeneityCheckerIterator;

/**
* Compiler for homogeneity expressions, which check whether the result of e1/e2
 * contains a mixture of nodes and atomic items.
 */


public class HomogeneityCheckerCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(
            CompilerService compiler,
            Expression expression
            ) throws CannotCompileException {

        Expression base = ((HomogeneityChecker) expression).getBaseExpression();

        Generator ga = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "HomogeneityCheckerCompiler-itr");

            // Stack: new iterator, then its duplicate. The constructor consumes the duplicate
            // together with the base iterator and location, leaving the initialised iterator as
            // the result.
            ga.newInstance(HomogeneityCheckerIterator.class);
            ga.dup();

            compiler.compileToIterator(base);
            // The location is stored as a static so that the runtime iterator can report where in
            // the source an error arose.
            allocateStatic(compiler, base.getLocation());
            ga.invokeConstructor(HomogeneityCheckerIterator.class,
                                       SequenceIterator.class, Location.class);
    }
}
