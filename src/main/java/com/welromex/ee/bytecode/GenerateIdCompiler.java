/*
 * Compiles generate-id to a string value by having the node write its identifier into a fresh
 * FastStringBuffer and then condensing that buffer.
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
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.FastStringBuffer;

public class GenerateIdCompiler extends ToStringCompiler {
    @Override
    public void compileToPrimitive(
            CompilerService compiler,
            Expression expression,
            Class requiredClass,
            OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        SystemFunctionCall fnc = (SystemFunctionCall)expression;

        visitAnnotation(compiler, "GenerateId-String");

        LabelInfo generateIdReturn = methodInfo.newLabel("generateIdReturn");
        compiler.compileToItem(fnc.getArg(0));
        // A null argument branches to generateIdReturn, so the buffer steps are skipped in that
        // case.
        returnZeroLengthStringIfNull(fnc.getArg(0), ga, methodInfo, generateIdReturn, 0);
        ga.checkClass(NodeInfo.class);
        ga.newInstance(Type.getType(FastStringBuffer.class));
        ga.dup();
        // The buffer starts with a capacity of 16 characters.
        ga.push(16);
        ga.invokeConstructor(FastStringBuffer.class, int.class);
        // The buffer is kept in a local because the generateId call consumes the stack copy, and
        // the buffer must be reloaded afterwards to read the result.
        int bufferVar = methodInfo.allocateLocal(FastStringBuffer.class);
        ga.dup();
        ga.storeLocal(bufferVar);
        ga.invokeInstanceMethod(NodeInfo.class, "generateId", FastStringBuffer.class);
        ga.loadLocal(bufferVar);
        ga.invokeInstanceMethod(FastStringBuffer.class, "condense");
        methodInfo.placeLabel(generateIdReturn);
        // The local is released only after the label, because both paths meet there.
        methodInfo.releaseLocal(bufferVar);
        // The conversion is applied only when a String is required. Otherwise the condensed value
        // is left as it is.
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(Object.class, "toString");
        }
    }
}
