package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * This class provides bytecode compilation support for variable references. Most such
 * variable references are to variables declared within the stylesheet. The value
 * of such variables can be obtained directly from the stack or from the Global Context
 * Frame. (TODO: get this straight - what happens with globals).
 */
public class VariableReferenceCompiler extends ToIteratorCompiler {

    /**
     * Generate code to Return an iterator over the sequence of this variable reference.
     * @param compiler The current compiler service.
     * @param expression The variable reference expression
     * @throws CannotCompileException Thrown if the subclass decides that the expression cannot 
     * be compiled.
     */
    @Override
    public void compileToIterator(
            CompilerService compiler,
            Expression expression)
                throws CannotCompileException {
        // Leaves the variable's value as a Sequence on the operand stack; iterate() then turns it
        // into the SequenceIterator this mode must return.
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "VariableReferenceCompiler-Iterator");
        genEvaluateVariable(compiler, ga, (VariableReference)expression);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
    }
    
    /**
     * Compile a variable reference to a sequence. I.e. don't construct an iterator
     * @param compiler The current compiler service
     * @param expression The variable of variable reference
     */
    public static void compileToSequence(
            CompilerService compiler,
            VariableReference expression)
                throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "VariableReferenceCompiler-Sequence");
        genEvaluateVariable(compiler, ga, expression);
    }


    /**
     * Generate code to evaluate a variable reference
     * @param compiler The current compiler service
     * @param ga The current Generator
     * @param expression The variable reference expression
     */
    public static void genEvaluateVariable(
            CompilerService compiler,
            Generator ga,
            VariableReference expression) {

        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        if (expression instanceof GlobalVariableReference) {
            GlobalVariableReference varRef = (GlobalVariableReference) expression;
            // A non-negative binding slot means the variable is resolved at run time through the
            // context's component bindings; a negative slot falls back to the statically bound
            // GlobalVariable below.
            if (varRef.getBindingSlot() >= 0) {
                // we do not know statically whether we are dealing with a global variable
                // declared in the current package or one imported from elsewhere: therefore
                // the "binding slot" (index into the global variables xsl:variable table) is
                // relative to the current component with the current binding. This means we
                // need to do a run-time lookup using the binding slot in the TargetComponent.
                compiler.generateGetContext();      // XPathContext
                ga.dup();                           // XPathContext: XPathContext
                ga.push(varRef.getBindingSlot());   // XPathContext: XPathContext: int
                // The slot is looked up relative to the current component, so the same slot number
                // may reach a different component in a different package context.
                ga.invokeInstanceMethod(XPathContext.class, "getTargetComponent", int.class);    // XPathContext: Component
                ga.dup();                           // XPathContext: Component: Component
                // An abstract variable with no overriding implementation must raise XTDE3052 at
                // evaluation time rather than yield a value.
                ga.invokeInstanceMethod(Component.class, "isHiddenAbstractComponent");     // XPathContext: Component: boolean
                LabelInfo notAbstract = methodInfo.newLabel("notAbstract");
                ga.ifFalse(notAbstract);            // XPathContext: Component
                // The generated code builds the error object, and throwException then throws it;
                // control never reaches notAbstract from this path.
                compiler.generateDynamicError("Cannot evaluate an abstract variable (" +
                                               varRef.getVariableName() + ") with no implementation", "XTDE3052",
                                               expression.getLocation(), false);
                ga.throwException();

                methodInfo.placeLabel(notAbstract);
                // The Component is duplicated because it is consumed twice: once to get its actor
                // and once as the second argument to evaluateVariable.
                ga.dup();                           // XPathContext: Component: Component
                ga.invokeInstanceMethod(Component.class, "getActor");     // XPathContext: Component: Object
                ga.checkClass(GlobalVariable.class);                // XPathContext: Component: GlobalVariable
                // dupX2 then pop moves the GlobalVariable beneath XPathContext and Component,
                // giving the receiver-then-arguments order evaluateVariable needs.
                ga.dupX2();                         // GlobalVariable: XPathContext: Component: GlobalVariable
                ga.pop();                           // GlobalVariable: XPathContext: Component
                ga.invokeInstanceMethod(GlobalVariable.class, "evaluateVariable", XPathContext.class, Component.class);
            } else {
                GlobalVariable var = (GlobalVariable)expression.getBinding();
                // The variable and its declaring component are known at compile time here, so both
                // are held as static fields of the generated class rather than looked up at run
                // time.
                allocateStatic(compiler, var);
                compiler.generateGetContext();
                allocateStatic(compiler, var.getDeclaringComponent());
                ga.invokeInstanceMethod(GlobalVariable.class, "evaluateVariable", 
                    XPathContext.class, Component.class);
            }
        } else {
            compiler.generateGetContext();
            ga.invokeInstanceMethod(
                    XPathContext.class, "getStackFrame");           // StackFrame
            ga.invokeInstanceMethod(
                    StackFrame.class, "getStackFrameValues");
            // The local variable's slot number indexes the current stack frame's value array; the
            // loaded element is a Sequence.
            ga.push(((LocalVariableReference)expression).getSlotNumber());
            ga.arrayLoad(Type.getType(Sequence.class));
        }
    }

    /**
     * Generate code to evaluate a variable reference expression into a single-valued Item
     *
     * @param compiler   The current compiler service
     * @param expression The variable reference expression, which is statically type to be
     *                   single-valued
     */
    @Override
    public void compileToItem(
            CompilerService compiler,
            Expression expression)
                throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "VariableReferenceCompiler-Item");
        genEvaluateVariable(compiler, ga, (VariableReference)expression);
        // The static type is single-valued, so head() yields that item, or null when the variable
        // holds an empty sequence.
        ga.invokeInstanceMethod(Sequence.class, "head");
    }


    /**
     * <p>Generate code to push on the current Receiver the value of the
     * variable reference expression.</p>
     *
     * @param compiler   The current compiler service
     * @param expression The variable reference expression
     */
    @Override
    public void compileToPush(
            CompilerService compiler,
            Expression expression)
                throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // TODO: implement GlobalVariable pushing specially
        visitAnnotation(compiler, "VariableReferenceCompiler-Push");
        genEvaluateVariable(compiler, ga, (VariableReference)expression);
        // The value is kept in a local so it can be iterated and the local slots released once the
        // loop ends.
        int actualVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(actualVar);

        LabelInfo done = methodInfo.newLabel("doneVarRef");
        ga.loadLocal(actualVar);                           // Sequence
        ga.invokeInstanceMethod(Sequence.class, "iterate");     // Iterator
        int itrVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(itrVar);

        LabelInfo loop = methodInfo.placeNewLabel("loopVarRef");
        ga.loadLocal(itrVar);                              // Iterator
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // next() returns null at the end of the sequence; the duplicate lets that null be tested
        // while one copy stays on the stack for append.
        ga.dup();                                     // Item : Item
        ga.ifNull(done.label());                            // Item
        compiler.generateGetReceiver();                    // Item : Receiver
        // append needs the Receiver below the Item, so the receiver is pushed after the item and
        // the two are swapped.
        ga.swap();                                    // Receiver : Item
        ga.invokeInstanceMethod(Receiver.class, "append", Item.class);
        ga.goTo(loop);

        methodInfo.placeLabel(done);                       // Item
        // On exit the null left by the final next() is still on the stack and must be discarded to
        // keep the stack balanced.
        ga.pop();
        methodInfo.releaseLocal(itrVar);
        methodInfo.releaseLocal(actualVar);
    }

    /**
     * <p>Generate code to return the value of the expression as a boolean.</p>
     *
     * @param compiler   The current compiler service
     * @param expression The variable reference expression
     */
    @Override
    public void compileToBoolean(
            CompilerService compiler,
            Expression expression)
                throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        VariableReference varRef = (VariableReference)expression;
        varRef.getBinding();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        visitAnnotation(compiler, "VariableReferenceCompiler-toBoolean");
        ItemType type = expression.getItemType();
        // The inline path is used only when the item type is known to be all nodes or known to be
        // no nodes; any overlap leaves the generic effective-boolean-value code in the superclass.
        int rel = th.relationship(type, AnyNodeTest.getInstance());
        boolean isNode = (rel == TypeHierarchy.SAME_TYPE || rel == TypeHierarchy.SUBSUMED_BY);
        boolean isNotNode = rel == TypeHierarchy.DISJOINT;
        boolean dontKnow = !isNode && !isNotNode;
        // A sequence of several items needs the full effective boolean value rules, so it is also
        // handed to the superclass.
        if (!Cardinality.allowsMany(expression.getCardinality()) && !dontKnow) {
            genEvaluateVariable(compiler, ga, (VariableReference)expression);
            ga.invokeStaticMethod(SequenceTool.class, "asItem", Sequence.class);       // Item

            LabelInfo end = methodInfo.newLabel("end");
            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo notNull = methodInfo.newLabel("notNull");
                ga.dup();                // Item : Item
                // An empty sequence converts to a null item here, and its effective boolean value
                // is false.
                ga.ifNonNull(notNull.label());             // Item
                ga.pop();                 // (empty)
                ga.push(false);           // boolean
                ga.goTo(end);
                methodInfo.placeLabel(notNull);
            }
            if (isNode) {
                // A single node always has effective boolean value true, so the item itself is not
                // inspected; it is popped and true is pushed in its place.
                ga.pop();                 // (empty)
                ga.push(true);
            } else if (th.isSubType(type, BuiltInAtomicType.BOOLEAN)) {
                // For xs:boolean or a subtype, the value is read directly instead of going through
                // the general effective boolean value rules.
                ga.checkClass(BooleanValue.class);    // BooleanValue
                ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            } else {
                ga.checkClass(AtomicValue.class);   // AtomicValue
                ga.invokeInstanceMethod(AtomicValue.class, "effectiveBooleanValue");
            }
            methodInfo.placeLabel(end);
        } else {
            super.compileToBoolean(compiler, expression);
        }
    }


}
