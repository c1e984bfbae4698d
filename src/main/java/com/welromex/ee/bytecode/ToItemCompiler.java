/*
 * Generates the iterator, boolean and push forms of an expression whose own compiled form leaves
 * one Item on the operand stack, or null when the expression may be empty. Each form first calls
 * compileToItem, which subclasses supply, and then adds bytecode around that single value. The
 * iterator form wraps the value in a singleton iterator. The boolean form works out its effective
 * boolean value through runtime type tests, and the push form appends it to the current receiver.
 * A helper lets subclasses turn a null string argument into a zero-length string.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Expression compiler capable of implementing expressions as bytecode compiled methods.
 */
public abstract class ToItemCompiler extends ExpressionCompiler {

    /**
     * Builds the item and passes it to SingletonIterator.makeIterator, which consumes it and
     * leaves the iterator as the expression's value.
     */
    @Override
    public void compileToIterator(CompilerService compiler,
                                  Expression arg
                                    ) throws CannotCompileException {
        compileToItem(compiler, arg);
        Generator ga = compiler.getCurrentGenerator();
        ga.invokeStaticMethod(
                SingletonIterator.class, "makeIterator",
                Item.class);
    }

    @Override
    public void compileToBoolean(CompilerService compiler,
                                  Expression arg
                                    ) throws CannotCompileException {

        visitAnnotation(compiler, "ToItemCompiler-Boolean");

        compileToItem(compiler, arg);

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // The item goes into a local slot because each type test below loads it again; the slot is
        // released at the end label.
        int itemVar = methodInfo.allocateLocal(Item.class);
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

        ga.storeLocal(itemVar);
        LabelInfo lab = methodInfo.newLabel("lab");
        LabelInfo end = methodInfo.newLabel("endToitem");

        // Only a possibly empty expression can leave null here; null yields false (0) and skips
        // every type test.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            ga.loadLocal(itemVar);
            ga.ifNonNull(lab.label());
            ga.push(0);
            ga.goTo(end);
            methodInfo.placeLabel(lab);
        }

        // relationship value 4: the types are disjoint
        if (th.relationship(arg.getItemType(), BuiltInAtomicType.BOOLEAN) != 4) {
            // Each test that is emitted either computes the result and jumps to end or falls
            // through to the next test, so exactly one boolean reaches end. A test is left out at
            // compile time when the static type cannot overlap it; for a static xs:boolean, only
            // this test and the error path are emitted.
            ga.loadLocal(itemVar);
            ga.instanceOf(Type.getType(BooleanValue.class));
            LabelInfo notBoolean = methodInfo.newLabel("notBoolean");

            ga.ifZCmp(Opcodes.IFEQ, notBoolean.label());
            ga.loadLocal(itemVar);
            ga.checkClass(BooleanValue.class);
            ga.invokeInstanceMethod(BooleanValue.class,
                                    "getBooleanValue");
            ga.goTo(end);

            methodInfo.placeLabel(notBoolean);
        }

        // Numeric items are cast to the supertype AtomicValue and use its effectiveBooleanValue.
        if (th.relationship(arg.getItemType(), NumericType.getInstance()) != 4) {
            ga.loadLocal(itemVar);
            ga.instanceOf(Type.getType(NumericValue.class));
            LabelInfo notNumeric = methodInfo.newLabel("notNumeric");

            ga.ifFalse(notNumeric);
            ga.loadLocal(itemVar);
            ga.checkClass(AtomicValue.class);
            ga.invokeInstanceMethod(AtomicValue.class,
                                    "effectiveBooleanValue");
            ga.goTo(end);

            methodInfo.placeLabel(notNumeric);
        }

        // One StringValue instanceof check covers all three string-like types, and it is emitted
        // if any of them overlaps the static type. The result negates isZeroLength, so "" gives
        // false and "a" gives true.
        if (th.relationship(arg.getItemType(), BuiltInAtomicType.STRING) != 4 ||
            th.relationship(arg.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != 4 ||
            th.relationship(arg.getItemType(), BuiltInAtomicType.ANY_URI) != 4) {
            ga.loadLocal(itemVar);
            ga.instanceOf(Type.getType(StringValue.class));
            LabelInfo notString = methodInfo.newLabel("notString");
            ga.ifZCmp(Opcodes.IFEQ, notString.label());

            ga.loadLocal(itemVar);
            ga.checkClass(StringValue.class);
            ga.invokeInstanceMethod(StringValue.class,
                                    "isZeroLength");
            ga.not();
            ga.goTo(end);

            methodInfo.placeLabel(notString);
        }

        // Any node gives true without its content being examined.
        if (th.relationship(arg.getItemType(), AnyNodeTest.getInstance()) != 4) {
            ga.loadLocal(itemVar);
            ga.instanceOf(Type.getType(NodeInfo.class));
            LabelInfo notNode = methodInfo.newLabel("notNode");
            ga.ifZCmp(Opcodes.IFEQ, notNode.label());

            ga.push(true);
            ga.goTo(end);
            methodInfo.placeLabel(notNode);
        }

        // This is reached only when no emitted test matched, and it raises FORG0006 instead of
        // producing a value.
        compiler.generateDynamicError(
                "Effective boolean value is not defined for an item other than a boolean, number, string, or URI",
                "FORG0006", arg.getLocation(), false);
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(itemVar);
    }

    @Override
    public void compileToPush(CompilerService compiler,
                              Expression arg
                                ) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "ToItemCompilerPush");

        // The receiver is loaded before the item so that the stack reads [Receiver][Item], which
        // is the order append(Item) needs.
        compiler.generateGetReceiver();
        compileToItem(compiler, arg);

        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo pushDone = methodInfo.newLabel("pushDone");
        // On null, both the duplicated null and the receiver are popped, so nothing is appended
        // and the stack is balanced at pushDone.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo pushNonNull = methodInfo.newLabel("pushNonNull");
            ga.dup();
            ga.ifNonNull(pushNonNull.label());
            ga.pop();
            ga.pop();
            ga.goTo(pushDone);
            methodInfo.placeLabel(pushNonNull);
        }

        ga.invokeInstanceMethod(Receiver.class, "append", Item.class);
        methodInfo.placeLabel(pushDone);

    }

    /**
     * Expects a possibly null value on top of the stack. If the argument may be empty and the
     * value is null, it pops that value plus extraPops values beneath it, pushes "" and jumps to
     * returnLabel; with extraPops 1, two values are popped. A non-null value stays on the stack,
     * and nothing is emitted when the argument cannot be empty.
     */
    protected void returnZeroLengthStringIfNull(Expression arg, Generator ga,
                                                 GeneratedMethodInfo methodInfo, LabelInfo returnLabel, int extraPops) {
        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo stringArgNonNull = methodInfo.newLabel("stringArgNonNull");
            ga.dup();
            ga.ifNonNull(stringArgNonNull.label());
            for (int i=0; i<extraPops+1; i++) {
                ga.pop();
            }
            ga.push("");
            ga.goTo(returnLabel);

            methodInfo.placeLabel(stringArgNonNull);
        }
    }
}
