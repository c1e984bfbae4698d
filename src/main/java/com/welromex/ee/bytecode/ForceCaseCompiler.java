/*
 * Compiles the upper-case and lower-case function calls directly to a Java String. The argument is
 * compiled as a String, and one case-conversion call is applied to it. Any target function other
 * than upper-case takes the lower-case branch.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.functions.UpperCase;

/**
 * Compile the upper-case and lower-case functions
 */
public class ForceCaseCompiler extends ToStringCompiler {

	@Override
    public void compileToPrimitive(
            CompilerService compiler,
            Expression expression,
            Class requiredClass,
            OnEmpty onEmpty )
            throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "ForceCase-str");

        SystemFunctionCall fnc = (SystemFunctionCall)expression;

        // An empty argument becomes the zero-length string, so the conversion call never receives
        // null and returns "".
        compiler.compileToPrimitive(fnc.getArg(0), String.class, OnEmpty.RETURN_EMPTY_STRING);

        if (fnc.getTargetFunction() instanceof UpperCase) {
            ga.invokeInstanceMethod(String.class, "toUpperCase");
        } else {
            ga.invokeInstanceMethod(String.class, "toLowerCase");
        }
    }

}
