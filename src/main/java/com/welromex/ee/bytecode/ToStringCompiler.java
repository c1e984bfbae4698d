/*
 * Builds an item for an expression whose own compiled form is a CharSequence, by compiling to that
 * primitive and wrapping the result with StringValue.makeStringValue. compileToItem is final, so
 * the item form of every subclass goes through compileItemFromString.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

public abstract class ToStringCompiler extends ToItemCompiler {
    @Override
    public final void compileToItem(CompilerService compiler,
                              Expression arg
                                ) throws CannotCompileException {
        compileItemFromString(compiler, arg);
    }

    protected final void compileItemFromString(CompilerService compiler,
                              Expression arg
                                ) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Generator ga = compiler.getCurrentGenerator();

        // For a possibly empty argument, the empty handler unwinds and jumps to returnNull, which
        // pushes null as the item. The exit jump stops the wrapped value from falling into that
        // null push, so either path leaves one value.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo returnNull = methodInfo.newLabel("returnNull");
            LabelInfo exit = methodInfo.newLabel("exit");
            compileToPrimitive(compiler, arg, CharSequence.class, new OnEmpty.UnwindAndJump(returnNull));
            ga.invokeStaticMethod(
                    StringValue.class, "makeStringValue",
                    CharSequence.class);
            ga.goTo(exit);
            methodInfo.placeLabel(returnNull);
            ga.pushNull();
            methodInfo.placeLabel(exit);
        } else {
            // With no empty case possible, no null branch is emitted; OnEmpty.RETURN_NULL is
            // passed as the handler.
            compileToPrimitive(compiler, arg, CharSequence.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(
                    StringValue.class, "makeStringValue",
                    CharSequence.class);
        }
    }
}
