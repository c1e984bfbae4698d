/*
 * Generates bytecode that atomizes the value of a base expression in three forms: one item, a
 * string or char sequence for an untyped atomizer, or an iterator. Each form first compiles the
 * base expression through the compiler service, which leaves its value on the operand stack. It
 * then emits calls that turn that value into atomic values. A null item stands for the empty
 * sequence, and other primitive targets go to the superclass.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.value.Cardinality;

/**
 * This class implements compilation of an Atomizer expression.
 */

public class AtomizerCompiler extends ToIteratorCompiler {

	@Override
	public void compileToItem(CompilerService compiler, Expression expression)
			throws CannotCompileException {
		Atomizer exp = (Atomizer) expression;
		Expression arg = ((Atomizer) expression).getBaseExpression();
		Generator generator = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		visitAnnotation(compiler, "AtomizerCompiler-Item");
		visitLineNumber(compiler, generator, expression);

		// evaluate the argument

		compiler.compileToItem(arg);

		// value can be empty sequence if allowed by cardinality

		boolean allowEmpty = Cardinality.allowsZero(exp.getCardinality());
		LabelInfo end = methodInfo.newLabel("endAtomizer");
		if (allowEmpty) {
			// The null test consumes the duplicate, so a null item stays on the stack as the empty
			// result when the branch jumps to the end label.
			generator.dup();
			generator.ifNull(end.label());
		}
		// atomize yields the item's atomic sequence and head takes its first member, so an item
		// with several atoms gives only the first.
		generator.invokeInstanceMethod(Item.class, "atomize");
		generator.invokeInstanceMethod(AtomicSequence.class, "head");
		methodInfo.placeLabel(end);
	}

	@Override
	public void compileToPrimitive(CompilerService compiler,
			Expression expression, Class requiredClass, OnEmpty onEmpty)
			throws CannotCompileException {
		// Only String or CharSequence targets on an untyped atomizer take this path, using the
		// item's string value; every other case goes to the superclass.
		if ((requiredClass == String.class || requiredClass == CharSequence.class)
				&& ((Atomizer) expression).isUntyped()) {
			Atomizer exp = (Atomizer) expression;
			Expression arg = ((Atomizer) expression).getBaseExpression();
			Generator generator = compiler.getCurrentGenerator();
			GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
			visitAnnotation(compiler, "AtomizerCompiler-String");
			visitLineNumber(compiler, generator, expression);
			boolean allowEmpty = Cardinality.allowsZero(exp.getCardinality());
			compiler.compileToItem(arg);
			LabelInfo exit = null;
			if (allowEmpty) {
				LabelInfo notNull = methodInfo.newLabel("ACstrNotNull");
				generator.dup();
				// A non-null item skips ahead, while a null one falls into the empty-result code
				// emitted for the onEmpty policy, which ends at the exit label.
				generator.ifNonNull(notNull.label());

				exit = methodInfo.newLabel("itemToStringExit");
				handleEmptyStringResult(onEmpty, generator, methodInfo, exit);
				methodInfo.placeLabel(notNull);
			}
			generator.invokeInstanceMethod(Item.class, "getStringValueCS");
			if (requiredClass == String.class) {
				// getStringValueCS leaves a CharSequence, so only a String target needs toString.
				generator.invokeInstanceMethod(Object.class, "toString");
			}
			if (exit != null) {
				methodInfo.placeLabel(exit);
			}
		} else {
			super.compileToPrimitive(compiler, expression, requiredClass,
					onEmpty);
		}
	}

	@Override
	public void compileToIterator(CompilerService compiler, Expression expression)
			throws CannotCompileException {
		Expression arg = ((Atomizer) expression).getBaseExpression();
		Generator generator = compiler.getCurrentGenerator();
		compiler.getConfiguration().getTypeHierarchy();
		compiler.getCurrentMethod();
		visitAnnotation(compiler, "AtomizerCompiler-Itr");

		boolean untyped = ((Atomizer) expression).isUntyped();
		compiler.compileToIterator(arg);
		// True only for an untyped atomizer whose base expression has a node test as its static
		// item type.
		generator.push(untyped && arg.getItemType() instanceof NodeTest);
		generator.invokeStaticMethod(Atomizer.class, "getAtomizingIterator",
				SequenceIterator.class, boolean.class);

	}

}
