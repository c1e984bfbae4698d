package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SimpleNodeConstructor;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.value.Cardinality;

/**
 * Abstract superclass for bytecode generation for various node constructors:
 * document, text, comment, processing-instruction, attribute, namespace
 */
public abstract class SimpleNodeConstructorCompiler extends ToPushCompiler {

    /**
     * Generate bytecode for a push-mode construction of an simple node.
     * First the receiver and the node name are pushed onto the stack.
     * Then the expression is compiled to a primitive value of the expected kind, whose
     * value is the used as the text content of the node. If the expression might return
     * an empty sequence, a null value is replaced by an empty string, or, if no node is
     * to be produced for empty content, the node is skipped.
     *
     * @param compiler   Service methods for compilation
     * @param expression the expression being compiled: an instance of SimpleNodeConstructor
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {

        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SimpleNodeConstructorCompiler-Push");

        SimpleNodeConstructor simpleNode = (SimpleNodeConstructor) expression;

        // Stack order must match what pushNode expects: receiver, then name, then value.
        compiler.generateGetReceiver();        // stack: receiver

        compileNodeName(compiler, expression); // stack: receiver nodeName

        Expression content = simpleNode.getSelect();
        // Empty content comes back as null; the check below is emitted only when the cardinality
        // allows empty.
        compiler.compileToPrimitive(content, CharSequence.class, OnEmpty.RETURN_NULL);  // stack: receiver nodeName value

        LabelInfo done = null;

        // When content can never be empty, no null check is emitted and the value goes straight to
        // checkContent.
        if (Cardinality.allowsZero(content.getCardinality())) {
            LabelInfo notNull = methodInfo.newLabel("simpleNodeNotNull");
            generator.dup();                 // stack: receiver nodeName value value
            generator.ifNonNull(notNull.label());
            generator.pop();                 // stack: receiver nodeName
            // skip the node if empty content produces no node
            if (isNoNodeIfEmpty(expression)) {
                done = methodInfo.newLabel("doneSimpleNode");
                // Both value and name are popped so the stack at done holds only the receiver, as
                // on the pushNode path.
                generator.pop();                 // stack: receiver
                generator.goTo(done);
            } else {
                // The empty string replaces null so nodes that are still built on empty content
                // get empty text.
                generator.push("");               //  stack: receiver nodeName ""
            }

            // Both the non-null path and the empty-string path reach checkContent with receiver,
            // name and value on the stack.
            methodInfo.placeLabel(notNull);
        }

        checkContent(compiler, expression);

        pushNode(compiler, expression);


        if (done != null) {
            methodInfo.placeLabel(done);
        }
    }

    /**
     * Default keeps a node on empty content; subclasses return true to emit nothing instead.
     */
    protected boolean isNoNodeIfEmpty(Expression expr) {
        return false;
    }

    /**
     * Default emits no check; when overridden it sees the value on top of the stack.
     */
    protected void checkContent(CompilerService compiler, Expression expression) {
    }

    /**
     * Default pushes nothing; named kinds override it to push the name, as the push and pull paths
     * both expect.
     */
    protected void compileNodeName(CompilerService compiler, Expression expression) throws CannotCompileException {
    }

    /**
     * Compile code to push the node (or text node, in the case of TextCompiler).
     * Specialized subclasses of this abstract method must implement this method.
     * Assumed on entry: receiver, node name and the value of the node are on the stack.
     * On exit: receiver, name, and value are popped off the stack.
     *
     * @param compiler   service methods for the compiler
     * @param expression the expression being compiled.
     */

    protected abstract void pushNode(CompilerService compiler, Expression expression);

    /**
     * Method to determine whether this kind of item might have a name.
     * Subclasses should override if they do support node names.
     */

    protected boolean isNamedNodeKind() {
        return false;
    }

    /**
     * Generate bytecode to construct the orphan node directly in pull mode.
     *
     * @param compiler   the CompilerService
     * @param expression the SimpleNodeConstructor
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        final Generator generator = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();

        visitAnnotation(compiler, "SimpleNodeConstructorCompiler-Push");


        SimpleNodeConstructor simpleNode = (SimpleNodeConstructor) expression;

        // Allocate the node before any values
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();

        // The Orphan is built and its fields set before the content, so each setter works on a dup
        // of it.
        generator.newInstance(Orphan.class);
        generator.dup();
        allocateStatic(compiler, config);
        generator.invokeConstructor(Orphan.class, Configuration.class);

        generator.dup();
        generator.push((short) simpleNode.getItemType().getPrimitiveType());
        generator.invokeInstanceMethod(Orphan.class, "setNodeKind", short.class);

        // Named node kinds also get a node name
        if (isNamedNodeKind()) {
            generator.dup();

            // setNodeName
            generator.newInstance(FingerprintedQName.class);

            // The stack becomes new-QName, dup, name; the swaps below put the empty prefix and URI
            // beneath the name.
            generator.dup();
            compileNodeName(compiler, expression);

            // empty prefix
            generator.push("");
            // After both swaps the order is prefix "", URI "", local name, matching the
            // three-String constructor.
            generator.swap();

            // empty namespace URI
            generator.push("");
            generator.swap();

            generator.invokeConstructor(FingerprintedQName.class,
                    String.class, String.class, String.class);

            generator.invokeInstanceMethod(Orphan.class, "setNodeName", NodeName.class);

        }

        generator.dup();

        Expression content = simpleNode.getSelect();
        // In pull mode empty content always becomes an empty string, so an orphan is produced even
        // when isNoNodeIfEmpty is true.
        compiler.compileToPrimitive(content, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        checkContent(compiler, expression);

        // stack: [..] Orphan CharSequence
        generator.invokeInstanceMethod(Orphan.class, "setStringValue", CharSequence.class);
        // stack: [..] Orphan
    }
}
