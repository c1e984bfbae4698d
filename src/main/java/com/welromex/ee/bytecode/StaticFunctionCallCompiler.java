/*
 * Generates bytecode that calls a statically bound function and leaves an iterator over its
 * result. The operand expressions, in order, are compiled into a Sequence[] held in a local
 * variable, after which the function constant, the dynamic context and that array are pushed for
 * Function.call.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;

/**
 * Bytecode generator for a static function call,
 * to be evaluated to achieve an iterator over the result.
 */
public class StaticFunctionCallCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        StaticFunctionCall call = (StaticFunctionCall) expression;
        Function function = call.getTargetFunction();
        // Children are collected in the order operands() yields them, which becomes the argument
        // order in the array.
        List<Expression> subExpressions = new ArrayList<>(5);
        for (Operand o : expression.operands()) {
            subExpressions.add(o.getChildExpression());
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();


        visitAnnotation(compiler, "StaticFunctionCallCompiler");

        visitLineNumber(compiler, ga, expression);


        int arrVar = CallableExpressionCompiler.buildArgumentArray(compiler, ga, methodInfo, subExpressions);

        allocateStatic(compiler, function);
        compiler.generateGetContext();
        ga.loadLocal(arrVar);
        ga.invokeInstanceMethod(Function.class, "call",
                XPathContext.class, Sequence[].class);
        // call returns a Sequence; iterate converts it into the SequenceIterator this compiler
        // must leave on the stack.
        ga.invokeInstanceMethod(Sequence.class, "iterate");
        visitAnnotation(compiler, "StaticFunctionCallCompiler-Done");

    }

}
