package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;

/**
 * Compiles element constructors whose name and namespace bindings are known at compile time.
 */
public class FixedElementCompiler extends ElementCreatorCompiler {

    /**
     * Compile code to push the node name of the element (as a NodeName)
     *
     * @param compiler   The compiler
     * @param expression The expression to be compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */

    @Override
    protected void pushNodeName(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The element name is fixed, so its NodeName is embedded as a static rather than computed
        // at run time.
        NodeName nc = ((FixedElement) expression).getElementName();
        allocateStatic(compiler, nc);
    }

    /**
     * Output namespace nodes for the element
     *
     * @param compiler The compiler context
     * @param expr     the FixedElement instruction
     */

    @Override
    protected void outputNamespaceNodes(CompilerService compiler, Expression expr) {
        NamespaceBinding[] bindings = ((FixedElement) expr).getActiveNamespaces();
        Generator generator = compiler.getCurrentGenerator();
        // Null bindings means no namespaces are output. Each binding goes out in its own namespace
        // call with no options, and the receiver is fetched anew each time, so the loop leaves the
        // stack unchanged.
        if (bindings != null) {
            for (NamespaceBinding binding : bindings) {

                // receiver, receiver
                compiler.generateGetReceiver();
                allocateStatic(compiler, binding);

                // receiver, rcvr, nsbinding
                generator.push(0);

                // receiver, rcvr, nsbinding, opt(0)
                generator.invokeInstanceMethod(Receiver.class, "namespace",
                        NamespaceBindingSet.class, Integer.TYPE);

                // receiver
            }
        }
    }

    /**
     * Generate code to write an annotation to the output, identifying the construct from which
     * the code was originally generated
     *
     *
     * @param compiler   the compiler
     * @param expression the expression being identified
     * @param evalMode   the evaluation mode
     */
    @Override
    public void identifyExpression(CompilerService compiler, Expression expression, String evalMode) {
        // For example, an element displayed as "p" yields the annotation "FixedElement-p".
        visitAnnotation(compiler, "FixedElement-" + ((FixedElement) expression).getElementName().getDisplayName());
    }

}
