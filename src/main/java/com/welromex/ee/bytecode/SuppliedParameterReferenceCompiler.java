/*
 * Generates bytecode that reads a supplied parameter from its local-variable slot in the dynamic
 * context and returns an iterator over its value.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;

public class SuppliedParameterReferenceCompiler extends ToIteratorCompiler {
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        SuppliedParameterReference param = (SuppliedParameterReference) expression;
        // A slot number of -1 gives no frame position to read, so the expression is rejected with
        // CannotCompileException before any code is emitted.
        if (param.getSlotNumber() == -1) {
            throw new CannotCompileException(param);
        }
        Generator ga = compiler.getCurrentGenerator();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "SuppliedParameterReference-Itr");
        compiler.generateGetContext();  // stack: XPathContext
        ga.push(param.getSlotNumber());
        // The slot number pushed above is the only argument; the resulting Sequence is then
        // iterated.
        ga.invokeInstanceMethod(XPathContext.class, "evaluateLocalVariable", int.class); // stack: Sequence
        ga.invokeInstanceMethod(Sequence.class, "iterate");    // stack: SequenceIterator
    }
}
