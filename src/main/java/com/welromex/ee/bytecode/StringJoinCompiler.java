/*
 * Generates bytecode for string-join over the first argument's sequence. It either streams each
 * item's string value and the separator to the current receiver as character events, or builds the
 * joined string in a FastStringBuffer. compileToPush streams only when isWithinNodeContent finds
 * an enclosing node constructor and, at run time, the receiver is a ComplexContentOutputter.
 * Otherwise it pushes one item produced by compileToItem or by the superclass. Both paths pull
 * items one at a time from a SequenceIterator held in a local, handle the first and second items
 * separately, and evaluate the separator once before looping over the rest.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.ParentNodeConstructor;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.StringValue;

/**
 * Compile byte code for the string-join() function.
 */
public class StringJoinCompiler extends ToStringCompiler {

	/**
	 * The streamed path is used only when the receiver is a ComplexContentOutputter building the
	 * content of a node that the call is statically within, where the characters join into one
	 * text node as the string would. Otherwise (any other receiver jumps to notInstanceOf) the
	 * whole joined string is built as one item and appended once.
	 */
	@Override
    public void compileToPush(CompilerService compiler, Expression expression)
			throws CannotCompileException {
		// Outside any node constructor the characters would not merge into a text node, so the
		// superclass push, which writes the whole string at once, is used instead.
		if (!isWithinNodeContent(expression)) {
			super.compileToPush(compiler, expression);
			return;
		}
		SystemFunctionCall fnc = (SystemFunctionCall)expression;
		Expression expr0 = fnc.getArg(0);
        Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

		visitAnnotation(compiler, "StringJoin-push");

        // notInstanceOf handles a receiver of another class at run time, and end follows every
        // path. notNull continues once a second item exists, and lastItemDone is the shared exit
        // that appends the trailing empty string.
        LabelInfo notInstanceOf = methodInfo.newLabel("notInstanceOf");
        LabelInfo end = methodInfo.newLabel("endSJ");
        LabelInfo notNull = methodInfo.newLabel("strJnotNull");
        LabelInfo lastItemDone = methodInfo.newLabel("strJlastItemDone");

        compiler.generateGetReceiver();
        // The receiver's class is only known at run time, so this test chooses between the
        // streamed code below and the single-item code at notInstanceOf.
        ga.ifNotInstance(ComplexContentOutputter.class, notInstanceOf);
        compiler.generateGetReceiver();
        // An empty string item goes out ahead of the characters, the counterpart of the one
        // appended after the last item, so the joined text is bounded on both sides.
        ga.getStaticField(StringValue.class, "EMPTY_STRING", StringValue.class);
        allocateStatic(compiler, expression.getLocation());
        ga.push(0);
        ga.invokeInstanceMethod(Receiver.class, "append", Item.class, Location.class, int.class);

        visitAnnotation(compiler, "StringJoin-iterate-first-arg-enter");
		compiler.compileToIterator(expr0);
        visitAnnotation(compiler, "StringJoin-iterate-first-arg-exit");
		// The iterator stays in a local because it is read once for the first item, once for the
		// second, and once per loop pass.
		int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
		ga.storeLocal(iterVar);

        visitLineNumber(compiler, ga, expression);
		ga.loadLocal(iterVar);
        ga.showObject(compiler, "SequenceIterator (SJ arg 0) A: ");
		ga.invokeInstanceMethod(SequenceIterator.class, "next");
		int itVar = methodInfo.allocateLocal(Item.class);
		ga.storeLocal(itVar);

		// if (first == null) return <empty>
		ga.loadLocal(itVar);
		// An empty sequence jumps to end with only the leading empty string written.
		ga.ifNull(end.label());

		// process first item
		ga.loadLocal(itVar);
        visitAnnotation(compiler, "StringJoin-process-first");
		ga.invokeInstanceMethod(Item.class, "getStringValueCS");
		int firstVar = methodInfo.allocateLocal(CharSequence.class);
		ga.storeLocal(firstVar);

		compiler.generateGetReceiver();
		ga.loadLocal(firstVar);
		allocateStatic(compiler, expression.getLocation());
		ga.push(0);
		ga.invokeInstanceMethod(Receiver.class, "characters",
                                CharSequence.class, Location.class, int.class);

		// if (second == null) return
		ga.loadLocal(iterVar);
        ga.showObject(compiler, "SequenceIterator (SJ arg 0) B: ");
		// itVar is reused for the second item so the loops below can keep overwriting the same
		// slot.
		ga.invokeInstanceMethod(SequenceIterator.class,"next");
        ga.storeLocal(itVar);
        ga.loadLocal(itVar);
		// After the last item, its characters are followed by a second empty string item, so that
		// an atomic value written next is separated from the joined string as it would be from one string.
		ga.ifNonNull(notNull.label());

        // Reached by falling through when there is no second item, or from either loop once next()
        // returns null.
        methodInfo.placeLabel(lastItemDone);
        visitAnnotation(compiler, "StringJoin-second-item-is-null");
        compiler.generateGetReceiver();
        ga.getStaticField(StringValue.class, "EMPTY_STRING",
                                          StringValue.class);
        allocateStatic(compiler, expression.getLocation());
        ga.push(0);
        ga.invokeInstanceMethod(Receiver.class, "append", Item.class,
                Location.class, int.class);

		ga.goTo(end);

		methodInfo.placeLabel(notNull);

        visitAnnotation(compiler, "StringJoin-process-second");

        // With one argument there is no separator: the second item is written here, and the loop
        // writes each further item directly.
        if (fnc.getArity() == 1) {
            // Process the n'th item
            ga.loadLocal(itVar);
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");

            compiler.generateGetReceiver();
            // The string value was computed before the receiver was loaded, so swap puts the
            // receiver beneath it in the order characters() expects.
            ga.swap();
            allocateStatic(compiler, expression.getLocation());
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "characters",
                                    CharSequence.class, Location.class, int.class);

            // Each pass fetches the next item into itVar; null leaves through lastItemDone,
            // otherwise its string value is written and control jumps back here.
            LabelInfo loop = methodInfo.placeNewLabel("loop");
            // process the (n + 1)'th item

            ga.loadLocal(iterVar);
            ga.invokeInstanceMethod(SequenceIterator.class,"next");
            ga.storeLocal(itVar);
            ga.loadLocal(itVar);
            ga.ifNull(lastItemDone.label());

            // join

            visitAnnotation(compiler, "StringJoin-process-next");
            ga.loadLocal(itVar);
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");

            compiler.generateGetReceiver();
            ga.swap();
            allocateStatic(compiler, expression.getLocation());
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "characters",
                                    CharSequence.class, Location.class, int.class);
            ga.goTo(loop);
        } else {
            // The separator is evaluated once, only after two items are known to exist, and an
            // empty separator argument becomes the empty string. For ("a","b","c") with ", " the
            // receiver sees a, ", ", b, ", ", c.
            compiler.compileToPrimitive(fnc.getArg(1), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            visitAnnotation(compiler, "StringJoin-push-else");
            int sepVar = methodInfo.allocateLocal(CharSequence.class);
            ga.storeLocal(sepVar);
            // for string-join, we need to do separator, first
            compiler.generateGetReceiver();
            ga.loadLocal(sepVar);
            allocateStatic(compiler, expression.getLocation());
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "characters",
                                    CharSequence.class, Location.class, int.class);

            compiler.generateGetReceiver();
            ga.loadLocal(itVar);
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            allocateStatic(compiler, expression.getLocation());
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "characters",
                                    CharSequence.class, Location.class, int.class);

            // Each pass writes the separator before the item, since the first item was already
            // written before the separator was evaluated.
            LabelInfo loop = methodInfo.placeNewLabel("loop");
            // process the n'th item

            ga.loadLocal(iterVar);
            ga.invokeInstanceMethod(SequenceIterator.class,"next");
            ga.storeLocal(itVar);
            ga.loadLocal(itVar);
            ga.ifNull(lastItemDone.label());

            // join

            compiler.generateGetReceiver();
            ga.loadLocal(sepVar);
            allocateStatic(compiler, expression.getLocation());
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "characters",
                                    CharSequence.class, Location.class, int.class);

            compiler.generateGetReceiver();
            ga.loadLocal(itVar);
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            allocateStatic(compiler, expression.getLocation());
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "characters",
                                    CharSequence.class, Location.class, int.class);
            ga.goTo(loop);
            methodInfo.releaseLocal(sepVar);
        }
        // Reached only by the jump from the receiver test; compileToItem builds the whole joined
        // string as one item, which is appended once.
        methodInfo.placeLabel(notInstanceOf);
        compiler.generateGetReceiver();
        compileToItem(compiler, expression);
        allocateStatic(compiler, expression.getLocation());
        ga.push(0);
        ga.invokeInstanceMethod(Receiver.class, "append", Item.class,
                                Location.class, int.class);
        methodInfo.placeLabel(end);
		methodInfo.releaseLocal(iterVar);
		methodInfo.releaseLocal(itVar);
        methodInfo.releaseLocal(firstVar);
	}

	/**
	 * Ask whether an expression is within the content of an element or document constructor,
	 * and not in a secondary result document started inside it.
	 */
	private static boolean isWithinNodeContent(Expression expression) {
		// Walks up the parent chain: the first ParentNodeConstructor gives true, while meeting a
		// ResultDocument or the top of the chain first gives false.
		for (Expression p = expression.getParentExpression(); p != null && !(p instanceof ResultDocument);
			 p = p.getParentExpression()) {
			if (p instanceof ParentNodeConstructor) {
				return true;
			}
		}
		return false;
	}

	@Override
    public void compileToPrimitive(CompilerService compiler,
			Expression expression,
			Class requiredClass,
			OnEmpty onEmpty)
					throws CannotCompileException {

		SystemFunctionCall fnc = (SystemFunctionCall)expression;
		Expression expr0 = fnc.getArg(0);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "StringJoin-Item");
        // end receives the result of each of the three outcomes: no items, exactly one item, or a
        // buffer built from two or more.
        LabelInfo end = methodInfo.newLabel("endSJ");
        LabelInfo notNull = methodInfo.newLabel("strJnotNull");
        LabelInfo notNull2 = methodInfo.newLabel("strJnotNull2");

        compiler.compileToIterator(expr0);
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "StringJoin-Item-1");
		int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
		ga.storeLocal(iterVar);

		// if (first == null) return <empty>
		ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");

		// dup keeps the item for use after the null test; on the null path pop discards it before
		// the empty result is pushed.
		ga.dup();
		ga.ifNonNull(notNull.label());
		ga.pop();

        // For an empty input the function either lets onEmpty decide what is pushed, or yields the
        // zero-length string.
        if (((StringJoin)fnc.getTargetFunction()).isReturnEmptyIfEmpty()) {
            onEmpty.generate(ga);
        } else {
            ga.push("");
        }
        ga.goTo(end);

        // Process first item
        methodInfo.placeLabel(notNull);

        ga.invokeInstanceMethod(Item.class, "getStringValueCS");
		int firstVar = methodInfo.allocateLocal(CharSequence.class);
		ga.storeLocal(firstVar);

		// if (second == null) return the first
		ga.loadLocal(iterVar);
		ga.invokeInstanceMethod(SequenceIterator.class,"next");
        // With exactly one item its string value is returned as is, so no buffer is allocated.
        ga.dup();
		ga.ifNonNull(notNull2.label());
		ga.pop();
        ga.loadLocal(firstVar);
        ga.goTo(end);

        methodInfo.placeLabel(notNull2);

        // With two or more items, the second item stays on the stack while a FastStringBuffer with
        // initial capacity 64 is created and seeded with the first string.
        ga.newInstance(Type.getType(FastStringBuffer.class));
        ga.dup();
        ga.push(64);
        ga.invokeConstructor( FastStringBuffer.class, int.class );

		int sbVar = methodInfo.allocateLocal(FastStringBuffer.class);
		ga.storeLocal(sbVar);

		ga.loadLocal(sbVar);
		ga.loadLocal(firstVar);
		ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);

        LabelInfo done = methodInfo.newLabel("doneSJ");

		int sepVar = -1;
        if (fnc.getArity() == 1) {
            // process the n'th item
            ga.loadLocal(sbVar);
            // swap puts the buffer under the pending item so that the item's string value becomes
            // the append argument.
            ga.swap();
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            ga.invokeInstanceMethod(FastStringBuffer.class, "append",
            		CharSequence.class);

        } else {
    		// The separator is compiled once into sepVar; sepVar stays -1 for one argument, which
    		// tells the loop to skip separators.
    		compiler.compileToPrimitive(((SystemFunctionCall)expression).getArg(1), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            sepVar = methodInfo.allocateLocal(CharSequence.class);
            ga.storeLocal(sepVar);

            // separator
            ga.loadLocal(sbVar);
            ga.loadLocal(sepVar);     //todo: optimize
            ga.invokeInstanceMethod(FastStringBuffer.class, "append",
            		CharSequence.class);

            // process the n'th item
            ga.loadLocal(sbVar);
            ga.swap();
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            ga.invokeInstanceMethod(FastStringBuffer.class, "append",
            		CharSequence.class);
        }

		// Each pass appends the separator, when there is one, then the next item's string value;
		// the dup keeps the item for the append after the null test.
		LabelInfo loop = methodInfo.placeNewLabel("loop");
		// process the n+1'th and subsequent items
		ga.loadLocal(iterVar);
		ga.invokeInstanceMethod(SequenceIterator.class,"next");
		ga.dup();
		ga.ifNull(done.label());

        ga.loadLocal(sbVar);
        if(sepVar >= 0) {
            // separator
            ga.loadLocal(sepVar);     //todo: optimize
            ga.invokeInstanceMethod(FastStringBuffer.class, "append",
            		CharSequence.class);
            ga.loadLocal(sbVar);
        }
        ga.swap();

        ga.invokeInstanceMethod(Item.class, "getStringValueCS");

        ga.invokeInstanceMethod(FastStringBuffer.class, "append",
        		CharSequence.class);
        ga.goTo(loop);

        // The null left by the final dup is popped before the buffer is condensed into the result.
        // For ("x","y") with "-" the buffer holds x, -, y, giving "x-y".
        methodInfo.placeLabel(done);
        ga.pop();
        ga.loadLocal(sbVar);
        ga.invokeInstanceMethod(FastStringBuffer.class, "condense");

		methodInfo.placeLabel(end);
		methodInfo.releaseLocal(iterVar);
		methodInfo.releaseLocal(sbVar);
		methodInfo.releaseLocal(sepVar);
		// Every branch leaves a CharSequence, or whatever onEmpty pushed, at end; toString is
		// added only when the caller asks for a String.
		if (requiredClass == String.class) {
			ga.invokeInstanceMethod(Object.class, "toString");
		}
	}

}
