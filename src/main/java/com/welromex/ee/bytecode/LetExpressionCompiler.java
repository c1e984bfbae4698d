/*
 * Generates bytecode for let expressions: each entry point evaluates the bound sequence into a
 * value, binds it to the let's local-variable slot in the dynamic context, and only then compiles
 * the action in the requested mode (item, push or iterator). While the bound value is built, the
 * context's temporary output state is switched to 206 and restored afterwards, with the context
 * and the old state kept on the operand stack underneath the evaluation. The static
 * compileCommonExpr picks the representation of the bound value from an evaluator code and a
 * nominal reference count, from eager materialization to searchable values, pipelines, tail views
 * and lazy closures. makeClosure builds the lazy forms by wrapping a separately compiled copy of
 * the expression in a Closure or MemoClosure.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.optim.SearchableValue;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.Evaluator;
import net.sf.saxon.om.Chain;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SingletonClosure;

/**
 * The three compile methods share one binding sequence and differ only in how the action is
 * finally compiled.
 */
public class LetExpressionCompiler extends ToIteratorCompiler {

    /**
     * Turns the let's evaluator into the integer mode that compileCommonExpr switches on; a let
     * with no evaluator yields 8, which compileCommonExpr handles exactly like -1.
     */
    private int getEvaluatorCode(LetExpression expr) {
        final Evaluator eval = expr.getEvaluator();
        if (eval == null) {
            return 8;
        } else {
            return eval.getCode();
        }
    }

