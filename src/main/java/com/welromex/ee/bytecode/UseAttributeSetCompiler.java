package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextOriginator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UseAttributeSet;

/**
 * This class compiles a UseAttributeSet instruction
 */
public class UseAttributeSetCompiler extends ToPushCompiler {

    public UseAttributeSetCompiler() {
    }

    /**
     * Compile the instruction in push mode
     *
     * @param compiler  provides access to service method in the compiler code generator
     * @param expression a UseAttributeSet instruction
     */
    @

            Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        UseAttributeSet instr = (UseAttributeSet) expression;
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // Resolves the attribute set through its binding slot at run time, so an overriding
        // component in another package is the one expanded.
        compiler.generateGetContext();                       // XPathContext
        generator.push(instr.getBindingSlot());
        generator.invokeInstanceMethod(XPathContext.class, "getTargetComponent", int.class); // Component
        // A copy of the Component is needed because the isHiddenAbstractComponent test consumes
        // one reference.
        generator.dup();
        generator.invokeInstanceMethod(Component.class, "isHiddenAbstractComponent");
        LabelInfo notAbstract = methodInfo.newLabel("notAbstract");
        generator.ifFalse(notAbstract);
        // Reached only when the target is a hidden abstract component; the generated code throws
        // XTDE3052 instead of expanding it.
        compiler.generateDynamicError("Cannot call an abstract attribute-set (" + instr.getTargetAttributeSetName() + ") with no implementation", "XTDE3052",
                                          expression.getLocation(), false);
        generator.throwException();
        methodInfo.placeLabel(notAbstract);
        compiler.generateGetContext();                          // Component, XPathContext
        generator.invokeInstanceMethod(XPathContext.class, "newContext"); // Component, new context
        // These stack shuffles leave two extra copies of the new context, one for setOrigin and
        // one for openStackFrame, and one for the final expand call.
        generator.dupX1();                                   // new context, Component, new context
        generator.dupX2();                                   // new context, new context, Component, new context
        generator.dup2();                                   // new context, new context, Component, new context, Component, new context
        generator.swap();                                   // new context, new context, Component, new context, new context, Component
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentComponent", Component.class);
        allocateStatic(compiler, expression);               // new context, new context, Component, new context, instruction
        generator.checkClass(ContextOriginator.class);
        generator.invokeInstanceMethod(XPathContextMajor.class, "setOrigin", ContextOriginator.class);
        generator.invokeInstanceMethod(Component.class, "getActor");  // new context, new context, AttributeSet
        generator.checkClass(AttributeSet.class);
        generator.dup();                               // new context, new context, AttributeSet, AttributeSet
        // The stack frame map may be null; SlotManager.EMPTY is substituted so that openStackFrame
        // always receives a non-null map.
        generator.invokeInstanceMethod(AttributeSet.class, "getStackFrameMap");
        generator.dup();                               // new context, new context, AttributeSet, SlotManager, SlotManager
        LabelInfo haveSlotManager = methodInfo.newLabel("haveSlotManager");
        generator.ifNonNull(haveSlotManager.label());
        generator.pop();
        allocateStatic(compiler, SlotManager.EMPTY);         // new context, new context, AttributeSet, SlotManager
        methodInfo.placeLabel(haveSlotManager);
        generator.swap();                              // new context, new context, SlotManager, AttributeSet
        // Moves the AttributeSet underneath the context so that, after openStackFrame, it becomes
        // the receiver of expand.
        generator.dupX2();                             // new context, AttributeSet, new context, SlotManager, AttributeSet
        generator.pop();                               // new context, AttributeSet, new context, SlotManager
        generator.invokeInstanceMethod(XPathContextMajor.class, "openStackFrame", SlotManager.class);
        generator.swap();                              // AttributeSet, new context
        generator.invokeInstanceMethod(AttributeSet.class, "expand", XPathContext.class);

    }

}
