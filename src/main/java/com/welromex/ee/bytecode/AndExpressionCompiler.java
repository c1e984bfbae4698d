package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.AndExpression;
import net.sf.saxon.expr.Expression;

/**
 * Compiler from an AndExpression into bytecode.
 */
public class AndExpressionCompiler extends ToBooleanCompiler {

    /**
     * Compile the expression.
     * Stack on exit is the boolean result of evaluating the expression.
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression
    ) throws CannotCompileException {

        // Short-circuit: the right operand is evaluated only when the left one is true, as XPath
        // "and" allows.
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression operand1 = ((AndExpression) expression).getLhsExpression();

        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "AndExpression-Boolean");

        //  Evaluate first operand
        compiler.compileToBoolean(operand1);

        //Labels to be placed
        LabelInfo op1Lab = methodInfo.newLabel("op1Lab");
        LabelInfo end = methodInfo.newLabel("endAnd");

        // branch on the value of the first operand
        ga.ifTrue(op1Lab);
        // With the left operand false, false is pushed as the result and control jumps past the
        // right operand.
        ga.push(false);         //If the first operand is false
        ga.goTo(end);           //skip evaluating operand2
        methodInfo.placeLabel(op1Lab);

        //Second operand
        Expression operand2 = ((AndExpression) expression).getRhsExpression();

        compiler.compileToBoolean(operand2);
        // Both paths reach end with exactly one boolean on the stack.
        methodInfo.placeLabel(end);
    }

}
