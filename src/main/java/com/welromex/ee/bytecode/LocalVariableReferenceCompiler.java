package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.ZeroOrOne;

/**
 * Reads local variables straight from the current stack frame's value array, indexed by the
 * reference's slot number.
 */
public class LocalVariableReferenceCompiler extends ToIteratorCompiler {

    /**
     * Generate code that evaluates the variable reference as a single item
     *
     * @param compiler the compiler service
     * @param expr     The expression that is to be evaluated
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expr) throws CannotCompileException {
        LocalVariableReference varRef = (LocalVariableReference) expr;
        Generator ga = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        visitAnnotation(compiler, "LocalVariableReference-Item - " + varRef.getDisplayName());

        visitLineNumber(compiler, ga, expr);

        int localSlot = varRef.getSlotNumber();
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getStackFrame");
        ga.invokeInstanceMethod(StackFrame.class, "getStackFrameValues");
        ga.push(localSlot);
        ga.arrayLoad(Type.getType(Sequence.class));
        // head gives the first item, or null when the value is empty.
        ga.invokeInstanceMethod(Sequence.class, "head");
        visitAnnotation(compiler, "LocalVariableReferenceCompiler, localSlotNumber: " + localSlot);

    }

    /**
     * Generate code that pushes the value of the variable to the current output
     *
     * @param compiler the compiler service
     * @param expr     The expression that is to be evaluated
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expr) throws CannotCompileException {
        LocalVariableReference varRef = (LocalVariableReference) expr;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "LocalVariableReference-Push - " + varRef.getDisplayName());
        visitLineNumber(compiler, ga, expr);
        int localSlot = varRef.getSlotNumber();

        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getStackFrame");
        ga.invokeInstanceMethod(StackFrame.class, "getStackFrameValues");
        ga.push(localSlot);
        ga.arrayLoad(Type.getType(Sequence.class));
        LabelInfo notInstance = methodInfo.newLabel("notInstance");

        // The value is kept in a local because it is tested, possibly replaced by a wrapper, and
        // reloaded afterwards.
        int actualVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(actualVar);
        ga.loadLocal(actualVar);
        // a node value is wrapped in a ZeroOrOne before processing
        ga.instanceOf(Type.getType(NodeInfo.class));
        ga.ifZCmp(Opcodes.IFEQ, notInstance.label());
        ga.newInstance(Type.getType(ZeroOrOne.class));
        ga.dup();
        ga.loadLocal(actualVar);
        ga.checkClass(NodeInfo.class);
        ga.invokeConstructor(ZeroOrOne.class, Item.class);
        ga.storeLocal(actualVar);
        methodInfo.placeLabel(notInstance);
        ga.loadLocal(actualVar);
        // Both branches merge here with a Sequence-typed local, so the cast restores the type
        // expected by SequenceTool.process.
        ga.checkClass(Sequence.class);
        compiler.generateGetContext();
        allocateStatic(compiler, varRef.getLocation());
        ga.invokeStaticMethod(SequenceTool.class, "process", Sequence.class, XPathContext.class, Location.class);
        methodInfo.releaseLocal(actualVar);

    }

    /**
     * Generate code that returns an iterator over the value of the variable
     *
     * @param compiler the compiler service
     * @param expr     The expression that is to be evaluated
     * @throws CannotCompileException if the expression cannot be compiled
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expr) throws CannotCompileException {
        LocalVariableReference varRef = (LocalVariableReference) expr;
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "LocalVariableReference-Itr - " + varRef.getDisplayName());

        visitLineNumber(compiler, ga, expr);
        int localSlot = varRef.getSlotNumber();

        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getStackFrame");
        ga.invokeInstanceMethod(StackFrame.class, "getStackFrameValues");
        ga.push(localSlot);
        ga.arrayLoad(Type.getType(Sequence.class));
        ga.invokeInstanceMethod(Sequence.class, "iterate");

    }

}
