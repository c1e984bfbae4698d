/*
 * Generates bytecode that builds a dateTime item from a two-argument function call. The first
 * argument is compiled to an item and checked as a DateValue, and the second is checked as a
 * TimeValue. Both are then passed, in that order, to DateTimeValue.makeDateTimeValue, whose result
 * is left on the stack.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.TimeValue;

public class DateTimeConstructorCompiler extends ToItemCompiler {

    public void compileToItem(final CompilerService compiler, final Expression expression)
    throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall)expression;
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "DateTimeConstructor-Item");
        compiler.compileToItem(fnc.getArg(0));
        ga.checkClass(DateValue.class);
        compiler.compileToItem(fnc.getArg(1));
        ga.checkClass(TimeValue.class);
        ga.invokeStaticMethod(DateTimeValue.class, "makeDateTimeValue", DateValue.class, TimeValue.class);
    }
}
