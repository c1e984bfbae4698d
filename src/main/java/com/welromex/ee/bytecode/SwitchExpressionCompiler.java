/*
 * Generates bytecode for a switch expression in item, iterator or push mode, with one routine
 * keyed by the mode number. Each case action is compiled ahead of time into its own compiled
 * expression, and a map from match key to compiled action is stored as a static. At run time the
 * subject is turned into a comparable key and looked up in that map. A hit calls the mode's
 * evaluation method on the found expression, while an empty subject or a failed lookup runs the
 * otherwise expression, which is compiled inline.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.optim.SwitchExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

// Evaluation modes: 1 = item, 2 = iterator, 4 = push
public class SwitchExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileGeneric(compiler, expression, 1);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileGeneric(compiler, expression, 4);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileGeneric(compiler, expression, 2);
    }

    /**
     * The mode selects the annotation suffix, the call made on a found case and how the otherwise
     * branch is compiled. A mode other than 1, 2 or 4 leaves the suffix empty and emits neither
     * the call nor any otherwise code.
     */
    private void compileGeneric(CompilerService compiler, Expression expression, int evaluationMode) throws CannotCompileException {
        SwitchExpression switcher = (SwitchExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        String modeName = "";
        switch (evaluationMode) {
            case 1:
                modeName = "Item";
                break;
            case 2:
                modeName = "Itr";
                break;
            case 4:
                modeName = "Push";
                break;
        }
        visitAnnotation(compiler, "SwitchExpressionCompiler-" + modeName);
        visitLineNumber(compiler, ga, expression);

        // Generate labels
        LabelInfo done = methodInfo.newLabel("SwitchDone");
        LabelInfo otherwise = methodInfo.newLabel("SwitchOtherwise");
        LabelInfo foundCase = methodInfo.newLabel("SwitchFoundCase");

        // Get the singleton
        Expression subject = switcher.getSubjectExpression();
        compiler.compileToItem(subject);
        // An empty subject comes back as null; it is popped and control goes straight to the
        // otherwise branch, skipping the key lookup.
        if(Cardinality.allowsZero(subject.getCardinality())) {
            LabelInfo notNull = methodInfo.newLabel("SwitchNotNull");
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            ga.goTo(otherwise);
            methodInfo.placeLabel(notNull);
        }
        ga.checkClass(AtomicValue.class);

        // Get the comparable key
        ga.push(false);
        allocateStatic(compiler, switcher.getCollation());
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getImplicitTimezone");
        ga.invokeInstanceMethod(AtomicValue.class, "getXPathComparable", boolean.class, StringCollator.class, int.class);

        // Look up the expression to run
        allocateStatic(compiler, compileMap(compiler, switcher, evaluationMode));
        // The map is pushed after the key, so the swap puts the map beneath the key as the
        // receiver of get.
        ga.swap();
        ga.invokeInstanceMethod(Map.class, "get", Object.class);

        // Did we find anything?
        ga.dup();
        ga.ifNonNull(foundCase.label());

        // Run otherwise
        ga.pop();
        // No entry exists for the key, so the null is dropped and the otherwise expression runs.
        ga.goTo(otherwise);
        methodInfo.placeLabel(foundCase);
        // Map.get returns Object, so the result is cast before an Expression method is called with
        // the context as its argument.
        ga.checkClass(Expression.class);

        compiler.generateGetContext();
        switch (evaluationMode) {
            case 1:
                ga.invokeInstanceMethod(Expression.class, "evaluateItem", XPathContext.class);
                break;
            case 2:
                ga.invokeInstanceMethod(Expression.class, "iterate", XPathContext.class);
                break;
            case 4:
                ga.invokeInstanceMethod(Expression.class, "process", XPathContext.class);
                break;
        }
        // Skips the otherwise code so that both branches meet at done with the same stack shape.
        ga.goTo(done);

        // Otherwise section:
        methodInfo.placeLabel(otherwise);
        switch (evaluationMode) {
            case 1:
                compiler.compileToItem(switcher.getOtherwiseExpression());
                break;
            case 2:
                compiler.compileToIterator(switcher.getOtherwiseExpression());
                break;
            case 4:
                compiler.compileToPush(switcher.getOtherwiseExpression());
                break;
        }

        methodInfo.placeLabel(done);
    }

    /**
     * Builds the lookup table used at run time. Every action is compiled in list order, in the
     * same mode and named case plus its index, and any failure aborts with CannotCompileException.
     * The case map's values are indexes into the action list, so keys that share an action share
     * one compiled object. For example, actions [a0, a1] with cases {k1→0, k2→0, k3→1} give
     * {k1→ce0, k2→ce0, k3→ce1}.
     */
    private Map<AtomicMatchKey, Expression> compileMap(CompilerService compiler, SwitchExpression switcher, int evaluationMode) throws CannotCompileException {
        Map<AtomicMatchKey, Integer> cases = switcher.getCaseMap();
        Map<AtomicMatchKey, Expression> out = new HashMap<AtomicMatchKey, Expression>(cases.size());
        List<Operand> actions = switcher.getActions();
        List<CompiledExpression> compiledActions = new ArrayList<CompiledExpression>();
        for(int i = 0; i < actions.size(); i++) {
            CompiledExpression ce = compiler.compileToByteCode(actions.get(i).getChildExpression(), "case" + i, evaluationMode);
            if (ce != null) {
                compiledActions.add(ce);
            } else {
                throw new CannotCompileException(actions.get(i).getChildExpression());
            }
        }
        for(Map.Entry<AtomicMatchKey,Integer> e : cases.entrySet()) {
            out.put(e.getKey(), compiledActions.get(e.getValue()));
        }
        return out;
    }
}
