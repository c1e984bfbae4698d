/*
 * Generates push-mode code for a block of local parameters that sends nothing to the output. For
 * each operand in order, it emits code that gets the XPathContext, pushes the parameter's slot
 * number, evaluates the select expression as a sequence, and calls setLocalVariable to store that
 * sequence in the slot.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.LocalParam;
import net.sf.saxon.expr.instruct.LocalParamBlock;
import net.sf.saxon.om.Sequence;

public class LocalParamBlockCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expr) throws CannotCompileException {

        LocalParamBlock params = (LocalParamBlock) expr;
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expr);
        visitAnnotation(compiler, "LocalParamBlock-push");

        for (Operand o : params.operands()) {
            // Each operand's child expression must be a LocalParam; the cast fails otherwise.
            LocalParam param = (LocalParam)o.getChildExpression();
            compiler.generateGetContext();
            ga.push(param.getSlotNumber()); // first argument to setLocalVariable()
            // The whole sequence is evaluated with the context and slot already beneath it on the
            // stack, ready as target and first argument.
            compiler.compileToSequence(param.getSelectExpression());
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }

    }
}
