/*
 * Generates bytecode that leaves a new array item on the stack for a square array constructor,
 * with one member per operand. With no operands, a shared empty-array constant is pushed.
 * Otherwise an ArrayList is filled with each operand's value in order and handed to the
 * SimpleArrayItem constructor, whose uninitialized instance was pushed first so that it sits
 * beneath the list work.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.oper.OperandArray;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.SequenceIterator;

/**
 * Bytecode generator for an expression that constructs an array using the square array constructor.
 */
public class SquareArrayConstructorCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        OperandArray operands = ((SquareArrayConstructor) expression).getOperanda();

        visitAnnotation(compiler, "ArrayBlockCompiler");
        if (operands.getNumberOfOperands() == 0) {
            allocateStatic(compiler, SimpleArrayItem.EMPTY_ARRAY);
        } else {


            visitLineNumber(compiler, ga, expression);

            int listVar = methodInfo.allocateLocal(ArrayList.class);

            // The instance and its copy stay on the stack through the loop; the constructor call
            // at the end consumes the copy and the list, leaving one initialized array.
            ga.newInstance(SimpleArrayItem.class);       // result is on the stack
            ga.dup();                                    // so is a copy of the result

            ga.newInstance(ArrayList.class);
            ga.dup();
            ga.invokeConstructor(ArrayList.class);

            ga.storeLocal(listVar);                 // used to build a List
            for (Operand o : expression.operands()) {
                Expression child = o.getChildExpression();

                // add each result to the list

                ga.loadLocal(listVar);
                if (child instanceof Literal) {
                    allocateStatic(compiler, ((Literal) child).getValue());
                } else {
                    // A child known to yield exactly one item is added as that item; any other
                    // child is materialized, so a member such as //a holding several nodes, or
                    // none, becomes one sequence value.
                    if (child.getCardinality() == StaticProperty.EXACTLY_ONE) {
                        compiler.compileToItem(child);
                    } else {
                        compiler.compileToIterator(child);
                        ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
                    }
                }
                ga.invokeInstanceMethod(List.class, "add", Object.class);
                // Drops the boolean returned by List.add so that only the two array references
                // remain below.
                ga.pop();
            }

            // Invoke SimpleArrayItem(list)

            ga.loadLocal(listVar);
            ga.invokeConstructor(SimpleArrayItem.class, List.class);
        }

    }


}
