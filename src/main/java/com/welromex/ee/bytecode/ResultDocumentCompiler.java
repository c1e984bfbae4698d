package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;

/**
 * Compile implementation of ResultDocument instruction. The content of the result tree
 * is compiled into a separate routine, which is passed to the instruction at run time.
 */

public class ResultDocumentCompiler extends ToPushCompiler {

    /**
     * Compile a ResultDocument instruction.
     *
     * @param expression the expression being compiled, must be a ResultDocument instruction
     * @throws CannotCompileException if the compilation cannot be performed
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        final Generator generator = compiler.getCurrentGenerator();

        ResultDocument instr = (ResultDocument) expression;

        Expression content = instr.getContentExpression();
        // The content becomes a separately generated routine; without a result, the instruction
        // cannot be compiled at all.
        Expression compiledContent = compiler.compileToByteCode(content, "resultDocument", 4);
        if (compiledContent == null) {
            throw new CannotCompileException(content);
        }
        // Stack order is instruction (receiver of process), then compiled content, then context,
        // matching process(Expression, XPathContext).
        allocateStatic(compiler, instr);
        allocateStatic(compiler, compiledContent);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(ResultDocument.class,
                "process", Expression.class, XPathContext.class);
    }
}
