/*
 * Generates bytecode for substring-before, leaving a String on the operand stack. When the
 * function's collator is a CodepointCollator, it inlines a String.indexOf search followed by a
 * substring call. Otherwise it stores the collator as a static and calls its substringBefore
 * method. Both arguments are compiled so that an empty value becomes a zero-length string.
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
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.SubstringBefore;
import net.sf.saxon.lib.SubstringMatcher;

public class SubstringBeforeCompiler extends ToStringCompiler {
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        SubstringBefore fn = (SubstringBefore)fnc.getTargetFunction();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SubstringBefore-str");
        LabelInfo substringReturn = methodInfo.newLabel("substringReturn");
        LabelInfo found = methodInfo.newLabel("found");
        SubstringMatcher stringCollator = (SubstringMatcher)fn.getStringCollator();
        if(stringCollator instanceof CodepointCollator) {
            compiler.compileToPrimitive(fnc.getArg(0), String.class, OnEmpty.RETURN_EMPTY_STRING); // str-stack: str
            // The first argument is evaluated once; the dup keeps a copy beneath the indexOf
            // result for the later substring call.
            ga.dup(); // str-stack: str, str

            compiler.compileToPrimitive(fnc.getArg(1), String.class, OnEmpty.RETURN_EMPTY_STRING); // str-stack: str, str, srch
            ga.invokeInstanceMethod(String.class, "indexOf", String.class); // str-stack: str, int
            ga.dup(); // str-stack: str, int, int
            // Only an index above zero jumps to found. A result of -1 (no match) and a result of 0
            // (match at the start, including an empty search string) both yield an empty string.
            // Example: "abc" and "c" give 2, then substring(0, 2) is "ab"; "abc" and "a" give 0,
            // so "" is returned.
            ga.ifZCmp(157, found.label()); // IFGT; str-stack: str, int

            // Both the copied string and the index are dropped so that only the result is on the
            // stack when control joins at substringReturn.
            ga.pop(); // str-stack: str
            ga.pop(); // str-stack:
            ga.push("");
            ga.goTo(substringReturn); // str-stack: ""

            methodInfo.placeLabel(found); // str-stack: str, int
            ga.push(0); // str-stack: str, int, 0
            // substring(int, int) takes the begin index before the end index, so 0 is swapped
            // under the match index.
            ga.swap(); // str-stack: str, 0, int
            ga.invokeInstanceMethod(String.class, "substring", int.class, int.class); // str-stack: substring
        } else {
            // Fast path not available.
            allocateStatic(compiler, stringCollator); // str-stack: sc
            compiler.compileToPrimitive(fnc.getArg(0), String.class, OnEmpty.RETURN_EMPTY_STRING); // str-stack: sc, str
            compiler.compileToPrimitive(fnc.getArg(1), String.class, OnEmpty.RETURN_EMPTY_STRING); // str-stack: sc, str, srch
            ga.invokeInstanceMethod(SubstringMatcher.class, "substringBefore", String.class, String.class); //stack: substringBefore
        }
        methodInfo.placeLabel(substringReturn);
    }
}