    /**
     * The order of steps matters: the action reads the variable through its slot, so the slot must
     * be set before the action's code runs.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        final Generator ga = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "LetExpressionCompiler - compileToItem");

        final LetExpression letExpr = (LetExpression)expression;
        final Expression action = letExpr.getAction();

        // save the current temporary output state and switch it to 206 while the bound value is evaluated
        compiler.generateGetContext();
        // Stack trace: context, then three copies; getTemporaryOutputState consumes one, leaving
        // context, context, old state; swap gives context, old state, context; setting 206 then
        // leaves context and old state waiting for the restore call.
        ga.dup();
        ga.dup();
        ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
        ga.swap();
        ga.push(206);
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        // The bound value lands on top of the saved context and old state, so it is moved into a
        // fresh local to expose them again for the restore call that follows.
        compileCommonExpr(compiler, letExpr.getSequence(), getEvaluatorCode(letExpr), letExpr.getNominalReferenceCount());
        final int valueRepVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(valueRepVar);

        // reset old $tOS value
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        // Binds the value in the slot numbered by the let expression, from which variable
        // references in the action read it back.
        compiler.generateGetContext();
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        // The value's local is released only after the action has been compiled, so locals
        // allocated while compiling the action cannot take that slot.
        compiler.compileToItem(action);

        methodInfo.releaseLocal(valueRepVar);
    }

    /**
     * Same binding sequence as compileToItem, but the action is then compiled in push mode rather
     * than to a single item.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        final Generator ga = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "LetExpressionCompiler - compileToPush");

        final LetExpression letExpr = (LetExpression)expression;
        final Expression action = letExpr.getAction();

        // save the current temporary output state and switch it to 206 while the bound value is evaluated
        compiler.generateGetContext();
        ga.dup();
        ga.dup();
        ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
        ga.swap();
        ga.push(206);
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        // Mode and reference count are read once from the let and passed straight through to
        // compileCommonExpr.
        final int mode = getEvaluatorCode(letExpr);
        final int refCount = letExpr.getNominalReferenceCount();
        compileCommonExpr(compiler, letExpr.getSequence(), mode, refCount);
        final int valueRepVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(valueRepVar);

        // reset old $tOS value
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        compiler.generateGetContext();
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        compiler.compileToPush(action);
    }


    /**
     * Iterator variant of the same binding sequence; the generated code ends with whatever
     * compiling the action to an iterator leaves on the stack.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        final Generator ga = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "LetExpressionCompiler - compileToItr");
        final LetExpression letExpr = (LetExpression)expression;
        final Expression action = letExpr.getAction();

        // save the current temporary output state and switch it to 206 while the bound value is evaluated
        compiler.generateGetContext();
        ga.dup();
        ga.dup();
        ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
        ga.swap();
        ga.push(206);
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        final int mode = getEvaluatorCode(letExpr);
        final int refCount = letExpr.getNominalReferenceCount();
        compileCommonExpr(compiler, letExpr.getSequence(), mode, refCount);
        final int valueRepVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(valueRepVar);


        // reset old $tOS value
        ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);

        compiler.generateGetContext();
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        compiler.compileToIterator(action);

    }

    /**
     * Emits code that leaves the value of exp on the operand stack in the form chosen by
     * evaluationMode, with refCount selecting between searchable, materialized, plain-closure and
     * memo-closure variants in some modes. A mode with no case here throws CannotCompileException,
     * as does a failed bytecode compilation in the closure-based modes.
     */
    public static void compileCommonExpr(CompilerService compiler, Expression exp, int evaluationMode, int refCount) throws CannotCompileException {
        final Generator ga = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, exp);
        switch (evaluationMode) {
            // Eager modes: the expression is iterated and the result materialized, except that a
            // reference count of exactly 10000 turns the same iterator into a searchable value
            // instead.
            case -1:
            case 8:
            {
                if (refCount == 10000) {
                    // it's a search expression.
                    visitLineNumber(compiler, ga, exp);
                    compiler.compileToIterator(exp);
                    ga.invokeStaticMethod(SearchableValue.class, "makeSearchableValue", SequenceIterator.class);
                } else {
                    visitLineNumber(compiler, ga, exp);
                    compiler.compileToIterator(exp);
                    ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
                }
                break;
            }
            // Modes 0 and 1 need no wrapping: the expression is compiled straight to a sequence.
            case 0: {
                compiler.compileToSequence(exp);
                break;
            }
            case 1: {
                compiler.compileToSequence(exp);
                break;
            }
            // Passes the count through unchanged, so a count of 1 yields a plain Closure, 10000
            // goes through Closure.make, and anything else yields a MemoClosure.
            case 3: {
                makeClosure(compiler, exp, refCount, ga, methodInfo);
                break;
            }
            case 4: {
                // Promotes a count of 1 to 10, so unlike mode 3 a single reference still gets a
                // MemoClosure; for example count 1 becomes 10 and count 3 stays 3.
                makeClosure(compiler, exp, refCount == 1 ? 10 : refCount, ga, methodInfo);
                break;
            }
            case 5: {
                // The expression is not evaluated at all; the empty sequence is pushed directly.
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                ga.checkClass(Sequence.class);
                break;
            }
            case 6: {
                // need to check if the variable evaluates to a closure..
                final LabelInfo doneEvalMaterialize = methodInfo.newLabel("doneEvalMaterialize");
                // Stack trace: the variable's value is duplicated so the instance test can consume
                // one copy; a non-Closure skips to the label with the value untouched, while a
                // Closure is iterated and materialized so its result replaces it.
                VariableReferenceCompiler.genEvaluateVariable(compiler, ga, (VariableReference)exp);
                ga.dup();
                ga.ifNotInstance(Closure.class, doneEvalMaterialize);
                ga.checkCast(Type.getType(Closure.class));
                ga.invokeInstanceMethod(Closure.class, "iterate");
                ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
                methodInfo.placeLabel(doneEvalMaterialize);
                break;
            }
            case 7: {
                // a null item becomes the empty sequence
                visitLineNumber(compiler, ga, exp);
                // The item or null is duplicated for the null test; the null case pops it and
                // substitutes the empty sequence, so both paths leave one value.
                compiler.compileToItem(exp);
                final LabelInfo notNullLab = methodInfo.newLabel("notNullLab");
                ga.dup();
                ga.ifNonNull(notNullLab.label());
                ga.pop();
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                ga.checkClass(Sequence.class);
                methodInfo.placeLabel(notNullLab);
                break;
            }
            case 9: {
                // get a pipeline and run push mode
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getController");

                // The controller is kept in a local because it is needed twice, once to allocate
                // the outputter and once to build its pipeline configuration.
                final int conVar = methodInfo.allocateLocal(Controller.class);
                ga.storeLocal(conVar);
                ga.loadLocal(conVar);
                ga.invokeInstanceMethod(Controller.class, "allocateSequenceOutputter");
                // Stack trace: outputter, copy, configuration, copy; setHostLanguage uses one
                // configuration copy and setPipelineConfiguration the other, leaving only the
                // outputter.
                ga.dup();
                ga.loadLocal(conVar);
                ga.invokeInstanceMethod(Controller.class, "makePipelineConfiguration");
                ga.dup();
                ga.push(exp.getPackageData().getHostLanguage());
                ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", int.class);
                ga.invokeInstanceMethod(SequenceOutputter.class, "setPipelineConfiguration", PipelineConfiguration.class);
                // After pushNewReceiverInfo, generateGetReceiver is what reaches the outputter for
                // open, the pushed content, close, getSequence and reset, and the order open,
                // push, close must hold for the content to be collected.
                compiler.pushNewReceiverInfo(ga);
                compiler.generateGetReceiver();
                ga.invokeInstanceMethod(SequenceOutputter.class, "open");
                compiler.compileToPush(exp);
                compiler.generateGetReceiver();
                ga.invokeInstanceMethod(SequenceOutputter.class, "close");
                compiler.generateGetReceiver();
                // The collected sequence is fetched before reset, so the result already sits on
                // the stack when the outputter is reset.
                ga.invokeInstanceMethod(SequenceOutputter.class, "getSequence");
                compiler.generateGetReceiver();
                ga.invokeInstanceMethod(SequenceOutputter.class, "reset");
                // Receiver info is popped only after reset, so the earlier receiver is back in
                // place for code compiled after this value.
                compiler.popReceiverInfo();
                methodInfo.releaseLocal(conVar);
                break;

            }
            case 10: { // TailExpression
                // Both casts run at compile time: this mode expects a TailExpression whose base is
                // a variable reference, and any other shape fails with ClassCastException.
                final TailExpression tail = (TailExpression)exp;
                final VariableReference vr = (VariableReference)tail.getBaseExpression();
                // recursive call to compile the base sequence
                compileCommonExpr(compiler, vr, 1, refCount);
                ga.dup();
                final int baseVar = methodInfo.allocateLocal(Sequence.class);
                ga.storeLocal(baseVar);
                final LabelInfo notMemoLab = methodInfo.newLabel("notMemoLabel");
                final LabelInfo notIntRangeLab = methodInfo.newLabel("notIntRangeLabel");
                final LabelInfo notSeqLab = methodInfo.newLabel("notSeqExtLabel");
                final LabelInfo end = methodInfo.newLabel("end_LAZY_TAIL_Label");
                // A MemoClosure base is materialized and written back to baseVar, so the
                // IntegerRange and SequenceExtent tests see the materialized value instead of the
                // closure.
                ga.ifNotInstance(MemoClosure.class, notMemoLab);
                ga.loadLocal(baseVar);
                ga.invokeInstanceMethod(Sequence.class, "materialize");
                ga.storeLocal(baseVar);
                methodInfo.placeLabel(notMemoLab);
                ga.loadLocal(baseVar);
                // Integer ranges are never iterated: a new start is computed from the range start
                // and the tail offset, and the end is kept as it is.
                ga.ifNotInstance(IntegerRange.class, notIntRangeLab);
                // an IntegerRange base is handled directly by adjusting its bounds
                ga.loadLocal(baseVar);
                ga.checkClass(IntegerRange.class);
                ga.dup();
                ga.invokeInstanceMethod(IntegerRange.class, "getStart");
                // The tail start enters as tail.getStart() minus one, computed at compile time as
                // a long constant, so a tail from position 2 contributes 1.
                ga.push(tail.getStart() - 1L);
                ga.math(96, Type.LONG_TYPE);
                final int startVar = methodInfo.allocateLocal(long.class);
                ga.storeLocal(startVar);
                ga.invokeInstanceMethod(IntegerRange.class, "getEnd");
                final int endVar = methodInfo.allocateLocal(long.class);
                ga.storeLocal(endVar);
                final LabelInfo notNELab = methodInfo.newLabel("notNELabel");
                // The two long bounds are compared to pick one of three results: a single integer
                // for the end value, the empty sequence, or a new IntegerRange over the adjusted
                // bounds.
                ga.loadLocal(startVar);
                ga.loadLocal(endVar);
                ga.ifCmp(Type.LONG_TYPE, 154, notNELab.label());
                // a single remaining value is returned as an integer rather than a new IntegerRange
                ga.loadLocal(endVar);
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
                ga.goTo(end);
                methodInfo.placeLabel(notNELab);
                ga.loadLocal(startVar);
                ga.loadLocal(endVar);
                final LabelInfo notGTLab = methodInfo.newLabel("notGTLabel");
                ga.ifCmp(Type.LONG_TYPE, 155, notGTLab.label());
                ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                ga.goTo(end);
                methodInfo.placeLabel(notGTLab);
                ga.newInstance(IntegerRange.class);
                ga.dup();
                ga.loadLocal(startVar);
                ga.loadLocal(endVar);
                ga.invokeConstructor(IntegerRange.class, long.class, long.class);
                ga.goTo(end);
                methodInfo.releaseLocal(startVar);
                methodInfo.releaseLocal(endVar);
                ga.goTo(end);
                methodInfo.placeLabel(notIntRangeLab);
                ga.loadLocal(baseVar);
                // A SequenceExtent base is wrapped in a new extent over part of the same base
                // rather than copied item by item.
                ga.ifNotInstance(SequenceExtent.class, notSeqLab);

                ga.newInstance(SequenceExtent.class);
                ga.dup();
                ga.loadLocal(baseVar);
                ga.checkClass(SequenceExtent.class);
                ga.dup();
                // The zero-based offset is again the tail start minus one, so a tail from position
                // 2 skips exactly the first item of the base.
                ga.push(tail.getStart() - 1);
                ga.swap();
                ga.invokeInstanceMethod(SequenceExtent.class, "getLength");
                ga.push(tail.getStart());
                ga.math(100, Type.INT_TYPE);
                ga.push(1);
                ga.math(96, Type.INT_TYPE);
                // length of the tail
                ga.invokeConstructor(SequenceExtent.class, SequenceExtent.class, int.class, int.class);

                // reduce is applied to the new extent, and its result is what this branch leaves
                // for the end label.
                ga.invokeInstanceMethod(SequenceExtent.class, "reduce");
                ga.goTo(end);
                methodInfo.placeLabel(notSeqLab);
                // has to be a Closure. create a closure over itself

                visitAnnotation(compiler, "Closure, refCount:" + refCount);
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
                final int configVar = methodInfo.allocateLocal(Configuration.class);
                ga.storeLocal(configVar);

                // The tail expression is compiled to its own bytecode; a null result means it
                // cannot be compiled, and the compile of this let fails with it.
                final CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", 2);
                if (compiledExpr == null) {
                    throw new CannotCompileException(exp);
                }
                ga.loadLocal(configVar);
                allocateStatic(compiler, compiledExpr);
                // As in mode 4, a reference count of 1 is raised to 10 before it is pushed for
                // makeClosure; other counts pass through unchanged.
                refCount = refCount == 1 ? 10 : refCount;
                ga.push(refCount);
                compiler.generateGetContext();
                ga.invokeInstanceMethod(Configuration.class, "makeClosure", Expression.class, int.class, XPathContext.class);
                // The makeClosure result is tested; anything that is not a Closure jumps to the
                // end unchanged and is returned as it is.
                ga.dup();
                ga.instanceOf(Type.getType(Closure.class));
                final LabelInfo notClosure = methodInfo.newLabel("notclosure");
                ga.ifFalse(notClosure);
                ga.showMessage(compiler, "created closure");
                ga.checkClass(Closure.class);
                // need to store the closure as a local var now
                final int closureVar = methodInfo.allocateLocal(Closure.class);
                ga.storeLocal(closureVar);

                ga.loadLocal(closureVar);
                allocateStatic(compiler, compiledExpr);
                visitLineNumber(compiler, ga, exp);
                ga.invokeInstanceMethod(Closure.class, "setExpression", Expression.class);

                // set contextForLazyEvaluation  context.newContext();
                ga.loadLocal(closureVar);
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "newContext");
                ga.invokeInstanceMethod(Closure.class, "setSavedXPathContext", XPathContextMajor.class);

                ga.loadLocal(closureVar);
                allocateStatic(compiler, compiledExpr);
                compiler.generateGetContext();
                ga.invokeInstanceMethod(Closure.class, "saveContext", Expression.class, XPathContext.class);

                ga.loadLocal(closureVar);

                methodInfo.placeLabel(notClosure);
                // Every branch of this mode converges here with one value on the stack, which is
                // checked as a Sequence before the locals are released.
                methodInfo.placeLabel(end);

                ga.checkClass(Sequence.class);

                methodInfo.releaseLocal(configVar);
                methodInfo.releaseLocal(closureVar);
                methodInfo.releaseLocal(baseVar);
                break;
            }
            case 11: { // Block
                if (exp instanceof Block) {
                    final Block block = (Block)exp;
                    final Operand[] children = block.getOperanda();
                    // Stack: a new Chain, its copy, and an ArrayList sized to the number of
                    // operands; each child below duplicates the list reference for its own add
                    // call.
                    ga.newInstance(Chain.class);
                    ga.dup();
                    ga.newInstance(ArrayList.class);
                    ga.dup();
                    ga.push(children.length);
                    ga.invokeConstructor(ArrayList.class, int.class);

                    for (Operand o : children) {
                        final Expression child = o.getChildExpression();
                        // Children that may yield several items are iterated and materialized; the
                        // boolean returned by add is popped so only the list remains.
                        if (Cardinality.allowsMany(child.getCardinality())) {
                            ga.dup();
                            compiler.compileToIterator(child);
                            ga.invokeInstanceMethod(SequenceIterator.class, "materialize");
                            ga.invokeInstanceMethod(List.class, "add", Object.class);
                            ga.pop();
                        } else {
                            ga.dup();
                            compiler.compileToItem(child);
                            // Children that may be empty are tested for null; an empty child adds
                            // nothing, so the chain holds only the children that produced an item.
                            if (Cardinality.allowsZero(child.getCardinality())) {
                                final LabelInfo itemNull = methodInfo.newLabel("itemNull");
                                final LabelInfo itemDone = methodInfo.newLabel("itemDone");
                                final LabelInfo groundedLab = methodInfo.newLabel("groundedLab");
                                ga.dup();
                                ga.ifNull(itemNull.label());
                                ga.dup();
                                // Grounded items are added as they are; others are wrapped in
                                // ZeroOrOne: after dup2 and the swaps the wrapper ends up where
                                // the item was, and the original item is popped.
                                ga.ifInstance(GroundedValue.class, groundedLab);
                                ga.newInstance(ZeroOrOne.class);
                                ga.dup2();
                                ga.swap();
                                ga.invokeConstructor(ZeroOrOne.class, Item.class);
                                ga.swap();
                                ga.pop();    // drop the original item
                                methodInfo.placeLabel(groundedLab);
                                ga.invokeInstanceMethod(List.class, "add", Object.class);
                                ga.pop();
                                ga.goTo(itemDone.label());
                                methodInfo.placeLabel(itemNull);
                                // The null item and the duplicated list reference are both popped,
                                // leaving the stack as it was before this child.
                                ga.pop();   //  item == null
                                ga.pop();   //  list
                                methodInfo.placeLabel(itemDone);
                            } else {
                                ga.dup();
                                final LabelInfo groundedLab = methodInfo.newLabel("groundedLab");
                                ga.ifInstance(GroundedValue.class, groundedLab);
                                ga.newInstance(ZeroOrOne.class);
                                ga.dup2();
                                ga.swap();
                                ga.invokeConstructor(ZeroOrOne.class, Item.class);
                                ga.swap();
                                ga.pop();    // drop the original item
                                methodInfo.placeLabel(groundedLab);
                                ga.invokeInstanceMethod(List.class, "add", Object.class);
                                ga.pop();
                            }
                        }
                    }
                    // The Chain is built over the filled list, consuming the remaining Chain copy
                    // and list reference and leaving the Chain.
                    ga.invokeConstructor(Chain.class, List.class);
                }
                break;
            }
            case 12: {
                // Unlike the eager modes, mode 12 builds a searchable value regardless of the
                // reference count.
                compiler.compileToIterator(exp);
                ga.invokeStaticMethod(SearchableValue.class, "makeSearchableValue", SequenceIterator.class);
                break;
            }
            case 13: {
                // The expression is compiled to bytecode first; SingletonClosure is then built
                // over that compiled expression and the current context.
                final CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", 2);
                if (compiledExpr == null) {
                    throw new CannotCompileException(exp);
                }
                ga.newInstance(Type.getType(SingletonClosure.class));
                ga.dup();

                allocateStatic(compiler, compiledExpr);

                compiler.generateGetContext();

                ga.invokeConstructor(SingletonClosure.class, Expression.class, XPathContext.class);
                break;
            }
            case 15: {
                // a value that is not grounded in streaming is bound to the empty sequence
                final PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(exp);
                if (ps != null && ps.getPosture() != Posture.GROUNDED) {
                    allocateStatic(compiler, EmptySequence.getInstance());
                    break;
                }
                // A grounded posture, or no known posture at all, falls through to full evaluation
                // into a SequenceExtent.
                visitLineNumber(compiler, ga, exp);
                compiler.compileToIterator(exp);
                ga.invokeStaticMethod(SequenceExtent.class, "makeSequenceExtent", SequenceIterator.class);
                break;
            }
            case 16: {// SingleItem
                visitLineNumber(compiler, ga, exp);
                // The single item itself is the bound value, and no null check is done here.
                compiler.compileToItem(exp);
                break;
            }
            default:
                throw new CannotCompileException(exp);
        }

    }

    /**
     * Emits code that builds a lazy closure for exp and leaves it on the stack; the reference
     * count picks Closure.make, a plain Closure or a MemoClosure.
     */
    private static void makeClosure(CompilerService compiler, Expression exp, int refCount, Generator ga,
                                    GeneratedMethodInfo methodInfo) throws CannotCompileException {
        // A count of exactly 10000 hands the uncompiled expression and the current context to
        // Closure.make, so no separate bytecode is compiled for it.
        if (refCount == 10000) {
            allocateStatic(compiler, exp);
            compiler.generateGetContext();
            ga.push(refCount);
            ga.invokeStaticMethod(Closure.class, "make", Expression.class, XPathContext.class, int.class);
        } else {
            int closureVar = -1;
            // A count of 1 gets a plain Closure, and every other count a MemoClosure; the instance
            // is kept in a local for the setup calls below.
            if (refCount == 1) {
                ga.invokeDefaultConstructor(Closure.class);
                closureVar = methodInfo.allocateLocal(Closure.class);
            } else {
                ga.invokeDefaultConstructor(MemoClosure.class);
                closureVar = methodInfo.allocateLocal(MemoClosure.class);
            }
            ga.storeLocal(closureVar);
            ga.loadLocal(closureVar);
            // Stack trace: closure, copy, compiled expression; dupX1 slips a second expression
            // under the copy, so setExpression consumes copy and expression and leaves closure and
            // expression for saveContext.
            ga.dup();
            final CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", 2);
            if (compiledExpr == null) {
                throw new CannotCompileException(exp);
            }
            allocateStatic(compiler, compiledExpr);
            ga.dupX1();
            ga.invokeInstanceMethod(Closure.class, "setExpression", Expression.class);
            // set contextForLazyEvaluation  context.newContext();
            ga.loadLocal(closureVar);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "newContext");
            // Stack trace: closure, expression, closure, new context; dupX1 keeps a copy of the
            // new context below, so setSavedXPathContext and saveContext both receive the new
            // context rather than the current one.
            ga.dupX1();
            ga.invokeInstanceMethod(Closure.class, "setSavedXPathContext", XPathContextMajor.class);
            ga.invokeInstanceMethod(Closure.class, "saveContext", Expression.class, XPathContext.class);
            // The closure is reloaded as the result, since the setup calls consumed every earlier
            // copy.
            ga.loadLocal(closureVar);
            methodInfo.releaseLocal(closureVar);
        }

    }

}
