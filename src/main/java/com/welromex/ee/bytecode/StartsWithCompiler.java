/*
 * Generates inline bytecode that leaves a boolean for starts-with() or ends-with() when the
 * collation is fixed at compile time. The second argument is evaluated first, then the first, and
 * each is tested for an empty sequence, null or zero length before the comparison. The codepoint
 * collation uses String's own methods; any other collation uses the SubstringMatcher pushed at the
 * start. Early exits go to labels whose numbered forms first pop the operands still on the stack.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.CollatingFunctionFixed;
import net.sf.saxon.functions.StartsWith;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.SubstringMatcher;
import net.sf.saxon.value.Cardinality;

/**
 * A compiler that generates inline code for starts-with() or ends-with() with a fixed collation.
 * The code-point collation is handled using the methods of String; other collations use the
 * SubstringMatcher.
 */
public class StartsWithCompiler extends ToBooleanCompiler {


    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        CollatingFunctionFixed function = (CollatingFunctionFixed) fnc.getTargetFunction();
        boolean isStartsWith = function instanceof StartsWith;
        Expression arg0 = fnc.getArg(0);
        Expression arg1 = fnc.getArg(1);
        // The cast is made for every collator, so the fixed collation must implement
        // SubstringMatcher even when the codepoint path is taken.
        SubstringMatcher stringCollator = (SubstringMatcher) function.getStringCollator();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, isStartsWith ? "StartsWithCompiler" : "EndsWithCompiler");

        visitLineNumber(compiler, ga, expression);

        LabelInfo end = methodInfo.newLabel(isStartsWith ? "endStartsWith" : "endEndsWith");
        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo returnTrue1 = methodInfo.newLabel("returnTrue1");
        LabelInfo returnFalse1 = methodInfo.newLabel("returnFalse1");

        // Lists the types already on the operand stack, in push order, so the on-empty handler of
        // each argument can discard them before jumping.
        Stack<Class> unwindStack = new Stack<Class>();
        if (!(stringCollator instanceof CodepointCollator)) {
            allocateStatic(compiler, stringCollator);
            unwindStack.push(StringCollator.class);
        }

        // Evaluate the second argument

        compiler.compileToPrimitive(arg1, String.class, new OnEmpty.UnwindAndJump(unwindStack, returnTrue));
        unwindStack.push(String.class);

        if (Cardinality.allowsZero(arg1.getCardinality())) {
            ga.dup();
            ga.ifNull(returnTrue1.label());
        }
        // A zero-length search string gives true whatever the first argument is, e.g.
        // starts-with("abc", "") is true; the run-time length test is skipped only when arg1 is a
        // non-empty string literal.
        if (!(arg1 instanceof StringLiteral) || ((StringLiteral) arg1).getStringValue().isEmpty()) {
            ga.dup();
            ga.invokeInstanceMethod(String.class, "length");
            ga.ifZCmp(Opcodes.IFEQ, returnTrue1.label());
        }

        // Evaluate the first argument

        compiler.compileToPrimitive(arg0, String.class, new OnEmpty.UnwindAndJump(unwindStack, returnFalse));
        unwindStack.push(String.class);

        // This tests arg0's cardinality, as it guards the value of arg0.
        if (Cardinality.allowsZero(arg0.getCardinality())) {
            ga.dup();
            ga.ifNull(returnFalse1.label());
        }

        // Reached only with a non-empty search string, so a zero-length first argument gives
        // false, e.g. ends-with("", "a").
        if (!(arg1 instanceof StringLiteral) || ((StringLiteral) arg1).getStringValue().isEmpty()) {
            ga.dup();
            ga.invokeInstanceMethod(String.class, "length");
            ga.ifZCmp(Opcodes.IFEQ, returnFalse1.label());
        }

        // now perform the comparison

        ga.swap();
        // The swap above reordered the stack from arg1, arg0 to arg0, arg1, so arg0 is the
        // receiver of String.startsWith/endsWith, or the first string passed to the
        // SubstringMatcher below them.
        if (stringCollator instanceof CodepointCollator) {
            if (isStartsWith) {
                ga.push(0);
                ga.invokeInstanceMethod(String.class, "startsWith", String.class, int.class);
            } else {
                ga.invokeInstanceMethod(String.class, "endsWith", String.class);
            }
            ga.goTo(end);
        } else {
            ga.invokeInstanceMethod(SubstringMatcher.class, isStartsWith ? "startsWith" : "endsWith", String.class, String.class);
            ga.goTo(end);

        }

        // if either argument is empty, we now know the result, but we need to pop the operands from the stack

        methodInfo.placeLabel(returnTrue1);
        // At returnTrue1 the stack holds the search string and, for a non-codepoint collation, the
        // matcher beneath it; both are discarded.
        if (!(stringCollator instanceof CodepointCollator)) {
            ga.pop();
        }
        ga.pop();
        ga.goTo(returnTrue);
        methodInfo.placeLabel(returnFalse1);
        // At returnFalse1 the stack holds arg0 and arg1, plus the matcher for a non-codepoint
        // collation, so two or three pops are needed.
        ga.pop();
        if (!(stringCollator instanceof CodepointCollator)) {
            ga.pop();
        }
        ga.pop();
        // returnFalse and returnTrue are entered with the operands already unwound, so they only
        // push the result.
        methodInfo.placeLabel(returnFalse);
        ga.push(false);
        ga.goTo(end);

        methodInfo.placeLabel(returnTrue);
        ga.push(true);

        methodInfo.placeLabel(end);

    }


}
