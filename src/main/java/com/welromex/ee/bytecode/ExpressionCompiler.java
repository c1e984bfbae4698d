package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.ByteCodeTrace;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.CheckClassAdapter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * Base class for per-expression byte code generators.
 */
public abstract class ExpressionCompiler {

    /*
     * Each compilable expression type has its own compiler that generates its byte code.
     * Many compilers compile a set of sub-expressions and then add instructions that
     * combine the sub-expression results.
     *
     * The compile methods differ in what the generated code leaves on the run-time stack:
     *
     * compileToItem       leaves an Item (null for an empty sequence)
     * compileToIterator   leaves a SequenceIterator
     * compileToBoolean    leaves a boolean primitive
     * compileToPush       writes the result to the current receiver
     * compileToPrimitive  leaves a value of the requested class (by default via compileToItem)
     *
     * The static methods hold code generation logic that is shared by several compilers.
     */

    public ExpressionCompiler() {
    }


    public abstract void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException;

    public abstract void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException;

    public abstract void compileToBoolean(CompilerService compiler, Expression expression)
            throws CannotCompileException;


    /*
     *  Normally compileToPrimitive ends up calling compileToItem and then doing a cast
     *  to the right form.
     */
    
    public void compileToPrimitive(CompilerService compiler, Expression expression,
              final Class requiredClass, OnEmpty onEmpty)
              throws CannotCompileException {
    
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // Compile to item
        compileToItem(compiler, expression);
        
        // Each branch below handles an empty result only when the cardinality allows zero, and
        // then only through onEmpty; a null onEmpty at that point would fail the cast.
        if (Item.class.isAssignableFrom(requiredClass)) {

            // We just want the result as an Item;

            if (Cardinality.allowsZero(expression.getCardinality())) {             
                LabelInfo notNull = methodInfo.newLabel("notNullECItem");

                // The item is duplicated so that the null test consumes the copy and the item
                // stays on the stack for the later cast.
                ga.dup();
                ga.ifNonNull(notNull.label());

                //UnwindAndJump above exits the method entering through onEmpty
                OnEmpty.UnwindAndJump longJump = (OnEmpty.UnwindAndJump) onEmpty;
                // The required class is pushed on the unwind stack only while the jump code is
                // generated, and is popped once the non-null path resumes.
                longJump.getUnwindStack().push(requiredClass);
                longJump.generate(ga);

                methodInfo.placeLabel(notNull);
                longJump.getUnwindStack().pop();

            }
            ga.checkClass(requiredClass);

        } else if (requiredClass == double.class) {  
            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo notNull = methodInfo.newLabel("notNullECDbl");

                ga.dup();
                ga.ifNonNull(notNull.label());

                //UnwindAndJump above exits the method entering through onEmpty
                OnEmpty.UnwindAndJump longJump = (OnEmpty.UnwindAndJump) onEmpty;
                longJump.getUnwindStack().push(DoubleValue.class);
                longJump.generate(ga);

                methodInfo.placeLabel(notNull);
                longJump.getUnwindStack().pop();
            }

            ga.checkClass(DoubleValue.class);
            ga.invokeInstanceMethod(DoubleValue.class, "getDoubleValue");
            
        } else if (requiredClass == float.class) {  
            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo notNull = methodInfo.newLabel("notNullECFlt");

                ga.dup();
                ga.ifNonNull(notNull.label());

                //UnwindAndJump above exits the method entering through onEmpty
                OnEmpty.UnwindAndJump longJump = (OnEmpty.UnwindAndJump) onEmpty;
                longJump.getUnwindStack().push(FloatValue.class);
                longJump.generate(ga);

                methodInfo.placeLabel(notNull);
                longJump.getUnwindStack().pop();
            }

