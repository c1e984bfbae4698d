/*
 * Emits JVM bytecode that rebuilds the value of a Saxon Literal at run time, in whichever form the
 * calling compiler asks for: a single item, a primitive Java value, an iterator, a constant
 * effective boolean value, or items appended to the current receiver. Each entry point takes the
 * current Generator from the CompilerService and emits its instructions in sequence. Small atomic
 * values are rebuilt inline from constants, while other values are handed to the inherited
 * allocateStatic. compileToPrimitive reuses compileToItem when a string is needed from a
 * non-string literal, and compileToIterator reuses it for single items.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * Holds no fields, so everything used during compilation comes from the CompilerService passed to
 * each method.
 */
public class LiteralCompiler extends ExpressionCompiler {


    public LiteralCompiler() {
        // nothing to do
    }

    /**
     * Generate code to compile an expression returning a singleton item.
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression expr) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "LiteralCompiler-item");
        visitLineNumber(compiler, ga, expr);
        Item item;
        try {
            // asItem fails on a sequence of two or more items, which cannot be delivered as one
            // item, so compilation is refused; an empty sequence yields null instead.
            item = SequenceTool.asItem(((Literal) expr).getValue());
        } catch (XPathException err) {
            throw new CannotCompileException(expr, "compileItem on non-singleton");
        }
        if (item == null) {
            // The empty sequence is represented at run time by a null item reference.
            ga.pushNull();
            return;
        } else if (item instanceof AtomicValue) {
            // Dispatch is on the item type's fingerprint; any fingerprint other than these five
            // goes to allocateStatic below.
            int type = ((AtomicValue) item).getItemType().getFingerprint();
            switch (type) {
                case StandardNames.XS_BOOLEAN: {
                    ga.push(((BooleanValue) item).getBooleanValue());
                    // The boolean is pushed as a primitive and turned into an item by the static
                    // BooleanValue.get, so no constant object needs storing.
                    ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
                    return;
                }
                case StandardNames.XS_STRING: {
                    String s = item.getStringValue();
                    // The zero-length string reuses the shared StringValue.EMPTY_STRING field
                    // instead of storing a new constant.
                    if (s.isEmpty()) {
                        ga.getStaticField(StringValue.class, "EMPTY_STRING", StringValue.class);
                    } else {
                        // A new StringValue is built from the plain string, so the stored constant
                        // holds only the string content.
                        allocateStatic(compiler, new StringValue(s));
                    }
                    return;
                }
                case StandardNames.XS_INTEGER: {
                    // Integers are stored unchanged as constants rather than rebuilt from a
                    // primitive, unlike float and double below.
                    allocateStatic(compiler, item);
                    return;
                }
                case StandardNames.XS_FLOAT: {
                    // new leaves an uninitialised FloatValue, and dup keeps a second reference so
                    // one survives the constructor call. The float constant is then the
                    // constructor argument, and the surviving reference is the result.
                    ga.newInstance(Type.getType(FloatValue.class));
                    ga.dup();
                    ga.push(((FloatValue) item).getFloatValue());
                    ga.invokeConstructor(FloatValue.class, float.class);
                    return;
                }
                case StandardNames.XS_DOUBLE: {
                    // Same new, dup, constant and constructor pattern as for xs:float, with a
                    // double argument.
                    ga.newInstance(Type.getType(DoubleValue.class));
                    ga.dup();
                    ga.push(((DoubleValue) item).getDoubleValue());
                    ga.invokeConstructor(DoubleValue.class, double.class);
                    return;
                }
                default: {
                    // no action
                }
            }
        }
        // Reached for atomic types not handled above and for every non-atomic item; the item
        // itself becomes a stored constant.
        allocateStatic(compiler, item);
    }

    /**
     * Generate code to compile an expression delivering a primitive value.
     */

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expr,
                                   Class required, OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "LiteralCompiler-Primitive");
        visitLineNumber(compiler, ga, expr);
        Literal literal = (Literal) expr;
        // An empty literal delegates to the caller's OnEmpty policy, so what is pushed depends on
        // what the caller passed.
        if (Literal.isEmptySequence(expr)) {
            onEmpty.generate(ga);
        } else if (required == double.class) {
            ga.push(((DoubleValue) literal.getValue()).getDoubleValue());
        } else if (required == float.class) {
            ga.push(((FloatValue) literal.getValue()).getFloatValue());
        } else if (required == String.class || required == CharSequence.class) {
            GroundedValue value = ((Literal) expr).getValue();
            if (value instanceof StringValue) {
                // A string literal becomes a Java String constant directly, with no item built at
                // run time.
                ga.push(((StringValue) value).getStringValue());
            } else {
                // A non-string literal is built as an item and its string value is taken at run
                // time.
                compileToItem(compiler, expr);
                ga.invokeInstanceMethod(Item.class, "getStringValue");
            }
        } else if (required == long.class) {
            try {
                GroundedValue value = ((Literal) expr).getValue();
                // longValue is declared to throw XPathException; any such failure aborts
                // compilation.
                ga.push(((IntegerValue) value).longValue());
            } catch (XPathException e) {
                throw new CannotCompileException();
            }
        } else if (required == int.class) {
            try {
                GroundedValue value = ((Literal) expr).getValue();
                ga.push(((IntegerValue) value).longValue());
                // The long is narrowed with the JVM long-to-int conversion, which keeps the low 32
                // bits; for example 4294967297 becomes 1.
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            } catch (XPathException e) {
                throw new CannotCompileException();
            }
        } else {
            // Any other required class, such as boolean, is not handled here, and compilation is
            // refused.
            throw new CannotCompileException();
        }
    }

    /**
     * Generate code to compile an expression returning a sequence as an iterator.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expr) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "LiteralCompiler-itr");
        visitLineNumber(compiler, ga, expr);
        GroundedValue value = ((Literal) expr).getValue();
        // An empty value needs no stored constant; EmptyIterator.getInstance is called at run time
        // instead.
        if (value.getLength() == 0) {
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
        } else if (value instanceof Item) {
            compileToItem(compiler, expr);
            ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
        } else {
            // Sequences of two or more items are stored whole, and a new iterator is obtained each
            // time the code runs.
            allocateStatic(compiler, value);
            ga.invokeInstanceMethod(Sequence.class, "iterate");
        }
    }

    /**
     * Generate code to compile an expression using its boolean value
     *
     * @param compiler the compiler service
     * @param expr     The expression that is to be evaluated
     * @throws CannotCompileException if the effective boolean value of the literal cannot be computed
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expr) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitLineNumber(compiler, ga, expr);
        GroundedValue value = ((Literal) expr).getValue();
        try {
            // The effective boolean value is computed now, at compile time, so the generated code
            // is just a boolean constant. A value whose effective boolean value is an error
            // refuses compilation instead of raising the error at run time.
            boolean b = ExpressionTool.effectiveBooleanValue(value.iterate());
            ga.push(b);
        } catch (XPathException e) {
            throw new CannotCompileException(expr);
        }
    }

    /**
     * Generate code that pushes the items of the literal to the current receiver
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expr) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expr);
        // The receiver is kept in a local because the operand stack is needed for the iterator and
        // each item inside the loop.
        compiler.generateGetReceiver();
        int outVar = methodInfo.allocateLocal(SequenceReceiver.class);
        ga.storeLocal(outVar);
        GroundedValue value = ((Literal) expr).getValue();
        // The whole literal, even a single item or an empty sequence, is stored as a constant and
        // iterated.
        allocateStatic(compiler, value);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
        int seqVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(seqVar);
        LabelInfo end = methodInfo.newLabel("endLit");
        // The loop label sits before the next() call, so each pass fetches one item; a null from
        // next() ends the loop.
        LabelInfo loop = methodInfo.placeNewLabel("loop");
        ga.loadLocal(seqVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // dup keeps the item on the stack after ifNull consumes one copy; on the exit path, that
        // leftover copy is the null popped after the end label.
        ga.dup();
        ga.ifNull(end.label());
        ga.loadLocal(outVar);
        // swap puts the receiver below the item so that the receiver becomes the target of append,
        // with the item as first argument, followed by an unknown location and a fixed int
        // argument.
        ga.swap();
        allocateStatic(compiler, ExplicitLocation.UNKNOWN_LOCATION);
        ga.push(524288);
        ga.invokeInstanceMethod(Receiver.class, "append", Item.class, Location.class, int.class);
        ga.goTo(loop);
        methodInfo.placeLabel(end);
        // Removes the duplicated null left by the final next() call, so the stack is balanced when
        // the loop exits.
        ga.pop();
        methodInfo.releaseLocal(outVar);
        methodInfo.releaseLocal(seqVar);
    }

}
