package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.SubstringAfter;
import net.sf.saxon.lib.SubstringMatcher;

/**
 * Generates bytecode for substring-after, leaving a String on the operand stack on every path
 * through the generated code.
 */
public class SubstringAfterCompiler extends ToStringCompiler {
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        SubstringAfter fn = (SubstringAfter)fnc.getTargetFunction();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SubstringAfter-str");
        LabelInfo substringReturn = methodInfo.newLabel("substringReturn");
        LabelInfo found = methodInfo.newLabel("found");
        // The collator decides the path: codepoint matching can use String.indexOf directly, while
        // any other collation must go through the matcher at run time.
        SubstringMatcher stringCollator = (SubstringMatcher)fn.getStringCollator();
        if(stringCollator instanceof CodepointCollator) {
            // An empty argument compiles to "", so indexOf and substring never see null.
            compiler.compileToPrimitive(fnc.getArg(0), String.class, OnEmpty.RETURN_EMPTY_STRING); // str-stack: str
            ga.dup(); // str-stack: str, str

            compiler.compileToPrimitive(fnc.getArg(1), String.class, OnEmpty.RETURN_EMPTY_STRING); // str-stack: str, str, srch
            // The search string is needed twice, once for indexOf and once for its length after a
            // match, so it is kept in a local instead of duplicated under the other operands.
            int arg1Var = methodInfo.allocateLocal(String.class);
            ga.storeLocal(arg1Var); // str-stack: str, str
            ga.loadLocal(arg1Var); // str-stack: str, str, srch
            ga.invokeInstanceMethod(String.class, "indexOf", String.class); // str-stack: str, int
            ga.dup(); // str-stack: str, int, int
            // A non-negative index means a match, including index 0 for an empty search string, so
            // substring-after("abc", "") gives "abc".
            ga.ifZCmp(156, found.label()); // IFGE; str-stack: str, int

            // No match: both the index and the source string are dropped so the stack depth here
            // equals the depth on the found path at substringReturn.
            ga.pop(); // str-stack: str
            ga.pop(); // str-stack:
            ga.push("");
            ga.goTo(substringReturn); // str-stack: ""

            methodInfo.placeLabel(found); // str-stack: str, int
            ga.loadLocal(arg1Var); // str-stack: str, int, srch
            ga.invokeInstanceMethod(CharSequence.class, "length"); // str-stack: str, int, stLen
            // Start of the result is match index plus search length; for "tattoo" and "tat" that
            // is 0 + 3, giving "too".
            ga.math(96, Type.INT_TYPE); // IADD; str-stack: str, int
            ga.invokeInstanceMethod(String.class, "substring", int.class); // str-stack: substring
            // The local is released only after its last load; releasing earlier could let another
            // expression reuse the slot while the value is still needed.
            methodInfo.releaseLocal(arg1Var);
        } else {
            // Fast path not available.
            allocateStatic(compiler, stringCollator); // str-stack: sc
            // The matcher was pushed first so that it sits under both strings as the receiver of
            // substringAfter.
            compiler.compileToPrimitive(fnc.getArg(0), String.class, OnEmpty.RETURN_EMPTY_STRING); // str-stack: sc, str
            compiler.compileToPrimitive(fnc.getArg(1), String.class, OnEmpty.RETURN_EMPTY_STRING); // str-stack: sc, str, srch
            ga.invokeInstanceMethod(SubstringMatcher.class, "substringAfter", String.class, String.class); //stack: substringAfter
        }
        // Both branches of the fast path and the slow path meet here with exactly one String on
        // the stack.
        methodInfo.placeLabel(substringReturn);
    }
}
