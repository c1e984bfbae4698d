package com.welromex.ee.bytecode.util;

import net.sf.saxon.expr.Expression;

/**
 * Thrown by an expression compiler when it cannot generate byte code for an expression. The
 * byte code generation of the whole class is then abandoned, and the expression stays
 * interpreted.
 */
public class CannotCompileException extends Exception {

    private final Expression expression;
    private final boolean reportable;

    /**
     * Create an exception with no further details.
     */
    public CannotCompileException() {
        this(null, "cannot compile", false);
    }

    /**
     * Create an exception naming the expression that cannot be compiled.
     *
     * @param expression the expression that cannot be compiled
     */
    public CannotCompileException(Expression expression) {
        this(expression, "cannot compile " + expression.getExpressionName(), false);
    }

    /**
     * Create an exception naming the expression that cannot be compiled and the reason.
     *
     * @param expression the expression that cannot be compiled
     * @param message    why it cannot be compiled
     */
    public CannotCompileException(Expression expression, String message) {
        this(expression, message, false);
    }

    /**
     * Create an exception with a message.
     *
     * @param message    why the expression cannot be compiled
     * @param reportable true if the user should be told that byte code generation was abandoned
     *                   (the construct is one that byte code never supports), false if this is
     *                   an ordinary limit of the compiler that is only reported when debugging
     *                   byte code
     */
    public CannotCompileException(String message, boolean reportable) {
        this(null, message, reportable);
    }

    private CannotCompileException(Expression expression, String message, boolean reportable) {
        super(message);
        this.expression = expression;
        this.reportable = reportable;
    }

    /**
     * Get the expression that could not be compiled, if known.
     *
     * @return the expression, or null
     */
    public Expression getExpression() {
        return expression;
    }

    /**
     * Ask whether the failure is to be reported to the user even when byte code is not being
     * debugged.
     *
     * @return true if the failure is reportable
     */
    public boolean isReportable() {
        return reportable;
    }
}
