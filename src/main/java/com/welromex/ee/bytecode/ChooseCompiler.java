/*
 * Compiles a conditional made of a list of condition and action pairs into a chain of
 * test-and-jump blocks, with one variant for each result form: iterator, item, boolean, primitive
 * and push. Each branch compiles its condition to a boolean and jumps past its action when the
 * result is zero. Otherwise it runs the action and jumps to a shared end label, so every path
 * reaches end with the same stack shape. A final condition that is the literal true is emitted
 * without a test and makes a fallback unnecessary. When there is no such condition, the fallback
 * value for the result form is produced when no condition holds.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.tree.iter.EmptyIterator;

public class ChooseCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;
        Generator eval = compiler.getCurrentGenerator();
        GeneratedMethodInfo info = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ChooseCompiler-Itr");
        LabelInfo end = info.newLabel("endChoose");
        // needOtherwise stays true unless the final condition is literally true. For conditions
        // [$x > 0, true], for example, only the first is tested, the second action runs
        // unconditionally, and no empty iterator is emitted.
        boolean needOtherwise = true;

        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);

            LabelInfo notTrue = null;

            // Only the final branch is checked for a literal true; a literal true in an earlier
            // position is still tested at run time.
            if (i == choose.size() - 1 && Literal.hasEffectiveBooleanValue(condition, true)) {
                needOtherwise = false;
            } else {
                notTrue = info.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                eval.ifZCmp(Opcodes.IFEQ, notTrue.label());
            }

            visitAnnotation(compiler, "when " + condition.toString());
            compiler.compileToIterator(choose.getAction(i));
            eval.goTo(end);
            if (notTrue != null) {
                info.placeLabel(notTrue);
                // Gives the fall-through label the condition's source line number, so code after a
                // failed test is reported at that condition's line.
                eval.visitLineNumber(condition.getLocation().getLineNumber(), notTrue.label());
                visitAnnotation(compiler, "when not " + condition.toString());
            }
        }

        if (needOtherwise) {
            // When no condition held, the shared EmptyIterator instance stands for the empty
            // result, so end always sees one iterator on the stack.
            eval.invokeStaticMethod(EmptyIterator.class, "getInstance");
        }
        info.placeLabel(end);

    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException  {
        Choose choose = (Choose) expression;
        Generator eval = compiler.getCurrentGenerator();
        GeneratedMethodInfo info = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ChooseCompiler-Item");
        LabelInfo end = info.newLabel("endChoose");
        boolean needOtherwise = true;

        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);

            LabelInfo notTrue = null;

            if (i == choose.size() - 1 && Literal.hasEffectiveBooleanValue(condition, true)) {
                needOtherwise = false;
            } else {
                notTrue = info.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                eval.ifFalse(notTrue);
            }

            compiler.compileToItem(choose.getAction(i));
            // The jump is left out only for an unconditional last branch, whose action falls
            // straight through to end.
            if (i != choose.size() - 1 || needOtherwise) {
                eval.goTo(end);
            }
            if (notTrue != null) {
                info.placeLabel(notTrue);
            }
        }

        if (needOtherwise) {
            // In the item form, null stands for an empty result when no condition matched.
            eval.pushNull();
        }
        info.placeLabel(end);


    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException  {
        Choose choose = (Choose) expression;
        Generator eval = compiler.getCurrentGenerator();
        GeneratedMethodInfo info = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ChooseCompiler-Boolean");

        LabelInfo end = info.newLabel("endChoose");
        boolean needOtherwise = true;

        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);

            LabelInfo notTrue = null;

            if (i == choose.size() - 1 && Literal.hasEffectiveBooleanValue(condition, true)) {
                needOtherwise = false;
            } else {
                notTrue = info.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                eval.ifZCmp(Opcodes.IFEQ, notTrue.label());
            }

            compiler.compileToBoolean(choose.getAction(i));
            eval.goTo(end);
            if (notTrue != null) {
                info.placeLabel(notTrue);
            }
        }

        if (needOtherwise) {
            // When no condition matches, the result is false, which is the effective boolean value
            // of an empty sequence.
            eval.push(false);
        }
        info.placeLabel(end);
    }

    @Override
    public void compileToPrimitive(
            CompilerService compiler, Expression expression, Class requiredClass,
            OnEmpty onEmpty) throws CannotCompileException {
        Choose choose = (Choose) expression;
        Generator eval = compiler.getCurrentGenerator();
        GeneratedMethodInfo info = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ChooseCompiler-Boolean");

        LabelInfo end = info.newLabel("endChoose");
        boolean needOtherwise = true;

        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);

            LabelInfo notTrue = null;

            if (i == choose.size() - 1 && Literal.hasEffectiveBooleanValue(condition, true)) {
                needOtherwise = false;
            } else {
                notTrue = info.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                eval.ifZCmp(Opcodes.IFEQ, notTrue.label());
            }

            compiler.compileToPrimitive(choose.getAction(i), requiredClass, onEmpty);
            eval.goTo(end);
            if (notTrue != null) {
                info.placeLabel(notTrue);
            }
        }

        if (needOtherwise) {
            // A primitive has no empty form, so the caller's onEmpty decides what is generated
            // when no condition holds.
            onEmpty.generate(eval);
        }
        info.placeLabel(end);
    }


    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;
        Generator eval = compiler.getCurrentGenerator();
        GeneratedMethodInfo info = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ChooseCompiler-Push");


        LabelInfo end = info.newLabel("endChoose");

        for (int i = 0; i < choose.size(); i++) {
            Expression condition = choose.getCondition(i);

            LabelInfo notTrue = null;

            // No fallback code is generated for the push form. When no condition holds, control
            // reaches end without pushing anything.
            if (i == choose.size() - 1 && Literal.hasEffectiveBooleanValue(condition, true)) {
                // no code needed for this last case
            } else {
                notTrue = info.newLabel("notTrue" + i);
                compiler.compileToBoolean(condition);
                eval.ifZCmp(Opcodes.IFEQ, notTrue.label());
            }

            compiler.compileToPush(choose.getAction(i));
            eval.goTo(end);
            if (notTrue != null) {
                info.placeLabel(notTrue);
            }
        }

        info.placeLabel(end);
    }
}
