package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageFromStack;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.Item;

/**
 * Bytecode generator for the string() function. The argument is evaluated directly
 * as a single item rather than through an iterator.
 */
public class StringFnCompiler extends ToStringCompiler {

    /**
     * Evaluates string() of a single item, giving a zero-length string when the argument is empty.
     */
    @Override
    public void compileToPrimitive(
            /*@NotNull*/ CompilerService compiler,
            /*@NotNull*/ Expression expression,
            /*@NotNull*/ Class requiredClass,
            /*@NotNull*/ OnEmpty onEmpty)
            throws CannotCompileException {

        SystemFunctionCall fnc = (SystemFunctionCall) expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "StringFn-str");

        LabelInfo stringReturn = methodInfo.newLabel("StringReturn");
        LabelInfo end = methodInfo.newLabel("endTryCatch");

        LabelInfo tryStart = methodInfo.newLabel("L0");
        LabelInfo tryEnd = methodInfo.newLabel("L1");
        LabelInfo handler = methodInfo.newLabel("L2");

        // An UnsupportedOperationException while computing the string value is turned into dynamic
        // error FOTY0014 carrying the exception's message.
        ga.visitTryCatchBlock(tryStart, tryEnd, handler, "java/lang/UnsupportedOperationException");

        methodInfo.placeLabel(tryStart);

        // generate instructions to load the item

        compiler.compileToItem(fnc.getArg(0));

        // issue a branch instruction if it returns null (an empty sequence) otherwise generate instructions
        // to load the string value on the stack

        returnZeroLengthStringIfNull(fnc.getArg(0), ga, methodInfo, stringReturn, 0);
        ga.invokeInstanceMethod(Item.class, "getStringValueCS");

        // Both the empty path and the normal path join here with a CharSequence, converted to
        // String only when that class is required.
        methodInfo.placeLabel(stringReturn);
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(Object.class, "toString");
        }

        methodInfo.placeLabel(tryEnd);
        // The handler is skipped on normal completion; its code is reached only via the exception
        // table.
        ga.goTo(end.label());

        methodInfo.placeLabel(handler);
        visitAnnotation(compiler, "CatchStringFn");

        // The caught exception is on the stack at the handler, and its message is used as the
        // error text.
        ga.invokeInstanceMethod(UnsupportedOperationException.class, "getMessage");
        compiler.generateParameterizedDynamicError(MessageFromStack.getInstance(), "FOTY0014", expression.getLocation(), false);


        methodInfo.placeLabel(end);


    }

}
