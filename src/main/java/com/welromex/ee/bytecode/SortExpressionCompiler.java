package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.expr.sort.SortKeyDefinitionList;
import net.sf.saxon.expr.sort.SortKeyEvaluator;
import net.sf.saxon.expr.sort.SortedIterator;
import net.sf.saxon.om.SequenceIterator;

/**
 * Generates bytecode that evaluates a sort expression and leaves a SortedIterator over its results
 * on the operand stack.
 */
public class SortExpressionCompiler extends ToIteratorCompiler {

    /**
     * Compile a sort expression into an iterator that can deliver its results
     *
     * @param compiler   the compiler service that handles compilation details
     * @param expression the SortExpression to be compiled
     * @throws CannotCompileException if it is found to be impossible to compile the expression
     */
    @Override
    public void compileToIterator(
            /*@NotNull*/ CompilerService compiler,
            /*@NotNull*/ Expression expression)
            throws CannotCompileException {

        SortExpression sorter = (SortExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();



        visitAnnotation(compiler, "SortExpressionCompiler");

        visitLineNumber(compiler, ga, expression);

        Expression baseExpr = sorter.getBaseExpression();

        // Generate instructions to compute the base expression and leave the result on the stack

        compiler.compileToIterator(baseExpr);

        // store the resulting SequenceIterator

        int baseIterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(baseIterVar);


        // Now determine the comparators to be used

        AtomicComparer[] comparators = sorter.getComparators();
        int compsVar = -1;
        // A null array means the comparators depend on the dynamic context, so they are built at
        // run time; compsVar stays -1 when they are fixed and can be held as a static.
        if (comparators == null) {  // comparators not fixed statically: build them at run-time
            SortKeyDefinitionList definitions = sorter.getSortKeyDefinitionList();
            compsVar = compileSortKeyDefinitions(compiler, definitions);
        }

        // execute context2Var = context.newMinorContext()

        compiler.generateGetContext();
        // The sorted iterator receives its own minor context, so setting the context item while
        // evaluating sort keys does not disturb the caller's context.
        ga.invokeInstanceMethod(XPathContext.class, "newMinorContext");
        int context2Var = methodInfo.allocateLocal(XPathContext.class);
        ga.storeLocal(context2Var);
        // new SortedIterator(context2Var, baseIterVar, sorter, comparators, setContextForSortKey)

        ga.newInstance(Type.getType(SortedIterator.class));
        // The copy of the new reference is consumed by the constructor; the original stays on the
        // stack as the result.
        ga.dup();
        ga.loadLocal(context2Var);
        ga.loadLocal(baseIterVar);
        // The sorter itself is passed as the SortKeyEvaluator argument.
        allocateStatic(compiler, sorter);
        if (compsVar == -1) {
            allocateStatic(compiler, comparators);
        } else {
            ga.loadLocal(compsVar);
        }
        // Only the first sort key's setting is read, and it governs context handling for every
        // key.
        ga.push(sorter.getSortKeyDefinition(0).isSetContextForSortKey());
        ga.invokeConstructor(SortedIterator.class,
                XPathContext.class, SequenceIterator.class,
                SortKeyEvaluator.class, AtomicComparer[].class, boolean.class);
        // leaves SortedIterator on the stack

        methodInfo.releaseLocal(baseIterVar);
        methodInfo.releaseLocal(context2Var);
        // Reached with -1 when the comparators were static, so releaseLocal must accept a variable
        // that was never allocated.
        methodInfo.releaseLocal(compsVar);

    }

    /**
     * Compile the instructions to build an array of comparators to be used for sorting.
     * The newly constructed array is stored in a local variable. For each sort key, the final
     * comparator of the sort key definition is used if it is available; otherwise a comparator
     * is made at run-time using the dynamic context.
     *
     * @param compiler    used for the creation of a temporary local variable to hold the comparator array
     * @param definitions the list of sort key definitions
     * @return the local variable that references the resulting comparator array
     */

    public static int compileSortKeyDefinitions(CompilerService compiler, SortKeyDefinitionList definitions) {

        // Builds an array of one comparator per sort key; with zero definitions the array is empty
        // and the loop emits nothing.
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        ga.push(definitions.size());
        ga.newArray(Type.getType(AtomicComparer.class));
        int compsVar = methodInfo.allocateLocal(AtomicComparer[].class);
        ga.storeLocal(compsVar);
        for (int s = 0; s < definitions.size(); s++) {
            // Array reference and index go on the stack first so the comparator pushed afterwards
            // completes the arrayStore operands.
            ga.loadLocal(compsVar);
            ga.push(s);

            // use the final comparator if it is non-null, otherwise call makeComparator(context);
            // the result is left on the stack and stored in the array

            SortKeyDefinition skd = definitions.getSortKeyDefinition(s);
            allocateStatic(compiler, skd);
            ga.invokeInstanceMethod(SortKeyDefinition.class, "getFinalComparator");
            // The duplicate is consumed by the null test; when non-null, the original is left for
            // the store.
            ga.dup();
            LabelInfo nonNullComparator = methodInfo.newLabel("nonNullComparator");
            ga.ifNonNull(nonNullComparator.label());
            // Discards the null result before computing a comparator from the current dynamic
            // context.
            ga.pop();
            allocateStatic(compiler, skd);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(SortKeyDefinition.class, "makeComparator", XPathContext.class);
            methodInfo.placeLabel(nonNullComparator);
            ga.arrayStore(Type.getType(AtomicComparer.class));
        }
        return compsVar;

    }


}
