/*
 * Generates bytecode for fn:base-uri(): it evaluates the argument to an item, casts it to NodeInfo
 * and asks it for its base URI. A non-null URI is wrapped in an AnyURIValue; a null node or a null
 * URI leaves null, the empty result.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AnyURIValue;

/**
 * Code to generate bytecode for the fn:base-uri() function.
 */

public class BaseURICompiler extends ToItemCompiler {

	public BaseURICompiler() {
	}

	@Override
	public void compileToItem(CompilerService compiler, Expression expression)
			throws CannotCompileException {
		Expression arg0 = ((SystemFunctionCall) expression).getArg(0);

		// Get the base URI of the node supplied as $arg.

		compiler.compileToItem(arg0);
		Generator generator = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		LabelInfo nullLab = methodInfo.newLabel("notnull_BaseURI");
		LabelInfo end = methodInfo.newLabel("end_BaseURI");
		generator.checkClass(NodeInfo.class);
		generator.dup();
		// The duplicate is consumed by the test, so both null branches reach the shared label with
		// exactly one null value on the stack.
		generator.ifNull(nullLab.label());
		generator.invokeInstanceMethod(NodeInfo.class, "getBaseURI");
		// convert to an AnyURIValue, or null
		generator.dup();
		generator.ifNull(nullLab.label());
		generator.newInstance(AnyURIValue.class);
		generator.dupX1();
		generator.swap();
		generator.invokeConstructor(AnyURIValue.class, CharSequence.class);

		generator.goTo(end);

		// Reached only with a null on the stack; it is popped and a fresh null pushed, so both
		// paths end with one value at the end label.
		methodInfo.placeLabel(nullLab);
		generator.pop();
		generator.push((String) null);

		methodInfo.placeLabel(end);
	}

}
