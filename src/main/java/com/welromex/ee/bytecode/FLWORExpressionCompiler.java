package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.Clause;
import net.sf.saxon.expr.flwor.FLWORExpression;
import net.sf.saxon.expr.flwor.ReturnClauseIterator;
import net.sf.saxon.expr.flwor.ReturnClausePush;
import net.sf.saxon.expr.flwor.SingularityPull;
import net.sf.saxon.expr.flwor.TuplePull;
import net.sf.saxon.expr.flwor.TuplePush;
import net.sf.saxon.expr.flwor.WindowClause;

/**
 * Compiler for a FLWOR expression.
 * <p/>
 * In pull mode, the generated code starts from a SingularityPull tuple stream and
 * chains the pull stream of each clause onto it in order; the result is wrapped in a
 * ReturnClauseIterator. If any clause after the first is a window clause, the
 * expression is instead evaluated in push mode into a SequenceOutputter, whose
 * contents are then returned as an iterator.
 * <p/>
 * In push mode, the generated code starts from a ReturnClausePush for the return
 * clause and chains the push stream of each clause onto it in reverse order; a single
 * empty tuple is then processed and the stream closed.
 */
public class FLWORExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        
        visitAnnotation(compiler, "FLWORExpressionCompiler-Iter");
        FLWORExpression flworExpr = (FLWORExpression)expression;
        List<Clause> clauses = flworExpr.getClauseList();

        // If none of the clauses after the first is a WINDOW clause, we can
        // generate the iterator chain:  singular -> clause -> clause -> ... return


        for (int i = 1; i < clauses.size(); i++) {
            if (clauses.get(i) instanceof WindowClause) {

                // WINDOW Logic will be implemented along a path using the push processing model.

                // Allocate a sequence outputter from the controller and set the host language
                // in its pipeline configuration. Then make it the current receiver.
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getController");
                ga.invokeInstanceMethod(Controller.class, "allocateSequenceOutputter");
                ga.dup();
                ga.invokeInstanceMethod(SequenceOutputter.class, "getPipelineConfiguration");
                ga.push(expression.getPackageData().getHostLanguage());
                ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", int.class);
                compiler.pushNewReceiverInfo(ga);

                // Compile the expression in push mode, writing to the sequence outputter

                compiler.compileToPush(expression);

                // Retrieve the current receiver, then close it and iterate over its contents

                compiler.generateGetReceiver();

                // The receiver info is popped after its value has been fetched onto the stack,
                // restoring the enclosing receiver for the code that follows.
                compiler.popReceiverInfo();

                // The outputter is duplicated because close() consumes one reference and iterate()
                // needs the other.
                ga.dup();
                ga.invokeInstanceMethod(SequenceOutputter.class, "close");
                ga.invokeInstanceMethod(SequenceOutputter.class, "iterate");
                return;
            
            }
        }

        ga.newInstance(ReturnClauseIterator.class);
        ga.dup();
        // The chain starts with the ReturnClauseIterator under construction and its duplicate,
        // with the SingularityPull on top as the base stream.
        ga.invokeDefaultConstructor(SingularityPull.class);

        for (Clause c : clauses) {
            ExpressionCompiler.allocateStatic(compiler, c);
            // swap puts the clause under the current stream so each clause wraps the stream built
            // so far, in clause order.
            ga.swap();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Clause.class, "getPullStream", TuplePull.class, XPathContext.class);
        }
        allocateStatic(compiler, flworExpr);
        compiler.generateGetContext();
        ga.invokeConstructor(ReturnClauseIterator.class, TuplePull.class, FLWORExpression.class, XPathContext.class);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        visitAnnotation(compiler, "FLWORExpressionCompiler-Push");

        FLWORExpression flworExpr = (FLWORExpression)expression;

        List<Clause> clauses = flworExpr.getClauseList();
        int nClause = clauses.size();

        ga.newInstance(ReturnClausePush.class);
        ga.dup();
        allocateStatic(compiler, flworExpr.getReturnClause());
        ga.invokeConstructor(ReturnClausePush.class, Expression.class);
        // Push streams are built from the return clause backwards, so that the first clause ends
        // up outermost and receives the initial tuple.
        for (int i = nClause - 1; i >= 0; i--) {
            ExpressionCompiler.allocateStatic(compiler, clauses.get(i));
            ga.swap();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Clause.class, "getPushStream", TuplePush.class, XPathContext.class);
        }
        // The outermost stream is duplicated so that it can both process a single empty tuple and
        // then be closed.
        ga.dup();
        compiler.generateGetContext();
        ga.invokeInstanceMethod(TuplePush.class, "processTuple", XPathContext.class);
        ga.invokeInstanceMethod(TuplePush.class, "close");
    }
}
