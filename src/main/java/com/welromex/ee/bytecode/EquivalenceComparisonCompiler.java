package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.EquivalenceComparison;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiles an equivalence comparison to a boolean: two empty operands are equal, exactly one empty
 * operand gives false, and incomparable types give false rather than an error.
 */
public class EquivalenceComparisonCompiler extends ToBooleanCompiler {

    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        EquivalenceComparison test = (EquivalenceComparison)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "EquivalenceComparisonCompiler");
        visitLineNumber(compiler, ga, expression);

        LabelInfo done = methodInfo.newLabel("EqCdone");
        LabelInfo returnFalse = methodInfo.newLabel("EqFalse");
        LabelInfo returnTrue = methodInfo.newLabel("EqTrue");

        // Allocate locals for the two atomic values
        int op0Var = methodInfo.allocateLocal(AtomicValue.class);
        // Both operands are held in locals because each is loaded more than once below; they are
        // released at the end.
        int op1Var = methodInfo.allocateLocal(AtomicValue.class);

        // Get the first atomic value and store it in its local
        compiler.compileToItem(test.getLhsExpression());
        ga.checkClass(AtomicValue.class);
        ga.storeLocal(op0Var);

        // Get the second atomic value and store it in its local
        compiler.compileToItem(test.getRhsExpression());
        ga.checkClass(AtomicValue.class);
        ga.storeLocal(op1Var);

        // If either operand may be empty: both empty gives true, only one empty gives false
        if (Cardinality.allowsZero(test.getLhsExpression().getCardinality())||Cardinality.allowsZero(
                        test.getRhsExpression().getCardinality())) {
            LabelInfo op0Null = methodInfo.newLabel("op0Null");
            LabelInfo doneNullCheck = methodInfo.newLabel("doneNullCheck");

            // Op0 is null
            ga.loadLocal(op0Var);
            ga.ifNull(op0Null.label());
            // Op 0 not null;  Return false if op1 is null
            ga.loadLocal(op1Var);
            ga.ifNull(returnFalse.label());
            ga.goTo(doneNullCheck);

            // Reached with nothing on the stack, since ifNull consumed the loaded value.
            methodInfo.placeLabel(op0Null);
                // Op0 is null; Return true if op1 is null
                ga.loadLocal(op1Var);
                ga.ifNull(returnTrue.label());
                ga.goTo(returnFalse.label());
            methodInfo.placeLabel(doneNullCheck);
        }

        // If the operands are not comparable, the result is false
        if (!test.isKnownToBeComparable()) {
            ga.loadLocal(op0Var);
            ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            ga.loadLocal(op1Var);
            ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            ga.push(false);
            ga.invokeStaticMethod(Type.class, "isGuaranteedComparable", BuiltInAtomicType.class, BuiltInAtomicType.class, boolean.class);
            ga.ifFalse(returnFalse);
        }

        // The comparer is loaded from a static and given the run-time context before comparesEqual
        // is called on it.
        allocateStatic(compiler, test.getComparer());
        compiler.generateGetContext();
        ga.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
        ga.loadLocal(op0Var);
        ga.loadLocal(op1Var);
        ga.invokeInstanceMethod(AtomicComparer.class, "comparesEqual", AtomicValue.class, AtomicValue.class);
        ga.ifFalse(returnFalse);

        // Both branches join at done with one boolean on the stack, which is the contract of
        // compileToBoolean.
        methodInfo.placeLabel(returnTrue);
        ga.push(true);
        ga.goTo(done);
        methodInfo.placeLabel(returnFalse);
        ga.push(false);
        methodInfo.placeLabel(done);
        methodInfo.releaseLocal(op0Var);
        methodInfo.releaseLocal(op1Var);
    }
}
