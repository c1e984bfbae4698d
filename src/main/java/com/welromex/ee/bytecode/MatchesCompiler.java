/*
 * Generates bytecode for a call to the Saxon Matches function used as a boolean. When the function
 * holds a static regex, that RegularExpression is stored as a constant and containsMatch is called
 * on the input string. Otherwise, the function object, input, pattern, flags and context are
 * pushed, and evalMatches produces the result.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public class MatchesCompiler extends ToBooleanCompiler {

    /**
     * Compile method
     *
     * @param compiler Compiler
     * @param expr     the expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expr)
            throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expr;
        Matches fn = (Matches)fnc.getTargetFunction();
        Expression arg0 = fnc.getArg(0);
        Expression arg1 = fnc.getArg(1);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        RegularExpression re = fn.getStaticRegex();

        if (re == null) {

            LabelInfo end = methodInfo.newLabel("endMatches");
            LabelInfo notNull = methodInfo.newLabel("notNull");
            LabelInfo notNull1 = methodInfo.newLabel("notNull1");

            // The Matches object is pushed first so that it is the target of evalMatches at the
            // end.
            allocateStatic(compiler, fn);

            compiler.compileToItem(arg0);
            // checkcast lets null pass, so an empty input still reaches the null test and is
            // replaced by the zero-length string.
            ga.checkClass(AtomicValue.class);
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            allocateStatic(compiler, StringValue.EMPTY_STRING);
            methodInfo.placeLabel(notNull);

            // If the pattern argument is empty, the three pops remove the null pattern, the input
            // and the function object, and the result is false.
            compiler.compileToItem(arg1);
            ga.dup();
            ga.ifNonNull(notNull1.label());
            ga.pop();
            ga.pop();
            ga.pop();
            ga.push(false);
            ga.goTo(end);
            methodInfo.placeLabel(notNull1);
            ga.checkClass(AtomicValue.class);

            // With two arguments the flags are a zero-length string; a third argument is compiled
            // as a string, with an empty value giving the zero-length string.
            if (fn.getArity() == 2) {
                ga.push("");
            } else {
                compiler.compileToPrimitive(fnc.getArg(2), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            }

            compiler.generateGetContext();
            ga.invokeInstanceMethod(
                    Matches.class, "evalMatches",
                    AtomicValue.class, AtomicValue.class, CharSequence.class, XPathContext.class);

            methodInfo.placeLabel(end);

        } else {
            allocateStatic(compiler, re);
            // The static branch needs only the input; an empty input is matched as the zero-length
            // string.
            compiler.compileToPrimitive(arg0, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            ga.invokeInstanceMethod(RegularExpression.class, "containsMatch", CharSequence.class);
        }

    }
}
