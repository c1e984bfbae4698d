/*
 * Generates the item, push and boolean forms of an expression whose own compiled form is a
 * SequenceIterator; subclasses supply compileToIterator. The item form takes the first item only.
 * The push form loops over every item and appends each one to the current receiver. The boolean
 * form tests the first item against the types the static type can overlap. For boolean, numeric
 * and string items of a sequence that may hold several items, it also requires that no second item
 * exists and raises FORG0006 if one does.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.LoopBodyGenerator;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

public abstract class ToIteratorCompiler extends ExpressionCompiler {
    /**
     * Builds the iterator through the compiler service rather than through this class. next() then
     * leaves the first item, or null for an empty sequence, and later items are never read.
     */
    @Override
    public void compileToItem(CompilerService compiler,
            Expression arg) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        compiler.compileToIterator(arg);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        visitAnnotation(compiler, "ToIteratorCompilerPush");

        compileToIterator(compiler, expression);
        // The loop body receives the current item on the stack and must consume it; here the item
        // becomes the first argument of append.
        compiler.generateLoop(new LoopBodyGenerator() {
            @Override
            public void generateLoopBody(CompilerService info) {
                Generator ga = info.getCurrentGenerator();
                // Stack: [Item]
                info.generateGetReceiver();
                // Stack: [Item][Receiver]
                ga.swap();
                // Stack: [Receiver][Item]
                allocateStatic(info, expression.getLocation());
                // This constant is passed unchanged as the int third argument of append, after the
                // location pushed by allocateStatic.
                ga.push(524288);
                ga.invokeInstanceMethod(
                        Receiver.class, "append",
                        Item.class, Location.class, int.class);
            }
        });
    }

    @Override
    public void compileToBoolean(
            CompilerService compiler, Expression arg)
            throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

        LabelInfo end = methodInfo.newLabel("endToIterB");
        LabelInfo checkNoMoreItems = methodInfo.newLabel("checkNoMoreItems");
        LabelInfo error = methodInfo.newLabel("error");
        LabelInfo returnFalse = methodInfo.newLabel("false");
        // Set by each branch that jumps to checkNoMoreItems, so that label and its code are
        // emitted only when some branch uses it.
        boolean needToCheckForMore = false;

        visitAnnotation(compiler,
                        "ToIteratorCompiler.compileToBoolean(" + arg + ")");

        compileToIterator(compiler, arg);

        // Get the first item in the sequence
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        // One copy of the iterator is saved in iterVar for the later second-item check, and the
        // other copy is consumed by next().
        ga.dup();
        ga.storeLocal(iterVar);
        ga.invokeInstanceMethod(
                SequenceIterator.class, "next");
        int itemVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(itemVar);

        // An empty sequence gives false and skips every type test.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test if empty");
            LabelInfo notEmptySequence = methodInfo.newLabel("notEmptySequence");

            ga.loadLocal(itemVar);
            ga.ifNonNull(notEmptySequence.label());
            ga.push(false);
            ga.goTo(end);

            methodInfo.placeLabel(notEmptySequence);
        }

        // relationship value 4: the types are disjoint
        if (th.relationship(arg.getItemType(), BuiltInAtomicType.BOOLEAN) != 4) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test boolean value");
            ga.loadLocal(itemVar);
            LabelInfo notBoolean = methodInfo.newLabel("notBoolean");
            ga.ifNotInstance(BooleanValue.class, notBoolean);
            ga.loadLocal(itemVar);
            ga.checkClass(BooleanValue.class);
            ga.invokeInstanceMethod(BooleanValue.class,
                                    "getBooleanValue");
            // When several items are possible, the boolean is not final yet: checkNoMoreItems must
            // first confirm that there is no second item.
            if (Cardinality.allowsMany(arg.getCardinality())) {
                needToCheckForMore = true;
                ga.goTo(checkNoMoreItems);
            } else {
                ga.goTo(end);
            }
            methodInfo.placeLabel(notBoolean);
        }

        if (th.relationship(arg.getItemType(), NumericType.getInstance()) != 4) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test numeric value");
            ga.loadLocal(itemVar);
            LabelInfo notNumeric = methodInfo.newLabel("notNumeric");
            ga.ifNotInstance(NumericValue.class, notNumeric);
            // Only double and float values can be NaN, so this test is emitted only if the static
            // type may be one of them; NaN gives false.
            if (th.relationship(arg.getItemType(), BuiltInAtomicType.DOUBLE) != 4 ||
                th.relationship(arg.getItemType(), BuiltInAtomicType.FLOAT) != 4) {
                visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test for NaN");
                ga.loadLocal(itemVar);
                ga.checkClass(AtomicValue.class);
                ga.invokeInstanceMethod(AtomicValue.class,
                                        "isNaN");
                LabelInfo notNaN = methodInfo.newLabel("notNaN");
                ga.ifFalse(notNaN);
                ga.push(false);
                if (Cardinality.allowsMany(arg.getCardinality())) {
                    needToCheckForMore = true;
                    ga.goTo(checkNoMoreItems);
                } else {
                    ga.goTo(end);
                }
                methodInfo.placeLabel(notNaN);
            }
            // Other numbers are compared with zero. A compareTo result of 0 jumps to numericZero
            // and gives false, so 0 and 0.0 give false, while 2.5 or -1 give true.
            ga.loadLocal(itemVar);
            ga.checkClass(NumericValue.class);
            ga.push(0L);
            ga.invokeInstanceMethod(NumericValue.class, "compareTo",
                                    long.class);
            LabelInfo numericZero = methodInfo.newLabel("numericZero");
            ga.ifZCmp(Opcodes.IFEQ, numericZero.label());
            ga.push(true);
            if (Cardinality.allowsMany(arg.getCardinality())) {
                needToCheckForMore = true;
                ga.goTo(checkNoMoreItems);
            } else {
                ga.goTo(end);
            }
            methodInfo.placeLabel(numericZero);
            ga.push(false);
            if (Cardinality.allowsMany(arg.getCardinality())) {
                needToCheckForMore = true;
                ga.goTo(checkNoMoreItems);
            } else {
                ga.goTo(end);
            }
            methodInfo.placeLabel(notNumeric);
        }

        // A StringValue gives the negation of isZeroLength, so only a zero-length string gives
        // false.
        if (th.relationship(arg.getItemType(), BuiltInAtomicType.STRING) != 4 ||
            th.relationship(arg.getItemType(), BuiltInAtomicType.ANY_URI) != 4 ||
            th.relationship(arg.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != 4) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test string value");
            ga.loadLocal(itemVar);
            LabelInfo notString = methodInfo.newLabel("notString");
            ga.ifNotInstance(StringValue.class, notString);
            ga.loadLocal(itemVar);
            ga.checkClass(StringValue.class);
            ga.invokeInstanceMethod(StringValue.class,
                                    "isZeroLength");
            ga.not();
            if (Cardinality.allowsMany(arg.getCardinality())) {
                needToCheckForMore = true;
                ga.goTo(checkNoMoreItems);
            } else {
                ga.goTo(end);
            }
            methodInfo.placeLabel(notString);
        }

        // A node as the first item gives true and jumps straight to end, so later items are not
        // checked. For relationship values 0 and 2, the item is taken to be a node with no runtime
        // test. For 4, reaching here always leads to the error. Any other value tests for NodeInfo
        // and raises the error otherwise.
        int relToNode = th.relationship(arg.getItemType(), AnyNodeTest.getInstance());
        if (relToNode != 0 && relToNode != 2) {
            if (relToNode != 4) {
                visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test node existence");
                ga.loadLocal(itemVar);
                ga.ifNotInstance(NodeInfo.class, error);
                ga.push(true);
                ga.goTo(end);
            } else {
                ga.goTo(error);
            }
        } else {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): node exists");
            ga.push(true);
            ga.goTo(end);
        }

        // Calls next() again on the saved iterator. Null means the sequence held one item, and the
        // boolean already computed stays as the result at end. A second item leads to the error
        // below.
        if (needToCheckForMore) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): check no more items");
            methodInfo.placeLabel(checkNoMoreItems);
            ga.loadLocal(iterVar);
            ga.invokeInstanceMethod(
                    SequenceIterator.class, "next");
            ga.ifNull(end.label());
            ga.pop();   // remove the item from the head of the stack
            // fall through to error
        }

        // Reached from the node section, when the first item matched none of the earlier tests and
        // is not a node, or from a second item found by checkNoMoreItems.
        methodInfo.placeLabel(error);
        compiler.generateDynamicError(
                "Effective boolean value is not defined",
                "FORG0006", arg.getLocation(), false);
        methodInfo.placeLabel(returnFalse);
        ga.push(false);

        visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): return");
        // Every successful path meets here with one boolean on the stack. Both locals are released
        // only after all branches that read them have been emitted.
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(itemVar);
    }

}
