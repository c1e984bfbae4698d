/*
 * Extends ASM's GeneratorAdapter with helpers for emitting a method body: jumps to LabelInfo
 * targets, reflection-checked calls, constructors and field reads, string concatenation and
 * optional trace output. The constructor asks the ClassVisitor for a new method writer and wraps
 * it, optionally declaring a Saxon XPathException. Reflective lookups resolve methods,
 * constructors and fields from Class objects at generation time and turn a missing member into an
 * AssertionError. The debug helpers emit code only when the CompilerService reports debug
 * bytecode, and that code calls ByteCodeTrace at run time. Slots below firstLocal are treated as
 * arguments and go through loadArg/storeArg, while higher slots are checked locals.
 */
package com.welromex.ee.bytecode.util;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

import java.lang.reflect.Modifier;

public class Generator extends GeneratorAdapter {

    public Generator(int access, Method method, boolean throwsXPathException, ClassVisitor cv) {
        // The generic signature is passed as null; when throwsXPathException is set, the method
        // declares the single exception internal name held in exceptionList.
        super(Opcodes.ASM4, cv.visitMethod(
                access,
                method.getName(),
                method.getDescriptor(),
                null,
                throwsXPathException ? exceptionList : null),
                access, method.getName(), method.getDescriptor());
    }

    /**
     * instanceOf replaces the reference on the stack with 1 or 0, so IFNE jumps when the object is
     * an instance; fetching the label through label() also marks it used.
     */
    public void ifInstance(Class theClass, LabelInfo label){
        instanceOf(Type.getType(theClass));
        ifZCmp(Opcodes.IFNE, label.label());
    };

    /**
     * IFEQ jumps when the reference is not an instance, and also when it is null, since instanceof
     * yields 0 for null.
     */
    public void ifNotInstance(Class theClass, LabelInfo label){
        instanceOf(Type.getType(theClass));
        ifZCmp(Opcodes.IFEQ, label.label());
    };


    public void goTo (LabelInfo labelInfo) {
        goTo(labelInfo.label());
    }

    /**
     * The cast picks the push(String) overload, which emits a null constant.
     */
    public void pushNull(){
        push((String)null);
    }

    public void ifTrue(LabelInfo label){
        ifZCmp(Opcodes.IFNE, label.label());
    };
    public void ifFalse(LabelInfo label){
        ifZCmp(Opcodes.IFEQ, label.label());
    };

    /**
     * Pops two references and jumps when they are the same object, compared by identity rather
     * than equals.
     */
    public void ifSameObject(LabelInfo label) {
        mv.visitJumpInsn(Opcodes.IF_ACMPEQ, label.label());
    }

    public void ifNotSameObject(LabelInfo label) {
        mv.visitJumpInsn(Opcodes.IF_ACMPNE, label.label());
    }

