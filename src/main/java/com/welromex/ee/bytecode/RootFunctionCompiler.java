/*
 * Generates bytecode for fn:root. It evaluates the single argument to an item and replaces it with
 * the root of that item's tree, passing a null (empty) argument through as a null result.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.NodeInfo;

/**
 * Compile bytecode for the fn:root() function
 */

public class RootFunctionCompiler extends ToItemCompiler {

    /**
     * Compile the fn:root function
     *
     * @param compiler   the CompilerService
     * @param expression the expression to be compiled
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {

        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression arg = ((SystemFunctionCall)expression).getArg(0);
        compiler.compileToItem(arg);
        visitLineNumber(compiler, generator, expression);

        LabelInfo end = methodInfo.newLabel("endRootF");
        LabelInfo notNull = methodInfo.newLabel("rootNotNull");

        // The null test consumes the dup, so the argument is still on the stack in either branch.
        // On null it is replaced by an explicit null and control skips to the end.
        generator.dup();
        generator.ifNonNull(notNull.label());
        generator.pop();
        generator.pushNull();
        generator.goTo(end);

        methodInfo.placeLabel(notNull);
        // A non-null argument is cast to NodeInfo before getRoot is called on it.
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getRoot");

        methodInfo.placeLabel(end);
    }
}
