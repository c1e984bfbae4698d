package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.AttributeGetter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.tiny.TinyElementImpl;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * This class implements compilation of an AttributeGetter
 */

public class AttributeGetterCompiler extends ToItemCompiler {

	/**
	 * Leaves the attribute's string value, or the onEmpty value when the attribute is absent or
	 * the context item is not an element.
	 */
	@Override
	public void compileToPrimitive(CompilerService compiler,
			Expression expression, Class requiredType, OnEmpty onEmpty)
			throws CannotCompileException {
		FingerprintedQName attributeName = ((AttributeGetter) expression)
				.getAttributeName();
		Generator generator = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

		visitLineNumber(compiler, generator, expression);
		visitAnnotation(compiler, "AttGetterCompiler - primitive");

		compiler.generateGetContext();
		generator.invokeInstanceMethod(XPathContext.class, "getContextItem");
		LabelInfo end = methodInfo.newLabel("endAttGet");
		int requiredChecks = ((AttributeGetter) expression).getRequiredChecks();

		LabelInfo notTiny = methodInfo.newLabel("notTiny");
		// The instance test consumes one copy, so the context item stays on the stack for
		// whichever branch follows.
		generator.dup();
		generator.ifNotInstance(TinyElementImpl.class, notTiny);

		// context item is a TinyElementImpl
		generator.checkClass(TinyElementImpl.class);
		// Tiny-tree elements are looked up by integer fingerprint rather than by URI and local
		// name.
		generator.push(attributeName.getFingerprint());
		generator.invokeInstanceMethod(TinyElementImpl.class,
				"getAttributeValue", int.class);
		generator.goTo(end);

		// context item is some other kind of node, so special handling is
		// needed

		methodInfo.placeLabel(notTiny);

		// If the node check is required (bit 2), check that the context item is a node

		if ((requiredChecks & 2) != 0) {
			// After the error, pop and pushNull still leave exactly one reference on the stack,
			// matching every other path into the end label.
			generator.dup();
			LabelInfo isNode = methodInfo.newLabel("isNode");
			generator.ifInstance(NodeInfo.class, isNode);
			compiler.generateDynamicError("The context item for @"
					+ attributeName.getDisplayName() + " is not a node",
					"XPDY0002", expression.getLocation(), false);
			generator.pop();
			generator.pushNull();
			generator.goTo(end);
			methodInfo.placeLabel(isNode);
		}

		// Check that the context item is an element node

		generator.dup();
		generator.checkClass(NodeInfo.class);
		generator.invokeInstanceMethod(NodeInfo.class, "getNodeKind");
		LabelInfo isElement = methodInfo.newLabel("isElement");
		generator.push(Type.ELEMENT);
		// 153 is the IFEQ comparison opcode
		generator.ifICmp(153, isElement.label());
		// Drops the context item and pushes null, so a non-element gives the same result as a
		// missing attribute.
		generator.pop();
		generator.pushNull();
		generator.goTo(end);
		methodInfo.placeLabel(isElement);

		// OK, we can do the getAttributeValue() the easy way, through a method
		// on NodeInfo

		generator.push(attributeName.getURI());
		generator.push(attributeName.getLocalPart());
		generator.invokeInstanceMethod(NodeInfo.class, "getAttributeValue",
				String.class, String.class);

		// Every path arrives here with one reference on the stack: the attribute value, or null.
		methodInfo.placeLabel(end);
		// Result is on the top of stack
		generator.dup();
		LabelInfo exists = methodInfo.newLabel("exists");
		// Null means no attribute; it is replaced by whatever onEmpty generates.
		generator.ifNonNull(exists.label());
		generator.pop();
		onEmpty.generate(generator);
		methodInfo.placeLabel(exists);

	}

	/**
	 * As compileToPrimitive, but the value is wrapped as xs:untypedAtomic, and null is left
	 * unchanged to stand for an empty result.
	 */
	@Override
	public void compileToItem(CompilerService compiler, Expression expression)
			throws CannotCompileException {
		FingerprintedQName attributeName = ((AttributeGetter) expression)
				.getAttributeName();
		Generator generator = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

		visitLineNumber(compiler, generator, expression);
		visitAnnotation(compiler, "AttGetterCompiler - item");

		compiler.generateGetContext();
		generator.invokeInstanceMethod(XPathContext.class, "getContextItem");
		LabelInfo end = methodInfo.newLabel("endAttGet");
		int requiredChecks = ((AttributeGetter) expression).getRequiredChecks();

		LabelInfo notTiny = methodInfo.newLabel("notTiny");
		generator.dup();
		generator.ifNotInstance(TinyElementImpl.class, notTiny);

		// context item is a TinyElementImpl
		generator.checkClass(TinyElementImpl.class);
		generator.push(attributeName.getFingerprint());
		generator.invokeInstanceMethod(TinyElementImpl.class,
				"getAttributeValue", int.class);
		generator.dup();
		// A missing attribute jumps to end with its null still on the stack, so no wrapper is
		// built.
		generator.ifNull(end.label());
		// Stack after each step: [s] then [s,u] then [u,s,u] then [u,u,s]; the constructor
		// consumes u and s and leaves the new u.
		generator.newInstance(UntypedAtomicValue.class);
		generator.dupX1();
		generator.swap();
		generator.invokeConstructor(UntypedAtomicValue.class,
				CharSequence.class);
		generator.goTo(end);

		// context item is some other kind of node, so special handling is
		// needed

		methodInfo.placeLabel(notTiny);

		// If the node check is required (bit 2), check that the context item is a node

		if ((requiredChecks & 2) != 0) {
			generator.dup();
			LabelInfo isNode = methodInfo.newLabel("isNode");
			generator.ifInstance(NodeInfo.class, isNode);
			compiler.generateDynamicError("The context item for @"
					+ attributeName.getDisplayName() + " is not a node",
					"XPDY0002", expression.getLocation(), false);
			generator.pop();
			generator.pushNull();
			generator.goTo(end);
			methodInfo.placeLabel(isNode);
		}

		// Check that the context item is an element node

		generator.dup();
		generator.checkClass(NodeInfo.class);
		generator.invokeInstanceMethod(NodeInfo.class, "getNodeKind");
		LabelInfo isElement = methodInfo.newLabel("isElement");
		generator.push(Type.ELEMENT);
		// 153 is the IFEQ comparison opcode
		generator.ifICmp(153, isElement.label());
		generator.pop();
		generator.pushNull();
		generator.goTo(end);
		methodInfo.placeLabel(isElement);

		// OK, we can do the getAttributeValue() the easy way, through a method
		// on NodeInfo

		generator.push(attributeName.getURI());
		generator.push(attributeName.getLocalPart());
		generator.invokeInstanceMethod(NodeInfo.class, "getAttributeValue",
				String.class, String.class);
		generator.dup();
		generator.ifNull(end.label());
		generator.newInstance(UntypedAtomicValue.class);
		generator.dupX1();
		generator.swap();
		generator.invokeConstructor(UntypedAtomicValue.class,
				CharSequence.class);
		generator.goTo(end);

		methodInfo.placeLabel(end);
		// Result is on the top of stack

	}

}
