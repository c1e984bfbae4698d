/*
 * Generates bytecode for an indexed filter whose base is a variable, returning a SequenceIterator
 * over the matching items. It evaluates the variable and turns its value into a SearchableValue
 * when it is not one already. Where the variable is a local or global binding, it stores that
 * value back into the variable, then calls findItems. An empty base value, or a searchable value
 * of length zero, short-circuits to the empty iterator. All paths meet at the end label with one
 * iterator on the stack, and the local holding the base value is released afterwards.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.SearchableValue;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.expr.instruct.Bindery;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.EmptySequence;

public class IndexedFilterExpressionCompiler extends ToIteratorCompiler {
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        IndexedFilterExpression indexedFilter = (IndexedFilterExpression) expression;
        Expression base = indexedFilter.getBaseExpression();
        // The write-back below needs a variable binding to update, so any other base is refused
        // with CannotCompileException instead of being compiled.
        if (!(base instanceof VariableReference)) {
            throw new CannotCompileException("IndexedFilterExpression has been rewritten", false);
        }
        VariableReference start = (VariableReference) base;
        VariableReferenceCompiler.genEvaluateVariable(compiler, generator, start);
        int baseVar = methodInfo.allocateLocal(GroundedValue.class);
        generator.storeLocal(baseVar);

        LabelInfo notEmpty = methodInfo.newLabel("IXFnotEmpty");
        LabelInfo isSearchableValue = methodInfo.newLabel("isIdxVal");
        LabelInfo end = methodInfo.newLabel("endIxFlt");
        LabelInfo notZero = methodInfo.newLabel("notZero");

        generator.loadLocal(baseVar);
        // An EmptySequence value skips indexing entirely and yields the shared empty iterator.
        generator.ifNotInstance(EmptySequence.class, notEmpty);
        generator.invokeStaticMethod(EmptyIterator.class, "getInstance");
        generator.checkClass(SequenceIterator.class);
        generator.goTo(end);

        methodInfo.placeLabel(notEmpty);

        generator.loadLocal(baseVar);
        // A value already converted on an earlier evaluation skips both the rebuild and the
        // write-back.
        generator.ifInstance(SearchableValue.class, isSearchableValue);

        generator.loadLocal(baseVar);
        generator.invokeInstanceMethod(Sequence.class, "iterate");

        generator.invokeStaticMethod(SearchableValue.class, "makeSearchableValue", SequenceIterator.class);
        generator.storeLocal(baseVar);

        // The searchable value is written back into the local slot or global binding. Later
        // evaluations then take the isSearchableValue branch and skip building it again. Any other
        // binding gets a searchable value built from it, held only in this method's local.
        Binding binding = start.getBinding();
        if (binding instanceof LocalBinding) {
            compiler.generateGetContext();
            // The slot number is read from the binding at compile time and built into the code as
            // a constant.
            generator.push(((LocalBinding) binding).getLocalSlotNumber());
            generator.loadLocal(baseVar);
            generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        } else if (binding instanceof GlobalVariable) {
            // Builds the stack for bindery.setGlobalVariable(binding, value). The controller's
            // bindery is looked up with the variable's package data, then the same binding
            // constant is pushed again as the first argument.
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getController");
            allocateStatic(compiler, binding);
            generator.invokeInstanceMethod(Actor.class, "getPackageData");
            generator.invokeInstanceMethod(Controller.class, "getBindery", PackageData.class);
            allocateStatic(compiler, binding);
            generator.checkClass(GlobalVariable.class);
            generator.loadLocal(baseVar);
            generator.invokeInstanceMethod(Bindery.class, "setGlobalVariable", GlobalVariable.class, GroundedValue.class);
        } else {
            generator.loadLocal(baseVar);
            generator.invokeInstanceMethod(Sequence.class, "iterate");
            generator.invokeStaticMethod(SearchableValue.class, "makeSearchableValue", SequenceIterator.class);
            generator.storeLocal(baseVar);
        }

        methodInfo.placeLabel(isSearchableValue);
        generator.loadLocal(baseVar);
        generator.checkClass(SearchableValue.class);
        generator.invokeInstanceMethod(SearchableValue.class, "getLength");
        generator.push(0);
        // A SearchableValue of length 0 gives the empty iterator instead of calling findItems.
        generator.ifICmp(Opcodes.IFNE, notZero.label());
        generator.invokeStaticMethod(EmptyIterator.class, "getInstance");
        generator.goTo(end);

        methodInfo.placeLabel(notZero);

        Expression use = indexedFilter.getUseExpression();
        Expression valExpr = indexedFilter.getSearchExpression();

        generator.loadLocal(baseVar);
        generator.checkClass(SearchableValue.class);

        // The use expression is passed to findItems as an object constant rather than compiled
        // into bytecode. The search expression below is compiled to an iterator of the values to
        // look up.
        allocateStatic(compiler, use);

        compiler.compileToIterator(valExpr);

        // These are the two boolean arguments for findItems: the expression's untyped-conversion
        // flag, then a constant false.
        generator.push(indexedFilter.isConvertUntypedToOther());
        generator.push(false);

        AtomicComparer comparer = indexedFilter.getComparer();
        allocateStatic(compiler, comparer);

        // provideContext is called on the comparer with the current context, and the comparer it
        // returns is the one passed to findItems.
        compiler.generateGetContext();

        generator.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);

        compiler.generateGetContext();
        // The receiver and arguments were pushed in call order: searchable value, use expression,
        // search iterator, two flags, comparer and context. The iterator this call returns is the
        // value left at end.
        generator.invokeInstanceMethod(SearchableValue.class, "findItems",
                                       Expression.class, SequenceIterator.class, boolean.class, boolean.class, AtomicComparer.class, XPathContext.class);
        methodInfo.placeLabel(end);

        methodInfo.releaseLocal(baseVar);

    }

}
