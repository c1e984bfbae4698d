/*
 * Compiles last() into bytecode that reads the context size from XPathContext.getLast as an int.
 * It widens that int to long when a long is required. When the context item may be absent, it
 * first emits a null test on the context item that raises XPDY0002. The item form is delegated to
 * compileItemFromInt.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.PositionAndLast;

public class LastCompiler extends ToItemCompiler {

    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        PositionAndLast.Last fn = (PositionAndLast.Last) fnc.getTargetFunction();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "Last");
        // The run-time check is emitted only when the context may be undefined; a null context
        // item jumps past lab into the dynamic error.
        if (fn.isContextPossiblyUndefined()) {
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
            LabelInfo lab = methodInfo.newLabel("lab");
            ga.ifNonNull(lab.label());
            compiler.generateDynamicError("The context for last() is absent", "XPDY0002", expression.getLocation(), false);
            methodInfo.placeLabel(lab);
        }
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getLast");
        // getLast returns an int, so a long caller gets it widened; a size of 7 becomes 7L.
        if (requiredClass == Long.TYPE) {
            ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
        }
    }

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileItemFromInt(compiler, expression);
    }
}
