package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * Compile bytecode for a RootExpression
 */

public class RootExpressionCompiler extends ToItemCompiler {

    /**
     * Compile the RootExpression into bytecode.
     * We issue code that checks at run-time that the context item is a node whose root is a
     * document node. An absent context item (where possible) gives XPDY0002, a non-node
     * context item gives XPTY0020, and a root that is not a document node gives XPDY0050.
     *
     * @param compiler   Service methods for the compiler
     * @param expression the expression being compiled, must be a RootExpression
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToItem(CompilerService compiler, final Expression expression) throws CannotCompileException {

        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expression);
        visitAnnotation(compiler, "RootExpressionCompiler");

        // The context item stays on the stack through every check and is replaced by its root on
        // success.
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getContextItem");

        final LabelInfo end = methodInfo.newLabel("endRoot");
        LabelInfo notInstanceLab = methodInfo.newLabel("notInstanceLab");

        if (((RootExpression) expression).isContextPossiblyUndefined()) {
            LabelInfo notNull = methodInfo.newLabel("contextNotNull");
            // dup keeps the item for the later checks, since ifNonNull consumes its copy.
            generator.dup();
            generator.ifNonNull(notNull.label());
            compiler.generateDynamicError("Finding root of tree: the context item is absent", "XPDY0002",
                    expression.getLocation(), false);
            methodInfo.placeLabel(notNull);
        }

        // The node test consumes the duplicate; the original is cast and used for getRoot.
        generator.dup();
        generator.ifNotInstance(NodeInfo.class, notInstanceLab);
        generator.checkClass(NodeInfo.class);

        generator.invokeInstanceMethod(NodeInfo.class, "getRoot");

        // The root is kept under its node kind so it remains as the result when the kind is
        // DOCUMENT.
        generator.dup();
        generator.invokeInstanceMethod(NodeInfo.class, "getNodeKind");
        generator.push(Type.DOCUMENT);

        // Only a document-node root jumps to end; any other kind falls into the XPDY0050 error.
        generator.ifICmp(Opcodes.IFEQ, end.label());
        compiler.generateDynamicError("The root of the tree containing the context item is not a document node",
                "XPDY0050", expression.getLocation(), false);

        // If we have a non-node context item then fail with XPTY0020
        methodInfo.placeLabel(notInstanceLab);

        compiler.generateDynamicError("Finding root of tree: the context item is not a node", "XPTY0020", expression.getLocation(), true);

        methodInfo.placeLabel(end);
    }
}
