package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;

/**
 * Superclass of compilers that produce a Boolean value
 */

public abstract class ToBooleanCompiler extends ExpressionCompiler {

    /**
     * Subclasses supply compileToBoolean; the other modes here are built on top of it.
     */
    public ToBooleanCompiler() {
    }

    /**
     * Compile an expression so it can be evaluated to return an item, that is, a single atomic value or
     * node. This method generates code that is equivalent to calling the expression's {@code evaluateItem()}
     * method.
     *
     * @param compiler   The compiler service
     * @param expression The expression to compile
     * @throws CannotCompileException
     *          if the expression cannot be compiled
     *          to bytecode
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileToBoolean(compiler, expression);
        Generator ga = compiler.getCurrentGenerator();
        // The primitive boolean is wrapped as a BooleanValue item.
        ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
    }

    /**
     * Compile an expression so it can be evaluated to return an iterator over a sequence. This method
     * generates code that is equivalent to calling the expression's {@code iterate()}
     * method.
     *
     * @param compiler   The compiler service
     * @param expression The expression to compile
     * @throws CannotCompileException
     *          if the expression cannot be compiled
     *          to bytecode
     */

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileToItem(compiler, expression);
        Generator ga = compiler.getCurrentGenerator();
        // A boolean result is always exactly one item, so a singleton iterator suffices.
        ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
    }

    /**
     * Compile an expression so it can be evaluated to "push" its result (the sequence of items that it would
     * return if evaluated using the {@code iterate()} method) to a supplied Receiver. This method
     * generates code that is equivalent to calling the expression's {@code process()}
     * method.
     *
     * @param compiler   The compiler service
     * @param expression The expression to compile
     * @throws CannotCompileException
     *          if the expression cannot be compiled
     *          to bytecode
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        // The receiver is pushed first so that it sits under the item as the target of append.
        compiler.generateGetReceiver(); // stack: Receiver
        compileToItem(compiler, expression); // stack: Receiver, BooleanValue
        ga.invokeInstanceMethod(Receiver.class, "append", Item.class); // stack: (empty)
    }
}
