package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.Cardinality;

/**
 * Compiles a call on a function whose value is a string property of a node, got by calling the
 * NodeInfo method that a subclass names (for example local-name() and name()). The result for an
 * empty argument is the zero-length string.
 */
public abstract class NodePropertyCompiler extends ToStringCompiler {

    /**
     * The name of the NodeInfo method, taking no arguments and returning a String, that gives
     * the property.
     */
    protected String methodName;

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        if (requiredClass != String.class && requiredClass != CharSequence.class) {
            throw new CannotCompileException(expression, "node property cannot be delivered as " + requiredClass);
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "NodeProperty " + methodName);
        Expression arg = ((SystemFunctionCall) expression).getArg(0);
        compiler.compileToItem(arg);
        LabelInfo end = null;
        if (Cardinality.allowsZero(arg.getCardinality())) {
            end = methodInfo.newLabel("endNodeProperty");
            LabelInfo notEmpty = methodInfo.newLabel("nodeNotEmpty");
            ga.dup();
            ga.ifNonNull(notEmpty.label());
            ga.pop();
            ga.push("");
            ga.goTo(end);
            methodInfo.placeLabel(notEmpty);
        }
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(NodeInfo.class, methodName);
        if (end != null) {
            methodInfo.placeLabel(end);
        }
    }
}
