/*
 * Gives expressions that are compiled by pushing to a receiver an iterator form and an item form,
 * both built by capturing the pushed output in a SequenceOutputter. Each form allocates an
 * outputter from the dynamic context and the host language, and registers it with
 * pushNewReceiverInfo. It then emits compileToPush, reads the result back from the receiver,
 * resets the outputter and pops the receiver info. The push and the pop must stay paired around
 * compileToPush.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Expression compiler capable of implementing expressions as bytecode compiled methods.
 */
public class ToPushCompiler extends ToIteratorCompiler {


    @Override
    public void compileToIterator(CompilerService compiler,
                                  Expression arg
                                    ) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();

        compiler.generateGetContext();
        ga.push(compiler.getHostLanguage());
        ga.invokeStaticMethod(SequenceOutputter.class,
                              "allocateSequenceOutputter", XPathContext.class,
                              int.class);
        // Registered before compileToPush so that the receiver loaded during and after it is this
        // outputter, which the cast below relies on.
        compiler.pushNewReceiverInfo(ga);
        compileToPush(compiler, arg);
        compiler.generateGetReceiver();
        ga.checkClass(SequenceOutputter.class);
        ga.dup();
        ga.invokeInstanceMethod(
            SequenceOutputter.class, "iterate");
        // The stack [Outputter][Iterator] becomes [Iterator][Outputter], so reset consumes the
        // outputter and the iterator stays as the value.
        ga.swap();
        ga.invokeInstanceMethod(
           SequenceOutputter.class, "reset");
        compiler.popReceiverInfo();
    }

    @Override
    public void compileToItem(CompilerService compiler,
                              Expression arg
                                ) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();

        compiler.generateGetContext();
        ga.push(compiler.getHostLanguage());
        ga.invokeStaticMethod(SequenceOutputter.class,
                              "allocateSequenceOutputter", XPathContext.class,
                              int.class);
        compiler.pushNewReceiverInfo(ga);
        compileToPush(compiler, arg);
        // The same sequence as compileToIterator, except that popLastItem takes the item from the
        // outputter before reset is called.
        compiler.generateGetReceiver();
        ga.checkClass(SequenceOutputter.class);
        // stack: [SequenceOutputter]
        ga.dup();
        // stack: [SequenceOutputter][SequenceOutputter]
        ga.invokeInstanceMethod(
                SequenceOutputter.class, "popLastItem");
        ga.swap(); // Swap to meet the requirement of reset()
        // stack: [item][SequenceOutputter]
        ga.invokeInstanceMethod(
                SequenceOutputter.class, "reset");
        compiler.popReceiverInfo();
    }
}
