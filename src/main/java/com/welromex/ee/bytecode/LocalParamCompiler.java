package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.LocalParam;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

/**
 * Binds a local parameter, using a supplied value, a converted supplied value, the default select
 * expression, or a dynamic error when none of these applies.
 */
public class LocalParamCompiler extends ToPushCompiler {

    /**
     * Compile method for Local Param
     *
     * @param compiler the Compiler Service
     * @param expr     the local param
     * @throws CannotCompileException if something goes wrong
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expr)
            throws CannotCompileException {

        LocalParam param = (LocalParam) expr;
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expr);
        visitAnnotation(compiler, "LocalParam-push");

        LabelInfo paramDone = methodInfo.newLabel("paramDone");

        // target of the call: the context
        compiler.generateGetContext();

        // arguments: parameter name, slot number and tunnel flag
        allocateStatic(compiler, param.getVariableQName());
        ga.push(param.getSlotNumber());
        ga.push(param.isTunnelParam());

        // invoke useLocalParameter, which returns an int to say what to do
        ga.invokeInstanceMethod(XPathContext.class, "useLocalParameter",
                                StructuredQName.class, int.class, boolean.class);

        // if a conversion is required, switch on the return value
        if (param.getConversion() != null) {
            LabelInfo notSupplied = methodInfo.newLabel("notSupplied");
            // A result of 1 means the value was supplied but needs conversion; the dup keeps the
            // result for the test against 0 below when another result is returned.
            ga.dup();
            ga.push(1);
            ga.ifCmp(Type.INT_TYPE, Opcodes.IFNE, notSupplied.label());
            // Drops the kept result, because the conversion branch does not reach the 0 test.
            ga.pop();

            // compile the conversion expression
            compiler.generateGetContext();
            ga.push(param.getSlotNumber());
            compiler.compileToSequence(param.getConversion());
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
            ga.goTo(paramDone);

            // otherwise continue with the evaluation below
            methodInfo.placeLabel(notSupplied);
        }

        ga.push(0);
        // A nonzero result means the parameter needs no further work here and jumps to the end;
        // zero means no value was supplied.
        ga.ifCmp(Type.INT_TYPE, Opcodes.IFNE, paramDone.label());

        if (param.isImplicitlyRequiredParam()) {
            String name = "$" + param.getVariableQName().getDisplayName();
            String message = "A value must be supplied for parameter " + name +
                    " because the default value is not a valid instance of the required type";
            compiler.generateDynamicError(message, "XTDE0700", param.getLocation(), false);
        } else if (param.isRequiredParam()) {
            String name = "$" + param.getVariableQName().getDisplayName();
            String message = "No value supplied for required parameter " + name;
            compiler.generateDynamicError(message, "XTDE0700", param.getLocation(), false);
        } else {
            // evaluate the select expression

            compiler.generateGetContext();
            // The context and slot are pushed first, so they stay under the computed value for the
            // final setLocalVariable call.
            ga.push(param.getSlotNumber());
            // save the temporary output state so it can be restored afterwards
            compiler.generateGetContext();
            ga.dup();
            ga.invokeInstanceMethod(XPathContext.class, "getTemporaryOutputState");
            int savedOutputStateVar = methodInfo.allocateLocal(int.class);
            ga.storeLocal(savedOutputStateVar);
            // Temporary output state is switched while the default value is evaluated and then
            // restored from the saved local, so the surrounding state is unchanged afterwards.
            ga.push(208);
            ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);
            // evaluate the expression as a sequence
            compiler.compileToSequence(param.getSelectExpression());
            // revert to the previous state of output
            compiler.generateGetContext();
            ga.loadLocal(savedOutputStateVar);
            ga.invokeInstanceMethod(XPathContext.class, "setTemporaryOutputState", int.class);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }
        methodInfo.placeLabel(paramDone);
    }
}
