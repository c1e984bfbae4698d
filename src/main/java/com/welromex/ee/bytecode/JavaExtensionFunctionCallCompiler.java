/*
 * Emits bytecode that calls the Java constructor, method or field behind an extension function
 * call and leaves the result on the operand stack as a SequenceIterator. compileToIterator first
 * pushes the JPConverter when one is needed. It then has compileToObject emit the call itself.
 * compileToObject relies on stackConvertedArguments to push each XPath argument converted to its
 * Java type, inserting the XPathContext where the Java signature takes one. Method and constructor
 * calls sit inside a try/catch that rethrows through Callback.makeJavaInvocationException.
 * compileToIterator then wraps the raw result according to its return class, and unbox turns
 * converted wrapper objects into primitive parameters.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.expr.JavaExtensionFunctionCall;
import org.objectweb.asm.Type;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

public class JavaExtensionFunctionCallCompiler extends ToIteratorCompiler {
    /**
     * Leaves one SequenceIterator on the stack in every branch. Void without return-as-this yields
     * an empty iterator, primitives are wrapped as atomic values, and references are null-checked
     * and then converted or cast.
     */
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        JavaExtensionFunctionCall jefc = (JavaExtensionFunctionCall)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "JavaExtensionFunctionCallCompiler-Itr " + jefc.getDisplayName());
        visitLineNumber(compiler, ga, expression);
        boolean resultConverterOnStack = false;
        JPConverter resultConverter = jefc.getResultConverter();
        // Only a reference result that is not already an iterator needs the JPConverter. It is
        // pushed before the call so that it sits beneath the returned object, ready for
        // convert(Object, XPathContext). Void.TYPE counts as primitive, so a void call pushes it
        // only when the target instance is returned in place of void.
        boolean voidAsThis = jefc.getReturnClass() == Void.TYPE && jefc.isReturnVoidAsThis();
        if (!SequenceIterator.class.isAssignableFrom(jefc.getReturnClass()) && (!jefc.getReturnClass().isPrimitive() || voidAsThis)) {
            resultConverterOnStack = true;
            allocateStatic(compiler, resultConverter);
        }
        // After this the stack holds the raw Java result, or the target instance when void is
        // returned as this, above the converter if one was pushed.
        compileToObject(compiler, expression);
        LabelInfo nonNullResult = methodInfo.newLabel("nonNullResult");
        LabelInfo end = methodInfo.newLabel("endJEFC");
        // No value was produced, so an empty iterator stands for the result; the cast gives the
        // stack the same SequenceIterator type as the other branches reaching end.
        if (jefc.getReturnClass() == Void.TYPE && !jefc.isReturnVoidAsThis()) {
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
            ga.checkClass(SequenceIterator.class);
        } else if (jefc.getReturnClass().isPrimitive() && !voidAsThis) {
            // makeIntegerValue takes a long, so int, short and byte results are first widened; for
            // example int 5 becomes long 5 and then an Int64Value of 5.
            if (jefc.getReturnClass() == Integer.TYPE) {
                ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", Long.TYPE);
            } else if (jefc.getReturnClass() == Boolean.TYPE) {
                ga.invokeStaticMethod(BooleanValue.class, "get", Boolean.TYPE);
            } else if (jefc.getReturnClass() == Long.TYPE) {
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", Long.TYPE);
            } else if (jefc.getReturnClass() == Short.TYPE) {
                ga.cast(Type.SHORT_TYPE, Type.LONG_TYPE);
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", Long.TYPE);
            } else if (jefc.getReturnClass() == Byte.TYPE) {
                ga.cast(Type.BYTE_TYPE, Type.LONG_TYPE);
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", Long.TYPE);
            } else if (jefc.getReturnClass() == Character.TYPE) {
                // A char becomes a one-character string before wrapping, so 'a' yields the string
                // value "a".
                ga.invokeStaticMethod(Character.class, "toString", Character.TYPE);
                ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            } else if (jefc.getReturnClass() == Float.TYPE) {
                ga.invokeStaticMethod(FloatValue.class, "makeFloatValue", Float.TYPE);
            } else if (jefc.getReturnClass() == Double.TYPE) {
                ga.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", Double.TYPE);
            } else {
                throw new IllegalStateException();
            }
            // The single atomic value is turned into an iterator over itself.
            ga.invokeInstanceMethod(Sequence.class, "iterate");
        } else {
            // The result is duplicated so the null test does not consume it.
            ga.dup();
            ga.ifNonNull(nonNullResult.label());
            // On null, both the null and any converter beneath it are popped so that the stack
            // holds just the empty iterator when it joins the non-null path at end. A null return
            // therefore gives the empty sequence.
            ga.pop();
            if (resultConverterOnStack) {
                ga.pop();
            }
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
            ga.checkClass(SequenceIterator.class);
            ga.goTo(end);
            methodInfo.placeLabel(nonNullResult);
            // An iterator result needs only a cast; any other object goes through the JPConverter
            // pushed earlier, with the current context as the second argument.
            if (SequenceIterator.class.isAssignableFrom(jefc.getReturnClass())) {
                ga.checkClass(SequenceIterator.class);
            } else {
                compiler.generateGetContext();
                ga.invokeInstanceMethod(JPConverter.class, "convert", Object.class, XPathContext.class);
                ga.invokeInstanceMethod(Sequence.class, "iterate");
            }
            // The iterator is wrapped in an ItemMappingIterator whose mapping function checks
            // items against the context's Configuration. The iterator is already on the stack, but
            // NEW and DUP must come before constructor arguments, so it is parked in a local and
            // reloaded. The pushed true is the constructor's boolean argument.
            if (jefc.isNodeCheckRequired()) {
                int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
                ga.storeLocal(iterVar);
                ga.newInstance(ItemMappingIterator.class);
                ga.dup();
                ga.loadLocal(iterVar);
                ga.newInstance(IntegratedFunctionCall.ConfigurationCheckingFunction.class);
                ga.dup();
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
                ga.invokeConstructor(IntegratedFunctionCall.ConfigurationCheckingFunction.class, Configuration.class);
                ga.push(true);
                ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class, Boolean.TYPE);
                methodInfo.releaseLocal(iterVar);
            }
        }
        methodInfo.placeLabel(end);
    }

    /**
     * Emits only the Java call or field read and leaves its raw result on the stack, with no
     * conversion to XPath values.
     */
    private void compileToObject(CompilerService compiler, Expression expression) throws CannotCompileException {
        JavaExtensionFunctionCall jefc = (JavaExtensionFunctionCall)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();
        LabelInfo enterTry = mi.newLabel("enterTry");
        LabelInfo leaveTry = mi.newLabel("leaveTry");
        LabelInfo enterCatch = mi.newLabel("enterCatch");
        LabelInfo leaveCatch = mi.newLabel("leaveCatch");
        Class theClass = jefc.getTargetClass();
        AccessibleObject theMethod = jefc.getTargetMethod();
        // Field reads get no handler; exceptions from methods and constructors are caught as
        // java.lang.Exception.
        if (theMethod instanceof Method || theMethod instanceof Constructor) {
            ga.visitTryCatchBlock(enterTry, leaveTry, enterCatch, "java/lang/Exception");
        }
        if (theMethod instanceof Constructor) {
            ga.newInstance(Type.getType(theClass));
            ga.dup();
            stackConvertedArguments(compiler, ga, jefc, false, true, -1);
            // The protected range covers only the invoke instruction, so exceptions raised while
            // evaluating the arguments are not rewrapped.
            mi.placeLabel(enterTry);
            ga.invokeConstructor(theClass, jefc.getParameterTypes());
            mi.placeLabel(leaveTry);
            // The normal path jumps over the handler.
            ga.goTo(leaveCatch);
            mi.placeLabel(enterCatch);
            // The handler finds the caught exception on the stack, pushes this call expression,
            // builds the exception to throw with makeJavaInvocationException and throws it.
            allocateStatic(compiler, jefc);
            ga.invokeStaticMethod(Callback.class, "makeJavaInvocationException",
                    Exception.class, JavaExtensionFunctionCall.class);
            ga.throwException();
            mi.placeLabel(leaveCatch);
        } else if (theMethod instanceof Method) {
            boolean isStatic = Modifier.isStatic(((Method) theMethod).getModifiers());
            int instanceVar = -1;
            // For a void method whose call should yield its target, a local keeps the receiver;
            // stackConvertedArguments stores it there and it is reloaded after the call.
            if (((Method) theMethod).getReturnType() == Void.TYPE &&
                    jefc.isReturnVoidAsThis()) {
                instanceVar = ga.newLocal(theClass);
            }
            // The context is passed only when the first Java parameter is declared as
            // XPathContext.
            boolean usesContext = jefc.getParameterTypes().length > 0 &&
                    jefc.getParameterTypes()[0] == XPathContext.class;
            if (usesContext) {
                if (isStatic) {
                    stackConvertedArguments(compiler, ga, jefc, true, true, instanceVar);
                    mi.placeLabel(enterTry);
                    ga.invokeStaticMethod(
                            theClass, ((Method) theMethod).getName(), jefc.getParameterTypes());
                    mi.placeLabel(leaveTry);
                } else {
                    stackConvertedArguments(compiler, ga, jefc, true, false, instanceVar);
                    mi.placeLabel(enterTry);
                    ga.invokeInstanceMethod(
                            theClass, ((Method) theMethod).getName(), jefc.getParameterTypes());
                    mi.placeLabel(leaveTry);
                }
            } else {
                if (isStatic) {
                    stackConvertedArguments(compiler, ga, jefc, false, true, instanceVar);
                    mi.placeLabel(enterTry);
                    ga.invokeStaticMethod(
                            theClass, ((Method) theMethod).getName(), jefc.getParameterTypes());
                    mi.placeLabel(leaveTry);
                } else {
                    stackConvertedArguments(compiler, ga, jefc, false, false, instanceVar);
                    mi.placeLabel(enterTry);
                    ga.invokeInstanceMethod(
                            theClass, ((Method) theMethod).getName(), jefc.getParameterTypes());
                    mi.placeLabel(leaveTry);
                }
            }
            ga.goTo(leaveCatch);
            mi.placeLabel(enterCatch);
            allocateStatic(compiler, jefc);
            ga.invokeStaticMethod(Callback.class, "makeJavaInvocationException",
                    Exception.class, JavaExtensionFunctionCall.class);
            ga.throwException();
            mi.placeLabel(leaveCatch);
            // A non-negative instanceVar means void is returned as this, so the saved receiver
            // becomes the result.
            if (instanceVar >= 0) {
                ga.loadLocal(instanceVar);
            }
        } else if (theMethod instanceof Field) {
            Field field = (Field) theMethod;
            boolean isStatic = Modifier.isStatic(field.getModifiers());
            if (isStatic) {
                ga.getStaticField(theClass, field.getName(), field.getType());
            } else {
                // For an instance field the single argument is the object whose field is read,
                // converted to the target class.
                stackConvertedArguments(compiler, ga, jefc, false, false, -1);
                ga.getInstanceField(theClass, field.getName());
            }
        }
    }

    /**
     * Pushes the arity XPath arguments in Java call order. For an instance target, argument 0 is
     * the receiver, typed as the target class and absent from getParameterTypes, and offset maps
     * argument i to its parameter index. Take an instance method with parameters (XPathContext,
     * String) and arity 2: at i=0 the receiver is used and offset becomes -1; at i=1 the context
     * is pushed, offset returns to 0, and parameters[1], String, is required.
     */
    private void stackConvertedArguments(CompilerService compiler, Generator ga, JavaExtensionFunctionCall jfc, boolean usesContext,
                                         boolean isStatic, int instanceVar) throws CannotCompileException {
        int offset = 0;
        for (int i = 0; i < jfc.getArity(); i++) {
            // The context goes just before the argument that follows it in the Java signature:
            // position 0 for static targets and position 1, after the receiver, for instance
            // targets.
            if (usesContext && i == (isStatic ? 0 : 1)) {
                compiler.generateGetContext();
                offset++;
            }
            PJConverter converter = jfc.getArgumentConverters()[i];
            Class requiredClass;
            if (i == 0 && !isStatic) {
                requiredClass = jfc.getTargetClass();
                offset--;
            } else {
                requiredClass = jfc.getParameterTypes()[i + offset];
            }
            if (converter instanceof PJConverter.Identity) {
                // An Item parameter is compiled straight to an item. Other identity conversions
                // still go through convert(Sequence, Class, XPathContext), with converter,
                // sequence, class and context pushed in that order.
                if (requiredClass == Item.class) {
                    compiler.compileToItem(jfc.getArg(i));
                    ga.checkClass(requiredClass);
                } else {
                    allocateStatic(compiler, converter);
                    compiler.compileToSequence(jfc.getArg(i));
                    allocateStatic(compiler, requiredClass);
                    compiler.generateGetContext();
                    ga.invokeInstanceMethod(PJConverter.class, "convert", Sequence.class, Class.class,
                            XPathContext.class);
                    ga.checkClass(requiredClass);
                }
            } else {
                boolean done = false;
                // A literal argument is converted once at compile time with a null context and
                // pushed as a constant. Any exception from that attempt falls back to run-time
                // conversion.
                if (jfc.getArg(i) instanceof Literal) {
                    try {
                        Object obj = converter.convert(((Literal) jfc.getArg(i)).getValue(), requiredClass, null);
                        allocateStatic(compiler, obj);
                        done = true;
                    } catch (Exception err) {
                        done = false;
                    }
                }
                if (!done) {
                    allocateStatic(compiler, converter);
                    compiler.compileToSequence(jfc.getArg(i));
                    allocateStatic(compiler, requiredClass);
                    compiler.generateGetContext();
                    ga.invokeInstanceMethod(PJConverter.class, "convert", Sequence.class, Class.class,
                            XPathContext.class);
                }
                // The converted receiver is duplicated into instanceVar so the void-as-this result
                // can be reloaded after the call.
                if (i == 0 && !isStatic && instanceVar >= 0) {
                    ga.dup();
                    ga.storeLocal(instanceVar);
                }
                // convert returns Object, so primitive parameters are unboxed and reference
                // parameters are cast.
                if (requiredClass.isPrimitive()) {
                    unbox(ga, requiredClass);
                } else {
                    ga.checkClass(requiredClass);
                }
            }
        }
        // When the arity equals the context position, the loop never reaches that index and the
        // context is pushed after all arguments. Examples are a static method taking only an
        // XPathContext with arity 0, or an instance method whose only parameter is the context
        // with arity 1.
        if (usesContext && jfc.getArity() == (isStatic ? 0 : 1)) {
            compiler.generateGetContext();
        }
    }

    /**
     * Casts the converted Object to the wrapper of requiredClass and reads its primitive value;
     * any other class throws IllegalStateException.
     */
    private void unbox(Generator ga, Class requiredClass) {
        if (requiredClass == Integer.TYPE) {
            ga.checkClass(Integer.class);
            ga.invokeInstanceMethod(Integer.class, "intValue");
        } else if (requiredClass == Boolean.TYPE) {
            ga.checkClass(Boolean.class);
            ga.invokeInstanceMethod(Boolean.class, "booleanValue");
        } else if (requiredClass == Long.TYPE) {
            ga.checkClass(Long.class);
            ga.invokeInstanceMethod(Long.class, "longValue");
        } else if (requiredClass == Short.TYPE) {
            ga.checkClass(Short.class);
            ga.invokeInstanceMethod(Short.class, "shortValue");
        } else if (requiredClass == Byte.TYPE) {
            ga.checkClass(Byte.class);
            ga.invokeInstanceMethod(Byte.class, "byteValue");
        } else if (requiredClass == Character.TYPE) {
            ga.checkClass(Character.class);
            ga.invokeInstanceMethod(Character.class, "charValue");
        } else if (requiredClass == Float.TYPE) {
            ga.checkClass(Float.class);
            ga.invokeInstanceMethod(Float.class, "floatValue");
        } else if (requiredClass == Double.TYPE) {
            ga.checkClass(Double.class);
            ga.invokeInstanceMethod(Double.class, "doubleValue");
        } else {
            throw new IllegalStateException();
        }
    }
}
