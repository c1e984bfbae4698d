/*
 * Generates bytecode for a call to a user-defined function. The arguments are first evaluated into
 * a Sequence array held in a local variable. Then one of three paths is emitted: a recursive tail
 * call that resets the current context's parameters and jumps back to the method's tail-call
 * label, a dynamic call through the Component at the call's binding slot, or a call on the
 * function known at compile time. The pull entry points take the Sequence that UserFunction.call
 * leaves on the stack and turn it into an iterator or a single item, while push mode uses
 * UserFunction.process.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.EmptySequence;

/**
 * This class compiles a UserFunctionCall
 */
public class UserFunctionCallCompiler extends ToIteratorCompiler {
    public UserFunctionCallCompiler() {
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expr) throws CannotCompileException {
        visitAnnotation(compiler, "UserFunctionCallCompiler-Itr");
        // In pull mode compileFunctionCall leaves a Sequence on the operand stack, which the next
        // call turns into a SequenceIterator.
        compileFunctionCall(compiler, expr, true);
        Generator generator = compiler.getCurrentGenerator();
        generator.invokeInstanceMethod(Sequence.class, "iterate");
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expr) throws CannotCompileException {
        visitAnnotation(compiler, "UserFunctionCallCompiler-Item");
        compileFunctionCall(compiler, expr, true);
        Generator generator = compiler.getCurrentGenerator();
        // Sequence.head reduces the function's result to its first item.
        generator.invokeInstanceMethod(Sequence.class, "head");
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expr) throws CannotCompileException {
        visitAnnotation(compiler, "UserFunctionCallCompiler-Push");
        // Passing false makes the non-tail-call paths call UserFunction.process in place of call.
        compileFunctionCall(compiler, expr, false);
    }

