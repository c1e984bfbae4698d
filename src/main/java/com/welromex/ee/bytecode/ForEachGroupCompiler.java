package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.CompiledContextMappingFunction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GroupAdjacentIterator;
import net.sf.saxon.expr.sort.GroupByIterator;
import net.sf.saxon.expr.sort.GroupEndingIterator;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.GroupStartingIterator;
import net.sf.saxon.expr.sort.SortKeyEvaluator;
import net.sf.saxon.expr.sort.SortedGroupIterator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.rules.Rule;

/**
 * Compiler for the xsl:for-each-group instruction
 */

public class ForEachGroupCompiler extends ToPushCompiler {

    /**
     * Compile the expression to bytecode.
     *
     * @param compiler the compiler
     * @param expr     the expression to compile
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expr)
            throws CannotCompileException {

        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ForEachGroup inst = (ForEachGroup) expr;
        visitAnnotation(compiler, "ForEachGroupCompiler-Push");
        visitLineNumber(compiler, generator, expr);

        // Push the GroupIterator

        getGroupIterator(compiler, expr); // i
        // Kept in a local because the same group iterator must be both the context's current group
        // iterator and the source of the focus, so that current-group() follows the group being
        // processed.
        int iter = methodInfo.allocateLocal(GroupIterator.class);
        generator.storeLocal(iter); //

        // Create, and allocate, a new context with a current iterator and a
        // current group iterator

        compiler.generateGetContext(); // c
        // A new context keeps the loop's focus and group settings out of the caller's context. It
        // is registered so that the action compiled below reads it, and it must be popped after
        // the loop.
        generator.invokeInstanceMethod(XPathContext.class, "newContext"); // c'
        int context = methodInfo.allocateLocal(XPathContextMajor.class);
        generator.storeLocal(context);
        methodInfo.pushContextVariableInfo(context,
                false); //


        // Set the current group iterator

        generator.loadLocal(context); // c'
        generator.loadLocal(iter); // c', i
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentGroupIterator",
                GroupIterator.class); //

        // Set the current iterator to the population

        generator.loadLocal(context); // c'
        generator.newInstance(FocusTrackingIterator.class); // c', f
        generator.dup(); // c', f, f
        generator.loadLocal(iter); // c', f, f, gi
        generator.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class); // c', f //

        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class); //

        // Set the current template rule to null
        // (this affects current-template-rule())

        generator.loadLocal(context); // c'
        generator.pushNull();
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule",
                Rule.class); //

        // Each next() on the focus advances the group iterator to the next group, and null ends
        // the loop. The action is pushed once per group.
        LabelInfo label1 = methodInfo.placeNewLabel("groupLoop");
        LabelInfo label2 = methodInfo.newLabel("groupBreak");

        generator.loadLocal(context); // c'
        generator.invokeInstanceMethod(XPathContext.class, "getCurrentIterator");
        generator.invokeInstanceMethod(SequenceIterator.class, "next");

        generator.ifNull(label2.label());

        compiler.compileToPush(inst.getActionExpression());
        generator.goTo(label1);

        methodInfo.placeLabel(label2);

        methodInfo.popContextVariableInfo();

        // The locals are released only after the loop, because every pass reads them.
        methodInfo.releaseLocal(context);
        methodInfo.releaseLocal(iter);

    }


    private void getGroupIterator(CompilerService compiler, Expression expr) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expr);
        ForEachGroup inst = (ForEachGroup) expr;
        // Each case leaves exactly one GroupIterator on the stack. Any other algorithm code fails
        // at compile time.
        switch (inst.getAlgorithm()) {
            case 0: // group-by
                // wrap the select iterator in a FocusTrackingIterator and make it the current iterator
                // of a new minor context, in which the grouping keys are evaluated
                
                compiler.generateGetContext();
                // The minor context's focus is the select iterator, so grouping keys are evaluated
                // with each population item as the context item.
                generator.invokeInstanceMethod(XPathContext.class, "newMinorContext");
                
                int varContext = methodInfo.allocateLocal(XPathContext.class);
                int varSelectIterator = methodInfo.allocateLocal(SequenceIterator.class);
                
                generator.newInstance(FocusTrackingIterator.class);
                generator.dup();
                compiler.compileToIterator(inst.getSelectExpression());
                generator.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class);
                generator.checkClass(SequenceIterator.class);

                // The iterator is above the context on the stack, so it is stored first. Both are
                // then reloaded in the order the setter needs.
                generator.storeLocal(varSelectIterator);
                generator.storeLocal(varContext);
                generator.loadLocal(varContext);
                generator.loadLocal(varSelectIterator);
                generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class);

                generator.newInstance(GroupByIterator.class);
                generator.dup();
                generator.loadLocal(varSelectIterator);
                allocateStatic(compiler, (inst.getGroupingKey()));
                generator.loadLocal(varContext);
                // When no collation is fixed at compile time, it is looked up at run time from the
                // collation name expression.
                if(inst.getCollation() == null) {
                    getStringCollator(compiler, inst);
                } else {
                    allocateStatic(compiler, inst.getCollation());
                }
                generator.push(inst.isComposite());

                generator.invokeConstructor(GroupByIterator.class, SequenceIterator.class, Expression.class,
                        XPathContext.class, StringCollator.class,
                        boolean.class);
                // The slots can be released here because no generated code after this point reads
                // them.
                methodInfo.releaseLocal(varContext);
                methodInfo.releaseLocal(varSelectIterator);
                break;
            case 1: // group-adjacent
                generator.newInstance(GroupAdjacentIterator.class);
                generator.dup();
                // Unlike group-by, these iterators receive the select expression and key as static
                // objects and evaluate them against the supplied context.
                allocateStatic(compiler, inst.getSelectExpression());
                allocateStatic(compiler, inst.getGroupingKey());
                compiler.generateGetContext();
                if(inst.getCollation() == null) {
                    getStringCollator(compiler, inst);
                } else {
                    allocateStatic(compiler, inst.getCollation());
                }
                generator.push(inst.isComposite());

                generator.invokeConstructor(GroupAdjacentIterator.class,
                        Expression.class, Expression.class, XPathContext.class, StringCollator.class,
                        boolean.class);
                break;

            case 2: // group-starting-with
                generator.newInstance(GroupStartingIterator.class);
                generator.dup();
                allocateStatic(compiler, inst.getSelectExpression());
                allocateStatic(compiler, inst.getGroupingKey());
                compiler.generateGetContext();
                generator.invokeConstructor(GroupStartingIterator.class,
                        Expression.class, Pattern.class, XPathContext.class);
                break;

            case 3: // group-ending-with
                generator.newInstance(GroupEndingIterator.class);
                generator.dup();
                allocateStatic(compiler, inst.getSelectExpression());
                allocateStatic(compiler, inst.getGroupingKey());
                compiler.generateGetContext();
                generator.invokeConstructor(GroupEndingIterator.class,
                        Expression.class, Pattern.class, XPathContext.class);
                break;
            default:
                throw new AssertionError("Unknown grouping algorithm");
        }


        // The built iterator is parked in a local because the SortedGroupIterator new/dup must
        // come first, and the context precedes the iterator in its constructor arguments.
        if (inst.getSortKeyDefinitions() != null) {
            int gpIterator = methodInfo.allocateLocal(GroupByIterator.class);
            generator.storeLocal(gpIterator);
            generator.newInstance(SortedGroupIterator.class);
            generator.dup();

            compiler.generateGetContext();

            generator.loadLocal(gpIterator);

            // The instruction itself is passed as the SortKeyEvaluator.
            allocateStatic(compiler, inst);
            // When no comparators are fixed at compile time, they are built at run time from the
            // sort key definitions into an array held in a local.
            if(inst.getSortKeyComparators() == null) {
                int sortKeyDefinitionsIndex = SortExpressionCompiler.compileSortKeyDefinitions(compiler, inst.getSortKeyDefinitions());
                generator.loadLocal(sortKeyDefinitionsIndex);
            } else {
                allocateStatic(compiler, inst.getSortKeyComparators());
            }
            inst.getSortKeyComparators();

            generator.invokeConstructor(SortedGroupIterator.class, XPathContext.class,
                    GroupIterator.class, SortKeyEvaluator.class, AtomicComparer[].class);
            methodInfo.releaseLocal(gpIterator);
        }
    }

    /**
     * Compile a ForEachGroup expression to an iterator. A ContextMappingIterator maps each
     * group delivered by the group iterator to the result of the action expression.
     *
     * @param compiler the compiler
     * @param expr     the expression to compile
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expr) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        ForEachGroup inst = (ForEachGroup) expr;
        // The action is compiled into a separate mapping function, which is applied once per group
        // in the context set up below.
        visitAnnotation(compiler, "ForEachGroupCompiler-Itr");
        visitLineNumber(compiler, generator, expr);

        // define a mapping function to change the "by-group" iterator into the "by-item" iterator

        CompiledContextMappingFunction mappingFunction =
                SlashExpressionCompiler.generateMappingFunction(compiler, inst.getActionExpression());

        // Push the GroupIterator

        getGroupIterator(compiler, expr); // i

        int iter = methodInfo.allocateLocal(GroupIterator.class);
        generator.storeLocal(iter); // -

        // Now create an instance of ContextMappingIterator to do the mapping

        generator.newInstance(ContextMappingIterator.class);
        generator.dup(); // mI, mI
        allocateStatic(compiler, mappingFunction);  // mI, mI, mFunc

        compiler.generateGetContext(); // mI, mI, mFunc, c
        // Each setter below consumes one copy of the new context. That leaves one copy, above the
        // mapping function, for the ContextMappingIterator constructor.
        generator.invokeInstanceMethod(XPathContext.class, "newContext");
        generator.dup(); // .., c', c'

        // Set the current iterator to the population

        generator.newInstance(FocusTrackingIterator.class); // .., c', c', f
        generator.dup(); // .., c', c', f, f
        generator.loadLocal(iter); // .., c', c', f, f, iter
        generator.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class); // .., c', c', f //

        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class); //

        // Set the current group iterator

        generator.dup(); // .., c', c'
        generator.loadLocal(iter); // .., c', c', iter
        // As in compileToPush, the context returned by newContext is used as an XPathContextMajor.
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentGroupIterator",
                GroupIterator.class); // .., c'//

        // Reset the current template rule to null, since a for-each-group has a focus but
        // not a current template rule
        generator.dup(); // .., c', c'
        generator.pushNull(); // .., c', c', null
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule",
                Rule.class); // c'

        // Invoke the ContextMappingIterator's constructor with the mappingFunction and context on the stack ..

        generator.invokeConstructor(ContextMappingIterator.class, ContextMappingFunction.class, XPathContext.class);

        // No generated code after this point reads the local, so its slot can be reused.
        methodInfo.releaseLocal(iter);
    }
    /**
     * Leaves a StringCollator on the stack. The collation name (empty if absent) is passed with
     * the compile-time base URI and the error code FOCH0002.
     */
    private void getStringCollator(CompilerService compiler, ForEachGroup inst) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        allocateStatic(compiler, compiler.getConfiguration());
        compiler.compileToPrimitive(inst.getCollationNameExpression(), String.class, OnEmpty.RETURN_EMPTY_STRING);
        allocateStatic(compiler, inst.getBaseURI().toString());
        generator.push("FOCH0002");
        generator.invokeInstanceMethod(Configuration.class, "getCollation", String.class, String.class, String.class);
    }

}