            ga.checkClass(FloatValue.class);
            ga.invokeInstanceMethod(FloatValue.class, "getFloatValue");
            
        } else if (requiredClass == int.class || requiredClass == long.class) {
                
            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo notNull = methodInfo.newLabel("notNullECFlt");

                ga.dup();
                ga.ifNonNull(notNull.label());

                //UnwindAndJump above exits the method entering through onEmpty
                OnEmpty.UnwindAndJump longJump = (OnEmpty.UnwindAndJump) onEmpty;
                longJump.getUnwindStack().push(Int64Value.class);
                longJump.generate(ga);

                methodInfo.placeLabel(notNull);
                longJump.getUnwindStack().pop();
            }
            
            // This branch covers both int and long; for int, the long is narrowed, so values
            // outside the int range wrap.
            ga.checkClass(IntegerValue.class);
            ga.invokeInstanceMethod(IntegerValue.class, "longValue");

            if (requiredClass == int.class) {
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            }
            
        } else if ((requiredClass == CharSequence.class || requiredClass == String.class)) {
            LabelInfo exit = null;
            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo notNull = methodInfo.newLabel("ECstrNotNull");

                ga.dup();
                ga.ifNonNull(notNull.label());

                // For strings, onEmpty may also substitute a value; the exit label is placed after
                // the conversion so that a substituted value skips it.
                exit = methodInfo.newLabel("itemToStringExit");
                handleEmptyStringResult(onEmpty, ga, methodInfo, exit);

                methodInfo.placeLabel(notNull);

            }
            ga.checkClass(StringValue.class);
            if (requiredClass == CharSequence.class) {
                ga.invokeInstanceMethod(StringValue.class,
                        "getStringValueCS");
            } else {
                ga.invokeInstanceMethod(StringValue.class,
                        "getStringValueCS");
                ga.invokeInstanceMethod(Object.class, "toString");
            }
            
            if (exit != null) {
                methodInfo.placeLabel(exit);
            }
            
        } else {

            throw new CannotCompileException(
                    "compilePrimitive requiredClass = " + requiredClass,
                    false);
        }


    }

    /**
     * Generate code to handle the situation where an expression compiles to an empty sequence
     * but a String value is needed.
     *
     * @param onEmpty indicates what to do when no result is available
     * @param ga      used to generate instructions
     * @param methodInfo the method being generated
     * @param exit    somewhere to jump when done
     */
    public static void handleEmptyStringResult(OnEmpty onEmpty, Generator ga,
                                                GeneratedMethodInfo methodInfo, LabelInfo exit) {
        // Only these three OnEmpty kinds are supported; any other, including null, throws
        // IllegalArgumentException.
        if (onEmpty instanceof OnEmpty.ReturnEmptyString) {
            // In the substituting branches, the null duplicated by the caller is replaced before
            // jumping to exit.
            ga.pop();  // get rid of the null
            ga.push("");
            ga.goTo(exit);
        } else if (onEmpty instanceof OnEmpty.ReturnNull) {
            ga.pop();  // get rid of the null
            ga.pushNull();
            ga.goTo(exit);
        } else if (onEmpty instanceof OnEmpty.UnwindAndJump) {
            OnEmpty.UnwindAndJump longJump = (OnEmpty.UnwindAndJump)onEmpty;
            longJump.getUnwindStack().push(StringValue.class);
            longJump.generate(ga);
            //UnwindAndJump above exits the method entering through onEmpty

            longJump.getUnwindStack().pop();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public abstract void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException;

    /**
     * Compile an expression of type xs:integer to push an Item onto the stack,
     * by compiling it to a long primitive and wrapping the result in an Int64Value.
     *
     * @param compiler   compilerService handle
     * @param expression the expression being compiled
     * @throws CannotCompileException Indicates we can't convert this expression
     */
    protected final void compileItemFromInt(CompilerService compiler, Expression expression) throws CannotCompileException {

        /*
         * The expression is compiled to a long primitive. If the expression may be empty,
         * an empty result jumps to returnNull, which leaves null on the stack instead of
         * an Int64Value.
         */

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mv = compiler.getCurrentMethod();
        ExpressionCompiler.visitAnnotation(compiler, "compileItemFromInt");

        OnEmpty onEmpty = null;
        LabelInfo returnNull = mv.newLabel("returnNull");
        // An UnwindAndJump handler is installed only when the expression may be empty; otherwise
        // compileToPrimitive is given null and no empty check is generated.
        if (Cardinality.allowsZero(expression.getCardinality())) {
            onEmpty = new OnEmpty.UnwindAndJump(returnNull);
        }
        compileToPrimitive(compiler, expression, long.class, onEmpty);

        //  Now we have a long value on the stack; create Int64Value instance and push it back on the stack

        ga.newInstance(Type.getType(Int64Value.class));
        // The long takes two stack slots, so the Int64Value reference is moved below it with two
        // dupX2 operations and one pop, leaving ref, ref, long, the order the constructor call
        // needs.
        ga.dupX2();
        ga.dupX2();
        ga.pop();
        ga.invokeConstructor(Int64Value.class, long.class);

        // The returnNull label is placed only when a handler was installed, so the empty path
        // leaves null where the non-empty path leaves an Int64Value.
        if (onEmpty != null) {
            LabelInfo exit = mv.newLabel("exitItemFromInt");
            ga.goTo(exit);
            mv.placeLabel(returnNull);
            ga.pushNull();
            mv.placeLabel(exit);
        }

    }

    
    /*
     * generateMethod gives a compiler the opportunity to create a separate method
     * to hold the byte code for its expression. By default it does nothing.
     */
    public void generateMethod(CompilerService compiler, Expression expression, ClassVisitor cw) {
    }

    /**
     * Emits a bytecode comment and a run-time trace call only in debug mode; the operand stack is
     * left as it was.
     */
    public static void visitAnnotation(CompilerService compiler, String message) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.addComment(compiler, message);
            ga.push(message);
            ga.invokeStaticMethod(ByteCodeTrace.class, "showMessage", String.class);
        }
    }

    /*
     * printStackTop generates code that displays the top stack item at run time
     * via ByteCodeTrace.showMessage(), without removing it. This is a debug aid only.
     */

    public static void printStackTop(CompilerService compiler) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.dup();
            ga.invokeInstanceMethod(Object.class, "toString");
            ga.push("STACK top:");
            ga.swap();
            ga.invokeInstanceMethod(String.class, "concat", String.class);
            ga.invokeStaticMethod(ByteCodeTrace.class, "showMessage", String.class);
        }
    }

    /*
     * allocateStatic allows the allocation of a static via the compiler service and return of the
     * instructions required to reference this static.
     * This method checks to see if the static is null, and generates a push of a Null Pointer rather
     * than try and allocate a variable.
     */

    public static void allocateStatic(CompilerService compiler, Object value) {
        // A null value is pushed directly instead of allocating a static for it.
        if (value == null) {
            compiler.getCurrentGenerator().pushNull();
        } else {

            // The value we have is not null; let's allocate it as a static and get its index, etc.

            CompilerService.StaticVariableInfo varInfo = compiler.allocateStaticVariableInfo(value);
            compiler.getCurrentGenerator().getStatic(Type.getType(compiler.getCurrentClass().getTypeDescriptor()), varInfo.name, Type.getType(varInfo.classVar));
        }
    }



    /**
     * Verification runs only in debug mode; any verifier output is written to ByteCodeOutput.txt
     * and stderr, and then an IllegalStateException is thrown.
     */
    public static void verify(ClassWriter cw, String objectName, final boolean debug) {
        if (debug) {

            StringWriter sw = new StringWriter();
            CheckClassAdapter.verify(new ClassReader(cw.toByteArray()), false, new PrintWriter(sw));
            String outputText = sw.toString();
            if (outputText.length() != 0) {
                System.err.println("Verify Output for " + objectName+":"); {
                    try {
                        BufferedWriter out = new BufferedWriter(new FileWriter("ByteCodeOutput.txt"));
                        out.write(sw.toString());
                        out.close();
                    } catch (IOException e) {
                        System.out.println("Exception ");
                    }
                }
                System.err.println(sw);
                throw new IllegalStateException("Bytecode failed verification");
            }
        }
    }

    /**
     * Check to see if we need to generate a new line number record.
     *
     * @param compiler  the compiler service, which records the most recent line number
     * @param generator the object that is generating the actual byte code
     * @param expr The expression we are processing
     */
    public static void visitLineNumber(CompilerService compiler, Generator generator, Expression expr) {
        int line = expr.getLocation().getLineNumber();
        // A line number record is emitted only when the line differs from the last one recorded,
        // which avoids duplicate entries for consecutive expressions on the same line.
        if (line != compiler.mostRecentLineNumber) {
            generator.visitLineNumber(line, generator.mark());
            compiler.mostRecentLineNumber = line;
        }
    }
}
