/*
 * Generates JVM bytecode for the XPath node comparisons is, << and >>, in two forms: one leaves a
 * BooleanValue or null on the stack, the other leaves a primitive boolean. Both methods take the
 * same path. Each operand is compiled to a single item, cast to NodeInfo and kept in a local. An
 * operand that may be empty short-circuits to the empty result, unless id emulation is set, in
 * which case empty operands are compared against each other instead. The operator then selects
 * either isSameNodeInfo or a sign test on GlobalOrderComparer. Every branch jumps to, or falls
 * into, a shared end label with one value on the stack, after which both locals are released.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * Both entry points cast the given expression to IdentityComparison without a check, so any other
 * expression type fails at compile time with a ClassCastException.
 */
public class IdentityComparisonCompiler extends ToItemCompiler {
    /**
     * Leaves a BooleanValue on the operand stack, or null when an operand turns out to be empty
     * outside emulation mode, so the caller sees an empty result.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression lhs = ((IdentityComparison) expression).getLhsExpression();
        Expression rhs = ((IdentityComparison) expression).getRhsExpression();
        boolean generateIdEmulation = ((IdentityComparison) expression).isGenerateIdEmulation();
        int operator = ((IdentityComparison) expression).getOperator();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "IdentityComparison");
        // The lhs is evaluated and stored before the rhs is compiled, so operands run left to
        // right, and the lhs null test can skip evaluating the rhs entirely.
        compiler.compileToItem(lhs);
        generator.checkClass(NodeInfo.class);
        int lhsVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(lhsVar);
        LabelInfo notNull0 = methodInfo.newLabel("notNull0");
        LabelInfo notNull1 = methodInfo.newLabel("notNull1");
        LabelInfo end = methodInfo.newLabel("endIdCmp");
        LabelInfo trueLab = methodInfo.newLabel("trueLab");

        // This test is only emitted when the static cardinality admits an empty lhs; an
        // exactly-one operand gets no null test. The jump to end carries the pushed null, matching
        // the single value every other path leaves there.
        if (Cardinality.allowsZero(lhs.getCardinality()) && !generateIdEmulation) {
            generator.loadLocal(lhsVar);
            generator.ifNonNull(notNull0.label());
            generator.pushNull();
            generator.goTo(end);
            methodInfo.placeLabel(notNull0);
        }

        compiler.compileToItem(rhs);
        generator.checkClass(NodeInfo.class);
        int rhsVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(rhsVar);
        visitLineNumber(compiler, generator, expression);

        // Same test for the rhs, reached only when the lhs was non-empty.
        if (Cardinality.allowsZero(rhs.getCardinality()) && !generateIdEmulation) {
            generator.loadLocal(rhsVar);
            generator.ifNonNull(notNull1.label());
            generator.pushNull();
            generator.goTo(end);
            methodInfo.placeLabel(notNull1);
        }

        // compare seq1 is null ? (v2 is null ? TRUE : FALSE) : ...
        if (generateIdEmulation) {
            // With id emulation, empty operands are not turned into a null result. Two empty
            // operands jump to trueLab and give TRUE, exactly one empty operand gives FALSE, and
            // only two nodes reach the operator switch at continueLab.
            LabelInfo firstIsNull = methodInfo.newLabel("firstIsNull");
            LabelInfo continueLab = methodInfo.newLabel("continueLab");
            generator.loadLocal(lhsVar);
            generator.ifNull(firstIsNull.label());
            generator.loadLocal(rhsVar);
            generator.ifNonNull(continueLab.label());
            generator.getStaticField(BooleanValue.class, "FALSE", BooleanValue.class);
            generator.goTo(end);
            methodInfo.placeLabel(firstIsNull);
            generator.loadLocal(rhsVar);
            generator.ifNull(trueLab.label());
            generator.getStaticField(BooleanValue.class, "FALSE", BooleanValue.class);
            generator.goTo(end);
            methodInfo.placeLabel(continueLab);
        }

        // The operator is fixed at compile time, so only one comparison sequence is emitted.
        switch (operator) {
            case Token.IS:
                generator.loadLocal(lhsVar);
                generator.loadLocal(rhsVar);
                generator.invokeInstanceMethod(NodeInfo.class, "isSameNodeInfo", NodeInfo.class);
                generator.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
                generator.goTo(end);
                break;

            case Token.PRECEDES:
                // The comparer instance is pushed before the operands because compare is an
                // instance call, and its receiver must lie beneath the arguments on the stack.
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.loadLocal(lhsVar);
                generator.loadLocal(rhsVar);
                generator.invokeInstanceMethod(GlobalOrderComparer.class, "compare", Item.class, Item.class);
                // compare returns a sign, and a negative value means the lhs comes first in
                // document order. For example, -1 jumps to trueLab, while 0 or 1 falls through to
                // FALSE.
                generator.ifZCmp(Opcodes.IFLT, trueLab.label());
                generator.getStaticField(BooleanValue.class, "FALSE", BooleanValue.class);
                generator.goTo(end);
                break;

            case Token.FOLLOWS:
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.loadLocal(lhsVar);
                generator.loadLocal(rhsVar);
                generator.invokeInstanceMethod(GlobalOrderComparer.class, "compare", Item.class, Item.class);
                // Mirror of PRECEDES: only a positive result, meaning the lhs comes after the rhs,
                // yields TRUE.
                generator.ifZCmp(Opcodes.IFGT, trueLab.label());
                generator.getStaticField(BooleanValue.class, "FALSE", BooleanValue.class);
                generator.goTo(end);
                break;

            default:
                throw new UnsupportedOperationException("Unknown node identity test");
        }
        // Reached only by jumps, either from the order tests or from the both-empty emulation
        // case; the IS branch skips it by jumping straight to end.
        methodInfo.placeLabel(trueLab);
        generator.getStaticField(BooleanValue.class, "TRUE", BooleanValue.class);

        methodInfo.placeLabel(end);

        // The locals are released after the end label because every path through the generated
        // code uses them up to that point.
        methodInfo.releaseLocal(lhsVar);
        methodInfo.releaseLocal(rhsVar);
    }

    /**
     * Same control flow as compileToItem, but leaves a primitive boolean; an empty operand outside
     * emulation mode yields false rather than null.
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression lhs = ((IdentityComparison) expression).getLhsExpression();
        Expression rhs = ((IdentityComparison) expression).getRhsExpression();
        boolean generateIdEmulation = ((IdentityComparison) expression).isGenerateIdEmulation();
        int operator = ((IdentityComparison) expression).getOperator();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "IdentityComparison-Boolean");
        compiler.compileToItem(lhs);
        generator.checkClass(NodeInfo.class);
        int lhsVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(lhsVar);
        LabelInfo notNull0 = methodInfo.newLabel("notNull0");
        LabelInfo notNull1 = methodInfo.newLabel("notNull1");
        LabelInfo end = methodInfo.newLabel("endIdCmp");
        LabelInfo trueLab = methodInfo.newLabel("trueLab");

        if (Cardinality.allowsZero(lhs.getCardinality()) && !generateIdEmulation) {
            generator.loadLocal(lhsVar);
            generator.ifNonNull(notNull0.label());
            // false is pushed for an empty lhs, so an int is on the stack on every path into end.
            generator.push(false);
            generator.goTo(end);
            methodInfo.placeLabel(notNull0);
        }

        compiler.compileToItem(rhs);
        generator.checkClass(NodeInfo.class);
        int rhsVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(rhsVar);
        if (Cardinality.allowsZero(rhs.getCardinality()) && !generateIdEmulation) {
            generator.loadLocal(rhsVar);
            generator.ifNonNull(notNull1.label());
            generator.push(false);
            generator.goTo(end);
            methodInfo.placeLabel(notNull1);
        }

        // compare seq1 is null ? (v2 is null ? TRUE : FALSE) : ...
        if (generateIdEmulation) {
            LabelInfo firstIsNull = methodInfo.newLabel("firstIsNull");
            LabelInfo continueLab = methodInfo.newLabel("continueLab");
            generator.loadLocal(lhsVar);
            generator.ifNull(firstIsNull.label());
            generator.loadLocal(rhsVar);
            generator.ifNonNull(continueLab.label());
            generator.push(false);
            generator.goTo(end);
            methodInfo.placeLabel(firstIsNull);
            generator.loadLocal(rhsVar);
            generator.ifNull(trueLab.label());
            generator.push(false);
            generator.goTo(end);
            methodInfo.placeLabel(continueLab);
        }

        switch (operator) {
            case Token.IS:
                generator.loadLocal(lhsVar);
                generator.loadLocal(rhsVar);
                // isSameNodeInfo already returns a boolean, so unlike the item form no
                // BooleanValue.get wrapping is needed.
                generator.invokeInstanceMethod(NodeInfo.class, "isSameNodeInfo", NodeInfo.class);
                generator.goTo(end);
                break;

            case Token.PRECEDES:
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.loadLocal(lhsVar);
                generator.loadLocal(rhsVar);
                generator.invokeInstanceMethod(GlobalOrderComparer.class, "compare", Item.class, Item.class);
                generator.ifZCmp(Opcodes.IFLT, trueLab.label());
                generator.push(false);
                generator.goTo(end);
                break;

            case Token.FOLLOWS:
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.loadLocal(lhsVar);
                generator.loadLocal(rhsVar);
                generator.invokeInstanceMethod(GlobalOrderComparer.class, "compare", Item.class, Item.class);
                generator.ifZCmp(Opcodes.IFGT, trueLab.label());
                generator.push(false);
                generator.goTo(end);
                break;

            default:
                throw new UnsupportedOperationException("Unknown node identity test");
        }
        // Pushes true for the jumps from the order tests and from two empty operands in emulation
        // mode.
        methodInfo.placeLabel(trueLab);
        generator.push(true);

        methodInfo.placeLabel(end);

        methodInfo.releaseLocal(lhsVar);
        methodInfo.releaseLocal(rhsVar);
    }
}
