package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.Cardinality;

/**
 * A compiler for simple path expressions, that is, expressions of the form E1/E2, where E2
 * is an axis step, and E1 is an expression returning at most one node
 */
public class SimpleStepExpressionCompiler extends ToIteratorCompiler {

    /**
     * Compile a simple SlashExpression (one where the rhs is a simple axis expression) into an iterator
     *
     * @param compiler the compilation service
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        final Expression start = ((SlashExpression)expression).getSelectExpression();
        final Expression step = ((SlashExpression)expression).getActionExpression();
        int axis = ((AxisExpression)step).getAxis();
        NodeTest test = ((AxisExpression)step).getNodeTest();

        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SimpleStepExpression-Itr");
        visitLineNumber(compiler, generator, expression);

        compiler.compileToItem(start);

        // A null check is emitted only when the start expression may be empty; otherwise the item
        // is cast straight away.
        if (Cardinality.allowsZero(start.getCardinality())) {
            LabelInfo end = methodInfo.newLabel("endStep");
            LabelInfo notNull = methodInfo.newLabel("notnull");

            generator.dup();
            generator.ifNonNull(notNull.label());
            generator.pop();
            // An empty start yields an empty iterator, so both branches leave a SequenceIterator
            // on the stack.
            generator.invokeStaticMethod(EmptyIterator.class, "getInstance");
            generator.goTo(end);

            methodInfo.placeLabel(notNull);
            // The start is assumed to be one node; only the cast enforces this at run time.
            generator.checkClass(NodeInfo.class);
            AxisExpressionCompiler.iterate(compiler, axis, test);
            methodInfo.placeLabel(end);
        } else {
            generator.checkClass(NodeInfo.class);
            AxisExpressionCompiler.iterate(compiler, axis, test);
        }
    }

}
