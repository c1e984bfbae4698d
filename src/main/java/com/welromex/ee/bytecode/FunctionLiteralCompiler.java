/*
 * Compiles a function literal to the function item it already holds.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.functions.hof.FunctionLiteral;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for function literals
 */
public class FunctionLiteralCompiler extends ToItemCompiler {
    @Override
    public void compileToItem(
            CompilerService compiler,
            Expression expression) throws CannotCompileException {
        // The item is stored once as a static and loaded on each evaluation, so nothing is built
        // at run time.
        allocateStatic(compiler, ((FunctionLiteral) expression).getValue());
    }
}