    /**
     * Compile a UserFunctionCall
     * @param compiler service object for the compiler
     * @param expr the expression to be compiled (actually a UserFunctionCall)
     * @param pull  true if the result is required as pull, false if it is required as push
     * @throws CannotCompileException if the call cannot be compiled
     */
    public void compileFunctionCall(CompilerService compiler, Expression expr, boolean pull)
            throws CannotCompileException {
        final UserFunctionCall  userFunctionCall = (UserFunctionCall) expr;
        final UserFunction provisionalFunction = userFunctionCall.getFunction();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo end = methodInfo.newLabel("endUFC");
        final int numArgs = userFunctionCall.getArity();

        // Generate code to evaluate the arguments
        if (userFunctionCall.getArgumentEvaluators() == null) {
            // Argument evaluators are created on the call object only when they are missing, so
            // later compilations of the same call reuse them.
            userFunctionCall.allocateArgumentEvaluators();
        }
        Evaluator[] argumentEvaluators = userFunctionCall.getArgumentEvaluators();


        // The array length equals the arity; the array is kept in a local so the tail-call and
        // call paths can load it again after the arguments are filled in.
        generator.push(numArgs);
        generator.newArray(Type.getType(Sequence.class));
        int arrVar = methodInfo.allocateLocal(Sequence[].class);
        generator.storeLocal(arrVar);
        for (int i = 0; i < numArgs; i++) {
            final LabelInfo notNull = methodInfo.newLabel("notNullUFC" + i);
            int refs = 10;
            // Array reference and index are pushed before the argument value so that arrayStore
            // below finds array, index, value on the stack.
            generator.loadLocal(arrVar);
            generator.push(i);
            LetExpressionCompiler.compileCommonExpr(compiler, userFunctionCall.getArg(i), argumentEvaluators[i].getCode(), refs);
            // A null argument result is replaced by the empty sequence: dup plus ifNonNull keeps a
            // non-null value, otherwise pop discards the null and EmptySequence.getInstance is
            // pushed, so no array slot is left null.
            generator.dup();
            generator.ifNonNull(notNull.label());
            generator.pop();
            generator.invokeStaticMethod(EmptySequence.class, "getInstance");
            methodInfo.placeLabel(notNull);
            generator.arrayStore(Type.getType(Sequence.class)); // stores the argument value at index i of the array
        }
        // On a recursive tail call the new argument values overwrite the current context's
        // parameters and control jumps back to the function's start, so no new stack frame or
        // context is created.
        if (userFunctionCall.isRecursiveTailCall()) {
            // make a tail call, loop around to start of function instead of creating a new stack frame
            compiler.generateGetContext();
            generator.checkClass(XPathContextMajor.class);
            // stack: XPathContextMajor
            generator.loadLocal(arrVar);
            // stack: XPathContextMajor, Sequence[]
            generator.invokeInstanceMethod(XPathContextMajor.class, "resetParameterValues", Sequence[].class);
            visitAnnotation(compiler, "RecursiveTailCall");
            generator.goTo(methodInfo.getTailCallLabel());
        } else {
            // A binding slot of zero or more selects the Component bound at run time; a negative
            // slot falls back to the function resolved at compile time.
            if (userFunctionCall.getBindingSlot() >= 0) {
                // generate a dynamic call to the function, via the Component

                // first check whether it's abstract

                compiler.generateGetContext();
                generator.push(userFunctionCall.getBindingSlot());
                generator.invokeInstanceMethod(XPathContext.class, "getTargetComponent", int.class); // Component
                // The Component is kept in a local because the abstract check consumes the stack
                // copy, and the component is needed again for getActor and setCurrentComponent.
                final int componentVar = methodInfo.allocateLocal(Component.class);
                generator.dup();    // duplicate value
                generator.storeLocal(componentVar);
                generator.invokeInstanceMethod(Component.class, "isHiddenAbstractComponent");
                LabelInfo notAbstract = methodInfo.newLabel("notAbstract");
                generator.ifFalse(notAbstract);
                // Reached only when the bound component is a hidden abstract one: a dynamic error
                // XTDE3052 is built and thrown.
                compiler.generateDynamicError("Cannot call an abstract function (" + userFunctionCall.getDisplayName() + '#' +
                                                      userFunctionCall.getArity() + ") with no implementation", "XTDE3052",
                                              expr.getLocation(), false);
                generator.throwException();
                methodInfo.placeLabel(notAbstract);

                generator.loadLocal(componentVar);
                generator.invokeInstanceMethod(Component.class, "getActor"); // UserFunction
                generator.checkClass(UserFunction.class);
                // Stack goes UserFunction, UserFunction, XPathContext, null; makeNewContext
                // consumes the last three and leaves UserFunction and the new context.
                generator.dup();
                compiler.generateGetContext();                  // XPathContext
                generator.pushNull();
                generator.invokeInstanceMethod(UserFunction.class, "makeNewContext", XPathContext.class, ContextOriginator.class);  // target XPathContext
                // The new context is duplicated so one copy is consumed by setCurrentComponent and
                // the other remains as an argument to call or process.
                generator.dup();
                generator.loadLocal(componentVar);
                generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentComponent", Component.class);
                generator.loadLocal(arrVar);
                if (pull) {
                    generator.invokeInstanceMethod(UserFunction.class, "call", XPathContext.class, Sequence[].class);
                } else {
                    // process takes the array before the context, so the swap turns UserFunction,
                    // context, array into UserFunction, array, context.
                    generator.swap();
                    generator.invokeInstanceMethod(UserFunction.class, "process", Sequence[].class, XPathContextMajor.class);
                }
            } else {

                // no binding slot: use the function obtained statically

                allocateStatic(compiler, provisionalFunction);
                // Same sequence as the dynamic path but without setting the current component on
                // the new context.
                generator.dup();
                compiler.generateGetContext();                  // XPathContext
                generator.pushNull();
                generator.invokeInstanceMethod(UserFunction.class, "makeNewContext", XPathContext.class, ContextOriginator.class); // target context
                if (pull) {
                    generator.loadLocal(arrVar);
                    generator.invokeInstanceMethod(UserFunction.class, "call", XPathContext.class, Sequence[].class);
                } else {
                    generator.loadLocal(arrVar);
                    // Swap puts the array ahead of the new context to match the parameter order of
                    // process.
                    generator.swap();
                    generator.invokeInstanceMethod(UserFunction.class, "process", Sequence[].class, XPathContextMajor.class);
                }
            }
        }
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(arrVar);

    }
}
