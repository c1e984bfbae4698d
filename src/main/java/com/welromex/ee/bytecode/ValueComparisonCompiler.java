package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.commons.GeneratorAdapter;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * Generates code for a value comparison (eq, ne, lt, le, gt, ge). Both operands are evaluated as
 * items; if either is empty the result is the comparison's result-when-empty (the empty
 * sequence, or false as an effective boolean value, unless the optimizer has set it); otherwise
 * the two atomic values are compared with the comparison's AtomicComparer, as the interpreter
 * compares them.
 */
public class ValueComparisonCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        ValueComparison vc = (ValueComparison) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ValueComparison-Boolean");
        LabelInfo empty = methodInfo.newLabel("valueComparisonEmpty");
        LabelInfo end = methodInfo.newLabel("endValueComparison");
        compileComparison(compiler, vc, empty);
        ga.goTo(end);
        if (empty.isUsed()) {
            methodInfo.placeLabel(empty);
            BooleanValue whenEmpty = vc.getResultWhenEmpty();
            ga.push(whenEmpty != null && whenEmpty.getBooleanValue());
        }
        methodInfo.placeLabel(end);
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        ValueComparison vc = (ValueComparison) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ValueComparison-Item");
        LabelInfo empty = methodInfo.newLabel("valueComparisonEmpty");
        LabelInfo end = methodInfo.newLabel("endValueComparison");
        compileComparison(compiler, vc, empty);
        ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
        ga.goTo(end);
        if (empty.isUsed()) {
            methodInfo.placeLabel(empty);
            allocateStatic(compiler, vc.getResultWhenEmpty());
        }
        methodInfo.placeLabel(end);
    }

    /**
     * Generate code that leaves the result of the comparison on the stack as a boolean, or jumps
     * to the empty label, with nothing on the stack, if an operand is empty.
     */
    private void compileComparison(CompilerService compiler, ValueComparison vc, LabelInfo empty)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        compileOperand(compiler, vc.getLhsExpression(), empty, "lhs");
        compileOperand(compiler, vc.getRhsExpression(), empty, "rhs");
        visitLineNumber(compiler, ga, vc);
        // stack: v0, v1 -> v0, operator, v1, comparer, checkTypes
        ga.push(vc.getOperator());
        ga.swap();
        allocateStatic(compiler, vc.getAtomicComparer());
        compiler.generateGetContext();
        ga.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
        ga.push(vc.needsRuntimeComparabilityCheck());
        ga.invokeStaticMethod(ValueComparison.class, "compare",
                              AtomicValue.class, int.class, AtomicValue.class, AtomicComparer.class, boolean.class);
    }

    /**
     * Generate code that leaves the value of an operand on the stack as an AtomicValue, or, if
     * it is empty, clears the stack of the operand values pushed so far and jumps to the empty
     * label.
     *
     * @param side "lhs" for the first operand, whose value is pushed first; "rhs" for the second
     */
    private static void compileOperand(CompilerService compiler, Expression operand, LabelInfo empty, String side)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compiler.compileToItem(operand);
        if (Cardinality.allowsZero(operand.getCardinality())) {
            LabelInfo notEmpty = methodInfo.newLabel(side + "NotEmpty");
            ga.dup();
            ga.ifNonNull(notEmpty.label());
            if (side.equals("lhs")) {
                ga.pop();
            } else {
                ga.pop2();
            }
            ga.goTo(empty);
            methodInfo.placeLabel(notEmpty);
        }
        ga.checkClass(AtomicValue.class);
    }

    /**
     * Get the conditional jump that tests the result of a comparison (negative, zero or
     * positive, as from compareTo) against zero for a comparison operator.
     *
     * @param operator the operator: a value comparison token (Token.FEQ ...) or a general
     *                 comparison token (Token.EQUALS ...)
     * @return the mode for {@link GeneratorAdapter#ifZCmp}, one of GeneratorAdapter.EQ, NE, LT,
     * LE, GT, GE
     */
    public static int translateOperator(int operator) {
        switch (operator) {
            case Token.FEQ:
            case Token.EQUALS:
                return GeneratorAdapter.EQ;
            case Token.FNE:
            case Token.NE:
                return GeneratorAdapter.NE;
            case Token.FLT:
            case Token.LT:
                return GeneratorAdapter.LT;
            case Token.FLE:
            case Token.LE:
                return GeneratorAdapter.LE;
            case Token.FGT:
            case Token.GT:
                return GeneratorAdapter.GT;
            case Token.FGE:
            case Token.GE:
                return GeneratorAdapter.GE;
            default:
                throw new IllegalArgumentException("Not a comparison operator: " + operator);
        }
    }
}
