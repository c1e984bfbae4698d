/*
 * Generates bytecode that computes string-length() as an int on the operand stack. The string
 * comes from the context item when there is no argument and from the compiled argument otherwise,
 * and the result is widened to long on request; compileToItem reuses this path through
 * compileItemFromInt.
 */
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
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StringLength_1;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.StringValue;

/**
 * Generates byte code for the string-length() function
 */
public class StringLengthCompiler extends ToItemCompiler {

    @Override
    public void compileToPrimitive(
			CompilerService compiler,
			Expression expression,
			Class requiredClass,
			OnEmpty onEmpty)
    throws CannotCompileException {

		SystemFunctionCall fnc = (SystemFunctionCall)expression;
		StringLength_1 fn = (StringLength_1)fnc.getTargetFunction();
        Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		visitAnnotation(compiler, "StringLengthCompiler");

        // With no argument the context item supplies the string; when it is absent the generated
        // code raises dynamic error XPDY0002 instead of continuing.
        if (fn.getArity() == 0) {
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
            // dup keeps the context item for getStringValueCS after the null test consumes one
            // copy.
            ga.dup();
            LabelInfo notNull = methodInfo.newLabel("notNullLen");
            ga.ifNonNull(notNull.label());
            compiler.generateDynamicError("The context item for string-length() is absent", "XPDY0002", expression.getLocation(), false);
            methodInfo.placeLabel(notNull);
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
        } else {
        	// An empty argument becomes the zero-length string, so its length is 0.
        	compiler.compileToPrimitive(fnc.getArg(0), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        }
        ga.invokeStaticMethod(StringValue.class, "getStringLength", CharSequence.class);

        if(requiredClass == long.class) {
            // getStringLength leaves an int, so it is widened when the caller needs a long.
            ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
        }

    }

    @Override
    public void compileToItem(
			CompilerService compiler,
			Expression expression) throws CannotCompileException {
        compileItemFromInt(compiler, expression);
    }
}