    /**
     * Emits a checkcast on the reference on top of the stack; primitives are rejected because
     * checkcast only applies to reference types.
     */
    public void checkClass(Class theClass) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot do checkClass against a primitive type");
        }
        checkCast(Type.getType(theClass));
    }

    // Adds a comment to the bytecode in the form of a named label - useful
    // for troubleshooting and reading the bytecode
    public void addComment(CompilerService compiler, String message) {
        // When debugging is off nothing is emitted, so the method's bytecode is unchanged.
        if (compiler.isDebugByteCode()) {
            final NamedLabel label = new NamedLabel();
            label.setName("%"+message);
            super.visitLabel(label);
        }
    }

    /**
     * Pushes the message on the current generator, then calls ByteCodeTrace.showMessage at run
     * time; nothing is emitted unless debug bytecode is on.
     */
    public void showMessage(CompilerService compiler, String message) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(message);
            invokeStaticMethod(ByteCodeTrace.class, "showMessage", String.class);
        }
    }

    // Generate dynamic bytecode to show the object at the top of the stack.
    public void showObject(CompilerService compiler, String label) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            // Stack trace, with o the object: dup gives o,o; pushing the label and swapping gives
            // o,label,o; a further dup lets ifNull test a copy. Both branches call
            // showObjectVariable with the label and either o.toString() or the text null, leaving
            // only the original o, so the caller's stack is unchanged.
            ga.dup();
            ga.push(label);
            ga.swap();
            ga.dup();
            GeneratedMethodInfo methodInfo =
                    compiler.getCurrentMethod();
            LabelInfo nullLab =
                    methodInfo.newLabel("nullCheck");
            LabelInfo exitLab =
                    methodInfo.newLabel("exitShowObject");
            ga.ifNull(nullLab.label());
            ga.invokeInstanceMethod(Object.class, "toString");
            invokeStaticMethod(ByteCodeTrace.class, "showObjectVariable", String.class, String.class);
            ga.goTo(exitLab);
            // nullLab is placed after the goto, so only the null branch reaches it; there the
            // stack holds o, label and the null copy, which is popped.
            methodInfo.placeLabel(nullLab);
            ga.pop();
            ga.push("null");
            invokeStaticMethod(ByteCodeTrace.class, "showObjectVariable", String.class, String.class);
            methodInfo.placeLabel(exitLab);
        }
    }

    /**
     * Loads the slot through loadArgOrLocal, so argument slots work too, then passes the name and
     * the value's toString() to ByteCodeTrace.
     */
    public void showObjectVariable(CompilerService compiler, String name, int slot) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(name);
            ga.loadArgOrLocal(slot);
            ga.invokeInstanceMethod(Object.class, "toString");
            invokeStaticMethod(ByteCodeTrace.class, "showObjectVariable", String.class, String.class);
        }
    }

    /**
     * Uses loadLocal, so the slot must be at or above firstLocal and hold a long; the local's
     * recorded type decides the load opcode.
     */
    public void showLongVariable(CompilerService compiler, String name, int slot) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(name);
            ga.loadLocal(slot);
            invokeStaticMethod(ByteCodeTrace.class, "showLongVariable", String.class, Long.TYPE);
        }
    }

    /**
     * Same as showLongVariable, but for an int local, calling ByteCodeTrace.showIntVariable.
     */
    public void showIntVariable(CompilerService compiler, String name, int slot) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(name);
            ga.loadLocal(slot);
            invokeStaticMethod(ByteCodeTrace.class, "showIntVariable", String.class, Integer.TYPE);
        }
    }

    public void getStaticField(Class theClass, String fieldName, Class fieldClass) {
        getStatic(Type.getType(theClass), fieldName, Type.getType(fieldClass));
    }

    /**
     * Resolves the method with getMethod, so only public methods, inherited ones included, are
     * found; a missing or non-static match becomes an AssertionError at generation time. The
     * arguments must already be on the stack in declared order.
     */
    public void invokeStaticMethod(Class<?> theClass,
                                   String methodName,
                                   Class... argTypes) {
        try {
            final java.lang.reflect.Method rMethod =
                    theClass.getMethod(methodName, argTypes);
            int modifiers = rMethod.getModifiers();
            if (!Modifier.isStatic(modifiers&Modifier.STATIC)) {
                throw new NoSuchMethodException();
            }
            // Method.getMethod derives the descriptor from the reflected method, so the emitted
            // call's return type matches the real one.
            invokeStatic(Type.getType(theClass), Method.getMethod(rMethod));
        } catch (NoSuchMethodException e) {
            throw new AssertionError("Generating call on non-existent method "
                                    + methodName + " in class "
                                    + theClass.getName());
        }
    }

    /**
     * Expects the receiver and then the arguments on the stack; only public methods found by
     * getMethod qualify, and a static match is rejected.
     */
    public void invokeInstanceMethod(Class<?> theClass,
                                     String methodName,
                                     Class... argTypes) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot invoke instance methods on a primitive type");
        }
        try {
            final java.lang.reflect.Method method =
                    theClass.getMethod(methodName, argTypes);
            int modifiers = method.getModifiers();
            if (Modifier.isStatic(modifiers&Modifier.STATIC)) {
                throw new NoSuchMethodException("Method " + methodName + " is static");
            }
            // Interface types need invokeinterface; any other class gets invokevirtual.
            if (theClass.isInterface()) {
                invokeInterface(Type.getType(theClass), Method.getMethod(method));
            } else {
                invokeVirtual(Type.getType(theClass), Method.getMethod(method));
            }
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }

    }

    /**
     * Pops an object reference and pushes the named public field, whose type is read by reflection
     * through getField.
     */
    public void getInstanceField(Class theClass, String fieldName){
        try {
            getField(Type.getType(theClass), fieldName, Type.getType( theClass.getField(fieldName).getType()));
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Emits new, dup and the no-argument constructor call, leaving one initialized reference; the
     * class needs a public no-argument constructor, or generation fails with an AssertionError.
     */
    public void invokeDefaultConstructor(final Class<?> theClass) {
        this.newInstance(Type.getType(theClass));
        this.dup();
        try {
            this.invokeConstructor(Type.getType(theClass), Method.getMethod(theClass.getConstructor(EMPTY_CLASS_ARRAY)));
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    private final static Class[] EMPTY_CLASS_ARRAY = new Class[0];

    /**
     * Emits only the new instruction; the caller must dup it if needed and call invokeConstructor
     * before the reference is used.
     */
    public void newInstance(Class theClass){
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot instantiate a primitive type");
        }
        newInstance(Type.getType(theClass));
    }

    /**
     * Consumes an uninitialized reference plus one argument per entry in types; getConstructor
     * finds only a public constructor with exactly those parameter types.
     */
    public void invokeConstructor(Class<?> theClass, Class<?>... types){
        if(theClass.isPrimitive()){
            throw new AssertionError("Cannot instantiate a primitive type");
        }
        try{
            invokeConstructor(Type.getType(theClass), Method.getMethod(theClass.getConstructor(types)));

        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Replace the value on top of the stack by a new instance of a class, made by its
     * constructor that takes that one value. A long or double fills two stack slots, so the new
     * reference is moved below it by two dupX2 and a pop; any other value by dupX1 and swap.
     *
     * @param theClass      the class to instantiate
     * @param argumentClass the class of the value on top of the stack, taken by the constructor
     */
    public void constructFromTop(Class<?> theClass, Class<?> argumentClass) {
        newInstance(theClass);
        if (argumentClass == long.class || argumentClass == double.class) {
            dupX2();
            dupX2();
            pop();
        } else {
            dupX1();
            swap();
        }
        invokeConstructor(theClass, argumentClass);
    }

    public int newLocal(Class<?> theClass){
        return newLocal(Type.getType(theClass));
    }

    /**
     * Overridden so argument slots cannot be loaded as locals; checkLocal throws for any index
     * below firstLocal.
     */
    @Override
    public void loadLocal(final int local) {
        checkLocal(local);
        super.loadLocal(local);
    }

    /**
     * firstLocal is the first slot after the method's arguments, so lower slots are read with
     * loadArg and the others with the checked loadLocal.
     */
    public void loadArgOrLocal(int slot) {
        if (slot < firstLocal) {
            loadArg(slot);
        } else {
            loadLocal(slot);
        }
    }

    @Override
    public void storeLocal(final int local) {
        checkLocal(local);
        super.storeLocal(local);
    }

    /**
     * Mirror of loadArgOrLocal for stores.
     */
    public void storeArgOrLocal(int slot) {
        if (slot < firstLocal) {
            storeArg(slot);
        } else {
            storeLocal(slot);
        }
    }

    /**
     * Checked like loadLocal, because GeneratorAdapter uses this type when it chooses load and
     * store opcodes.
     */
    @Override
    public Type getLocalType(final int local) {
        checkLocal(local);
        return super.getLocalType(local);
    }

    private void checkLocal(final int local) {
        if (local < firstLocal) {
            throw new IllegalArgumentException("local (" + local + ") is < firstLocal (" + firstLocal + ")");
        }
    }

    /**
     * Internal name of the exception declared by methods built with throwsXPathException set.
     */
    private static String[] exceptionList = { "net/sf/saxon/trans/XPathException" };

    /**
     * Registers a handler range with LabelInfo targets and marks all three labels used.
     */
    public void visitTryCatchBlock(LabelInfo start, LabelInfo end,
                                   LabelInfo handler, String type) {
        start.isUsed = true;
        end.isUsed = true;
        handler.isUsed = true;
        visitTryCatchBlock(start.label(), end.label(), handler.label(), type);
    }

    // Concatenates the top n strings on the stack, in stack order, into a single string
    public void concatenateStrings(int n) {
        // An n of 0 emits nothing, and a single string is already the result; a negative n falls
        // to the default branch, where the loop does not run.
        switch (n) {
            case 0:
                break;
            case 1:
                // No operation required
                break;
            // With a, b on the stack (b on top): swap gives b,a; new, dupX2 and swap give
            // sb,b,sb,a; the constructor consumes sb and a, and appending b yields "ab".
            case 2:
                swap();
                newInstance(StringBuilder.class);
                dupX2();
                swap();
                invokeConstructor(StringBuilder.class, String.class);
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                invokeInstanceMethod(Object.class, "toString");
                break;
            // With a, b, c on the stack: dupX2, pop and swap reorder them to c,b,a; an empty
            // builder then appends a, b and c in turn, each swap bringing the next string above
            // the builder, yielding "abc".
            case 3:
                dupX2();
                pop();
                swap();
                newInstance(StringBuilder.class);
                dup();
                invokeConstructor(StringBuilder.class);
                swap();
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                swap();
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                swap();
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                invokeInstanceMethod(Object.class, "toString");
                break;
            // Builds from the top string down: the builder starts from the last string, and each
            // loop pass inserts the next one at index 0. For a,b,c,d this gives "d", then "cd",
            // "bcd" and "abcd".
            default:
                newInstance(StringBuilder.class);
                dupX1();
                swap();
                invokeConstructor(StringBuilder.class, String.class);
                // In each pass, swap brings the string below the builder up, and push 0 with a
                // second swap puts the index before it to match insert(int, String).
                for (int i=1; i<n; i++) {
                    swap();
                    push(0);
                    swap();
                    invokeInstanceMethod(StringBuilder.class, "insert", int.class, String.class);
                }
                invokeInstanceMethod(Object.class, "toString");
        }
    }
}
