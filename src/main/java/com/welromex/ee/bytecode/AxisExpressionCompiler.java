/*
 * Compiles an axis step into bytecode that leaves a node iterator on the operand stack. The
 * generated code loads the context item, raises XPDY0002 if it may be absent and is null, then
 * casts it to NodeInfo. iterate then emits the iterateAxis call. When the static context type is
 * not known to be a node, the cast and the call run inside a ClassCastException handler that
 * reports XPTY0004. iterate is static and only needs the context node already on the stack.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * This class compiles the AxisExpression, which selects a set of nodes
 * related to the context node
 */

public class AxisExpressionCompiler extends ToIteratorCompiler {

	/**
	 * Compile expression to an iterator
	 */

	@Override
	public void compileToIterator(CompilerService compiler,
			Expression expression) throws CannotCompileException {
		final int axis = ((AxisExpression) expression).getAxis();
		final NodeTest test = ((AxisExpression) expression).getNodeTest();
		Generator generator = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		visitLineNumber(compiler, generator, expression);
		visitAnnotation(compiler, "AxisExpressionCompiler - iterate");

		// If the static type of the context item is not a subtype of node(),
		// a ClassCastException on the context item is caught and reported
		// as a dynamic error.

		compiler.generateGetContext();
		generator.invokeInstanceMethod(XPathContext.class, "getContextItem");
		// Check for null context item, if appropriate

		LabelInfo end = null;
		if (((AxisExpression) expression).isContextPossiblyUndefined()) {
			LabelInfo lab = methodInfo.newLabel("lab");
			end = methodInfo.newLabel("endAxis");
			generator.dup();
			// A non-null context item jumps past the error; this check is emitted only when the
			// expression says the context may be undefined.
			generator.ifNonNull(lab.label());
			compiler.generateDynamicError("The context item for axis step "
					+ expression.toString() + " is absent", "XPDY0002",
					expression.getLocation(), false);
			methodInfo.placeLabel(lab);

		}

		TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

		ItemType contextItemType = ((AxisExpression) expression)
				.getContextItemType();
		// A null static context type, or one not proven to be a node type, takes the guarded path
		// below.
		if (contextItemType != null
				&& th.isSubType(
						((AxisExpression) expression).getContextItemType(),
						AnyNodeTest.getInstance())) {
			generator.checkClass(NodeInfo.class);
			iterate(compiler, axis, test);
		} else {
			LabelInfo endTry = methodInfo.newLabel("endTryAxisExpr");
			LabelInfo tryStart = methodInfo.newLabel("L0");
			LabelInfo tryEnd = methodInfo.newLabel("L1");
			LabelInfo handler = methodInfo.newLabel("L2");
			// The handler covers only the code between tryStart and tryEnd, so a failed cast to
			// NodeInfo lands on the dynamic error rather than escaping as a Java exception.
			generator.visitTryCatchBlock(tryStart, tryEnd, handler,
					"java/lang/ClassCastException");
			methodInfo.placeLabel(tryStart);

			generator.checkClass(NodeInfo.class);
			iterate(compiler, axis, test);

			methodInfo.placeLabel(tryEnd);
			// The normal path jumps over the handler so the error code runs only after a caught
			// cast failure.
			generator.goTo(endTry.label());
			methodInfo.placeLabel(handler);
			visitAnnotation(compiler, "Catch");
			compiler.generateDynamicError("The context item for axis step "
					+ expression.toString() + " is not a node", "XPTY0004",
					expression.getLocation(), true);
			methodInfo.placeLabel(endTry);
		}

		if (end != null) {
			methodInfo.placeLabel(end);
		}
	}

	/**
	 * Output code to generate the iterator for the required axis/ nodetest
	 * combination. This assumes the context node is already on the stack
	 * 
	 * @param compiler
	 *            the compiler service
	 * @param axis
	 *            the axis
	 * @param test
	 *            the NodeTest
	 */

	public static void iterate(CompilerService compiler, int axis,
			NodeTest test) {
		Generator generator = compiler.getCurrentGenerator();

		visitAnnotation(compiler,
				"AxisExpressionCompiler - static method: iterate");

		// A missing test or the any-node test needs no filter, so the one-argument iterateAxis is
		// used.
		if (test == null || test == AnyNodeTest.getInstance()) {
			generator.push(axis);
			generator.invokeInstanceMethod(NodeInfo.class, "iterateAxis",
					byte.class);
		} else {
			if (test instanceof NodeKindTest) {
				int kind = test.getPrimitiveType();
				// The axis is pushed before the test because the stack must hold node, axis, test
				// in the order iterateAxis takes its receiver and arguments.
				generator.push(axis);
				// Each of the seven node kinds maps to the matching shared NodeKindTest constant,
				// so no test object is allocated; for example an element test loads
				// NodeKindTest.ELEMENT.
				switch (kind) {
				case Type.ELEMENT:
					generator.getStaticField(NodeKindTest.class, "ELEMENT",
							NodeKindTest.class);
					break;
				case Type.ATTRIBUTE:
					generator.getStaticField(NodeKindTest.class, "ATTRIBUTE",
							NodeKindTest.class);
					break;
				case Type.TEXT:
					generator.getStaticField(NodeKindTest.class, "TEXT",
							NodeKindTest.class);
					break;
				case Type.PROCESSING_INSTRUCTION:
					generator.getStaticField(NodeKindTest.class,
							"PROCESSING_INSTRUCTION", NodeKindTest.class);
					break;
				case Type.COMMENT:
					generator.getStaticField(NodeKindTest.class, "COMMENT",
							NodeKindTest.class);
					break;
				case Type.DOCUMENT:
					generator.getStaticField(NodeKindTest.class, "DOCUMENT",
							NodeKindTest.class);
					break;
				case Type.NAMESPACE:
					generator.getStaticField(NodeKindTest.class, "NAMESPACE",
							NodeKindTest.class);
					break;
				default:
					// Any other primitive kind stops compilation here rather than emitting code.
					throw new AssertionError();
				}
				generator.invokeInstanceMethod(NodeInfo.class, "iterateAxis",
						byte.class, NodeTest.class);
			} else {
				generator.push(axis);
				// For general node tests, allocateStatic emits the code that supplies the test
				// object as the second iterateAxis argument.
				allocateStatic(compiler, test);
				generator.showMessage(compiler, "calling iterateAxis");
				generator.invokeInstanceMethod(NodeInfo.class, "iterateAxis",
						byte.class, NodeTest.class);
				generator
						.showMessage(compiler, "returning axis iterator");
			}
		}
	}

}
