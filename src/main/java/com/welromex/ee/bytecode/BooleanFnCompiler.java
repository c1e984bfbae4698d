package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;

/**
 * BooleanFnCompiler is a custom compiler for the function boolean()
 */
public class BooleanFnCompiler extends ToBooleanCompiler {

    /**
     * Construct a Boolean()::compiler
     */
    public BooleanFnCompiler() {
    }

    @Override
     public void compileToBoolean(/*@NotNull*/ CompilerService compiler, /*@NotNull*/ Expression expression) throws CannotCompileException {
        // boolean() is just the effective boolean value of its single argument, so no call is
        // generated for it.
        Expression arg = ((SystemFunctionCall)expression).getArg(0);

        // The result is the effective boolean value of the argument
        compiler.compileToBoolean(arg);
    }

}
