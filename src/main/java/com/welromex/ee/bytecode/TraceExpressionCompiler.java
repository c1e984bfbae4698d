package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.InstructionInfo;

/**
 * This class compiles a TraceExpression
 */
public class TraceExpressionCompiler extends ToIteratorCompiler {

    /**
     * Compile a TraceExpression in pull mode, delivering a SequenceIterator
     * @param compiler  the compiler service
     * @param expression the TraceExpression
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Each mode follows the same shape: fetch the Controller once into a local, emit enter,
        // compile the child, emit leave, then leave the child's result on the operand stack.
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expression);
        compiler.generateGetContext();                  // XPathContext
        generator.invokeInstanceMethod(XPathContext.class, "getController");
        // The Controller is kept in a local so that enterTrace and leaveTrace can each reload it
        // for their own isTracing test.
        int controllerVar = methodInfo.allocateLocal(Controller.class);            // Controller
        generator.storeLocal(controllerVar);

        InstructionInfo instrInfo = (TraceExpression) expression;

        enterTrace(compiler, generator, controllerVar, instrInfo);

        Expression child = ((TraceExpression) expression).getChild();
        // The child's iterator is only created here, not consumed, so leave fires before any item
        // of the child's result is read by the caller.
        compiler.compileToIterator(child);               // SequenceIterator
        // The iterator is parked in a local because leaveTrace needs an empty operand stack apart
        // from its own values, and it is pushed back afterwards as the method's result.
        int iteratorVar = methodInfo.allocateLocal(SequenceIterator.class);        // SequenceIterator
        generator.storeLocal(iteratorVar);


        // The line number is visited again so that the leave call is attributed to the trace
        // expression rather than to the last line of the child.
        visitLineNumber(compiler, generator, expression);

        leaveTrace(compiler, generator, controllerVar, instrInfo);

        generator.loadLocal(iteratorVar);

        // Tidy up
        methodInfo.releaseLocal(controllerVar);
        methodInfo.releaseLocal(iteratorVar);
    }

    /**
     * Compile a TraceExpression in pull mode, delivering a single Item
     * @param compiler  the compiler service
     * @param expression the TraceExpression
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expression);
        compiler.generateGetContext();                  // XPathContext
        generator.invokeInstanceMethod(XPathContext.class, "getController");
        int controllerVar = methodInfo.allocateLocal(Controller.class);            // Controller
        generator.storeLocal(controllerVar);

        InstructionInfo instrInfo = (TraceExpression) expression;

        enterTrace(compiler, generator, controllerVar, instrInfo);

        Expression child = ((TraceExpression) expression).getChild();
        compiler.compileToItem(child);               // Item
        // Despite its name, this slot holds the single Item delivered by the child, which may be
        // null when the child yields nothing.
        int iteratorVar = methodInfo.allocateLocal(Item.class);        // Item
        generator.storeLocal(iteratorVar);


        visitLineNumber(compiler, generator, expression);

        leaveTrace(compiler, generator, controllerVar, instrInfo);

        generator.loadLocal(iteratorVar);

        // Tidy up
        methodInfo.releaseLocal(iteratorVar);
        methodInfo.releaseLocal(controllerVar);
    }

    /**
     * Compile a TraceExpression in push mode
     * @param compiler  the compiler service
     * @param expression the TraceExpression
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expression);
        compiler.generateGetContext();                  // XPathContext
        generator.invokeInstanceMethod(XPathContext.class, "getController");
        int controllerVar = methodInfo.allocateLocal(Controller.class);            // Controller
        generator.storeLocal(controllerVar);

        InstructionInfo instrInfo = (TraceExpression) expression;

        enterTrace(compiler, generator, controllerVar, instrInfo);

        Expression child = ((TraceExpression) expression).getChild();
        // In push mode the child writes its output directly, so nothing is kept on the stack
        // between enter and leave and no result slot is needed.
        compiler.compileToPush(child);


        visitLineNumber(compiler, generator, expression);

        leaveTrace(compiler, generator, controllerVar, instrInfo);

        // Only the Controller slot was allocated here, so it is the only one released.
        methodInfo.releaseLocal(controllerVar);
    }

    /**
     * Generate code to inform the trace listener
     * @param compiler  the compiler service
     * @param generator The current generator
     * @param controllerVar Local variable slot for Controller object
     * @param instrInfo Info about what needs to be traced
     */
    public void enterTrace(CompilerService compiler, Generator generator, int controllerVar, InstructionInfo instrInfo) throws CannotCompileException {
        // Emits a guarded call: when the controller is not tracing, the listener is never fetched
        // and the code jumps straight to the label, leaving the operand stack unchanged.
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo notTracing1 = methodInfo.newLabel("notTracing1");
        generator.loadLocal(controllerVar);
        generator.invokeInstanceMethod(Controller.class, "isTracing");
        // Opcode 153 is IFEQ, which branches when isTracing returned false.
        generator.ifZCmp(153, notTracing1.label());    // IFEQ: skip when not tracing
        generator.loadLocal(controllerVar);            // Controller
        generator.invokeInstanceMethod(Controller.class, "getTraceListener"); // TraceListener
        // Pushes the InstructionInfo as a static constant, so the listener receives the same
        // object on every execution.
        allocateStatic(compiler, instrInfo);
        compiler.generateGetContext();                // XPathContext
        generator.invokeInstanceMethod(TraceListener.class, "enter",
                                       InstructionInfo.class, XPathContext.class);
        methodInfo.placeLabel(notTracing1);


    }

    /**
     * Generate code to inform the tracelistener
     * @param compiler   the compiler service
     * @param generator The current generator
     * @param controllerVar Local variable slot for Controller object
     * @param instrInfo Info about what needs to be traced
     */
    public void leaveTrace(CompilerService compiler, Generator generator, int controllerVar, InstructionInfo instrInfo) throws CannotCompileException {
        // Same guard as enterTrace, but TraceListener.leave takes no context argument, so none is
        // pushed.
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo notTracing2 = methodInfo.newLabel("notTracing2");

        generator.loadLocal(controllerVar);                 // Controller
        generator.invokeInstanceMethod(Controller.class, "isTracing");
        generator.ifZCmp(153, notTracing2.label());    // IFEQ: skip when not tracing
        generator.loadLocal(controllerVar);            // Controller
        generator.invokeInstanceMethod(Controller.class, "getTraceListener"); // TraceListener
        allocateStatic(compiler, instrInfo);
        generator.invokeInstanceMethod(TraceListener.class, "leave", InstructionInfo.class);
        methodInfo.placeLabel(notTracing2);
    }
}
