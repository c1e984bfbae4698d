package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.functions.Count;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;

// An argument to count() that is a variable reference or literal is measured directly as a
// sequence; any other argument is counted by means of an iterator.

public class CountCompiler extends ToItemCompiler {

    public CountCompiler() {
    }

    /**
     * Compile the expression to code that pushes a value of the required type (int or long)
     * to the JVM stack.
     *
     * @param expression            The expression to be compiled
     * @param requiredClass         The Java representation of the primitive type required: "int" or "long"
     * @param onEmpty               Action to take if the value is empty
     */

    public void compileToPrimitive(final CompilerService compiler, final Expression expression, final Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        Expression arg = fnc.getArg(0);
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "count");
        visitLineNumber(compiler, ga, expression);
        if (requiredClass == Integer.TYPE || requiredClass == Long.TYPE) {
            // A literal or variable already holds its value as a sequence whose length can be read
            // without iterating; any other argument is counted by stepping through an iterator.
            if (arg instanceof Literal || arg instanceof VariableReference) {
                compiler.compileToSequence(arg);
                ga.invokeStaticMethod(SequenceTool.class, "getLength", Sequence.class);
            } else {
                compiler.compileToIterator(arg);
                ga.invokeStaticMethod(Count.class, "count", SequenceIterator.class);
            }
            // getLength and count both yield an int, so a long result is produced by widening
            // after the call rather than by a separate code path.
            if (requiredClass == Long.TYPE) {
                ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
            }
        } else {
            // Only int and long results are supported; any other required class is rejected at
            // compile time.
            throw new IllegalArgumentException();
        }


    }

    /**
     * The result item is built from the int count produced by compileToPrimitive.
     */
    public void compileToItem(final CompilerService compiler, final Expression expression) throws CannotCompileException {
        compileItemFromInt(compiler, expression);
    }

    /**
     * Returns false for axis, filter, path, atomizer and checker expressions, and true for every
     * other kind of start expression.
     */
    public static boolean maybeLastPositionFinder(Expression start) {
        return !((start instanceof AxisExpression ||
                    start instanceof FilterExpression ||
                    start instanceof SlashExpression ||
                    start instanceof Atomizer ||
                    start instanceof ItemChecker ||
                    start instanceof CardinalityChecker));
    }


}
