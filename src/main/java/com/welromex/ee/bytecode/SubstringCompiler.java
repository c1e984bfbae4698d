package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.functions.Substring;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Generates bytecode for fn:substring with two or three arguments, delegating the arithmetic to
 * Substring.substring.
 */
public class SubstringCompiler extends ToItemCompiler {
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Substring fn = (Substring)fnc.getTargetFunction();
        int numArgs = fn.getArity();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Substring-str");
        LabelInfo substringReturn = methodInfo.newLabel("substringReturn");

        // Compile the string argument
        compiler.compileToItem(fnc.getArg(0)); // str-stack: StringValue
        // An empty first argument jumps straight to substringReturn with a zero-length string,
        // skipping the offset and length evaluation.
        returnZeroLengthStringIfNull(fnc.getArg(0), ga, methodInfo, substringReturn, 0);
        // The cast is required for the verifier, since compileToItem yields only an Item type.
        ga.checkClass(StringValue.class);

        // Arity picks between the start-only and start-plus-length overloads; any arity other than
        // 2 is treated as 3.
        if (numArgs == 2) {
            // Compile the offset
            compiler.compileToItem(fnc.getArg(1)); // str-stack: StringValue, NumericValue
            ga.checkClass(NumericValue.class);

            // Invoke the appropriate method. (It'll extract the strings for us.)
            ga.invokeStaticMethod(Substring.class, "substring", StringValue.class, NumericValue.class); // str-stack: CharSequence
        } else {
            // Compile the offset
            compiler.compileToItem(fnc.getArg(1)); // str-stack: StringValue, NumericValue
            ga.checkClass(NumericValue.class);
            // Compile the length
            compiler.compileToItem(fnc.getArg(2)); // str-stack: StringValue, NumericValue, length
            ga.checkClass(NumericValue.class);

            // Invoke the appropriate method. (It'll extract the strings for us.)
            ga.invokeStaticMethod(Substring.class, "substring", StringValue.class, NumericValue.class, NumericValue.class); // str-stack: CharSequence
        }

        // Turn the result into a string and return it
        methodInfo.placeLabel(substringReturn);
        // Both paths reach here with a CharSequence, so toString is applied only when a String is
        // required; otherwise the CharSequence is left as is.
        if(requiredClass == String.class) { // Non-null
            ga.invokeInstanceMethod(Object.class, "toString"); // str-stack: String
        }
    }

    /**
     * Item form: same as compileToPrimitive, but the result is wrapped as a StringValue.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        Substring fn = (Substring)fnc.getTargetFunction();
        int numArgs = fn.getArity();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Substring-str");
        LabelInfo substringReturn = methodInfo.newLabel("substringReturn");

        // Compile the string argument
        compiler.compileToItem(fnc.getArg(0)); // str-stack: StringValue
        // The null check is generated only when the static cardinality allows an empty first
        // argument.
        if(Cardinality.allowsZero(fnc.getArg(0).getCardinality())) {
            LabelInfo stringArgNonNull = methodInfo.newLabel("stringArgNonNull");
            ga.dup();
            ga.ifNonNull(stringArgNonNull.label());
            ga.pop();
            // The shared empty StringValue is pushed directly, so this path skips makeStringValue
            // and still leaves a StringValue at substringReturn.
            allocateStatic(compiler, StringValue.EMPTY_STRING);
            ga.goTo(substringReturn);
            methodInfo.placeLabel(stringArgNonNull);
        }

        ga.checkClass(StringValue.class);

        if(numArgs == 2) {
            // Compile the offset
            compiler.compileToItem(fnc.getArg(1)); // str-stack: StringValue, NumericValue
            ga.checkClass(NumericValue.class);

            // Invoke the appropriate method. (It'll extract the strings for us.)
            ga.invokeStaticMethod(Substring.class, "substring", StringValue.class, NumericValue.class); // str-stack: CharSequence

            // Turn the result into a string and return it
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            // The label is placed after the wrapping call so the empty-string shortcut does not
            // wrap an already wrapped value.
            methodInfo.placeLabel(substringReturn); // str-stack: StringValue
        } else {
            // Compile the offset
            compiler.compileToItem(fnc.getArg(1)); // str-stack: StringValue, NumericValue
            ga.checkClass(NumericValue.class);
            // Compile the length
            compiler.compileToItem(fnc.getArg(2)); // str-stack: StringValue, NumericValue, length
            ga.checkClass(NumericValue.class);

            // Invoke the appropriate method. (It'll extract the strings for us.)
            ga.invokeStaticMethod(Substring.class, "substring", StringValue.class, NumericValue.class, NumericValue.class); // str-stack: CharSequence

            // Turn the result into a string and return it
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            methodInfo.placeLabel(substringReturn); // str-stack: StringValue
        }
    }
}
