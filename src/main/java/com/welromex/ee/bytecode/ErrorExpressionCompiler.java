/*
 * Every compile mode, whatever result shape the caller expects, emits the same code, which raises
 * the expression's dynamic error with its message, error-code local part, location and type-error
 * flag.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;

public class ErrorExpressionCompiler extends ExpressionCompiler {

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        ErrorExpression exp = (ErrorExpression)expression;
        // All the other modes call this method, so any change to how the error is raised affects
        // every one of them.
        compiler.generateDynamicError(exp.getMessage(), exp.getErrorCodeLocalPart(), exp.getLocation(), exp.isTypeError());
    }

    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        compileToItem(compiler,expression);
    }

    public void compileToBoolean(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        compileToItem(compiler,expression);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        compileToItem(compiler,expression);
    }

    @Override
    public void compileToPrimitive(CompilerService compiler,
            Expression expression, final Class requiredClass,
            OnEmpty onEmpty) throws CannotCompileException {
        // The required class and the onEmpty handling are ignored, because no value is produced
        // here.
        compileToItem(compiler,expression);
    }
}
