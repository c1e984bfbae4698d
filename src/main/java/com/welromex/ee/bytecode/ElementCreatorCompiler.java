/*
 * Generates push-mode bytecode for an element constructor, leaving subclasses to supply the
 * element name and an identification hook. Before startElement the current receiver may be
 * replaced, either by a type stripper or by a validator obtained from the configuration and
 * wrapped in a TreeReceiver, and each replacement is popped after endElement. If the receiver has
 * no system ID, the static base URI is set on it. On the validator path the element name is
 * computed once and reused for startElement.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.validate.SkipValidator;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * Compiler for element constructors in Saxon-EE bytecode
 */
public abstract class ElementCreatorCompiler extends ToPushCompiler {

    /**
     * Compile the expression to push instructions for the content into an output receiver
     *
     * @param compiler   The CompilerService, giving access to context information
     * @param expression The expression to be compiled. This must be an instance of ElementCreator
     * @throws CannotCompileException if the bytecode cannot be generated: this will be because static analysis
     *                                of the expression shows that it cannot be implemented in terms of the given method
     */
    public void compileToPush(final CompilerService compiler,
                              final Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        identifyExpression(compiler, expression, "push");
        visitAnnotation(compiler, "ElementCreator-push");
        visitLineNumber(compiler, ga, expression);
        ElementCreator elementCreator = (ElementCreator)expression;
        // Validation action 3 annotates the element as AnyType; every other action uses Untyped.
        SchemaType typeCode = elementCreator.getValidationAction() == 3 ?
                AnyType.getInstance() : Untyped.getInstance();

        int resetReceiver = 0;  // number of times the receiver was reset, to be undone at the end
        int nodeNameVar = -1;
        // When types are preserved no receiver is replaced, so resetReceiver stays 0 and nothing
        // is popped at the end.
        if (!elementCreator.isPreservingTypes()) {
            resetReceiver++;
            if (elementCreator.getValidationAction() == 4) {
                addTypeStripper(compiler);
            } else {
                // This builds the arguments for Configuration.getElementValidator: the
                // configuration, the current receiver, a new ParseOptions made from the
                // instruction's validation options with the top-level element name set on it, and
                // the location.
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
                compiler.generateGetReceiver();
                ga.newInstance(ParseOptions.class);
                ga.dup();
                allocateStatic(compiler, elementCreator.getValidationOptions());
                ga.invokeConstructor(ParseOptions.class, ParseOptions.class);
                ga.dup();
                pushNodeName(compiler, elementCreator);
                // The name is kept in a local so that startElement can reuse it instead of calling
                // pushNodeName a second time.
                nodeNameVar = methodInfo.allocateLocal(NodeName.class);
                ga.dup();
                ga.storeLocal(nodeNameVar);
                ga.invokeInstanceMethod(NodeName.class, "getStructuredQName");
                ga.invokeInstanceMethod(ParseOptions.class, "setTopLevelElement", StructuredQName.class);
                allocateStatic(compiler, expression.getLocation());
                ga.invokeInstanceMethod(Configuration.class, "getElementValidator",
                        Receiver.class, ParseOptions.class, Location.class);
                int validatorVar = methodInfo.allocateLocal(Receiver.class);
                ga.storeLocal(validatorVar);
                ga.loadLocal(validatorVar);   // validator
                compiler.generateGetReceiver();     // validator, currentReceiver

                LabelInfo sameReceiver = methodInfo.newLabel("sameReceiver");
                LabelInfo doneReceiver = methodInfo.newLabel("doneReceiver");
                // Compare the validator and the current receiver by identity
                ga.ifSameObject(sameReceiver);

                // If the validator is a different object from the current receiver it is wrapped
                // in a TreeReceiver; if it is the same object, the current receiver is used
                // unwrapped. Either branch leaves one receiver for pushNewReceiverInfo.
                ga.newInstance(Type.getType(TreeReceiver.class));
                ga.dup();
                ga.loadLocal(validatorVar);
                ga.invokeConstructor(TreeReceiver.class, Receiver.class);
                ga.goTo(doneReceiver);

                methodInfo.placeLabel(sameReceiver);
                compiler.generateGetReceiver();

                methodInfo.placeLabel(doneReceiver);
                compiler.pushNewReceiverInfo(ga);

                methodInfo.releaseLocal(validatorVar);
            }
        }

        LabelInfo nonNullSystemId = methodInfo.newLabel("nonNullSystemId");
        // This applies only when a static base URI is known, and the system ID is set only when
        // getSystemId returns null, so a system ID already on the receiver is kept.
        if (elementCreator.getStaticBaseURIString() != null) {
            compiler.generateGetReceiver();
            ga.showObject(compiler, "Receiver: ");
            ga.invokeInstanceMethod(Receiver.class, "getSystemId");
            ga.ifNonNull(nonNullSystemId.label());
            visitAnnotation(compiler, "ElementCreator-setting system ID to " + elementCreator.getStaticBaseURIString());
            compiler.generateGetReceiver();
            ga.push(elementCreator.getStaticBaseURIString());
            ga.invokeInstanceMethod(Receiver.class, "setSystemId", String.class);
            methodInfo.placeLabel(nonNullSystemId);
        }

        Expression content = elementCreator.getContentExpression();
        Location locationId = expression.getLocation();
        // Properties start at 128 when namespaces are not inherited by children (otherwise 0), and
        // 0x10000 is OR-ed in when namespaces are not inherited from the parent; with neither kind
        // of inheritance the value is 0x10080.
        int properties = elementCreator.isInheritNamespacesToChildren() ? 0 : 128;
        if (!elementCreator.isInheritNamespacesFromParent()) {
            properties |= 0x10000;
        }
        compiler.generateGetReceiver();
        // Without a stored name, on the type-preserving and type-stripping paths, the name is
        // pushed again here.
        if (nodeNameVar == -1) {
            pushNodeName(compiler, expression);
        } else {
            ga.loadLocal(nodeNameVar);
        }
        allocateStatic(compiler, typeCode);
        allocateStatic(compiler, locationId);
        ga.push(properties);
        ga.invokeInstanceMethod(Receiver.class, "startElement",
                                NodeName.class, SchemaType.class, Location.class, Integer.TYPE);

        // In this class this does nothing; a subclass override emits namespaces after startElement
        // and before the content.
        outputNamespaceNodes(compiler, expression);

        // A content that is an empty-sequence literal generates no code between startElement and
        // endElement.
        if (!Literal.isEmptySequence(content)) {
            compiler.compileToPush(content);
        }
        compiler.generateGetReceiver();
        ga.invokeInstanceMethod(Receiver.class, "endElement");

        // Each replacement receiver registered above is popped, so later code targets the outer
        // receiver again.
        for (int i=0;i<resetReceiver;i++) {
            compiler.popReceiverInfo();
        }

        methodInfo.releaseLocal(nodeNameVar);
    }

    protected void outputNamespaceNodes(CompilerService compiler, final Expression expression) {
        // no-op
    }

    /**
     * Implementations must leave one NodeName on the stack, because callers duplicate it, store it
     * or pass it straight to startElement.
     */
    protected abstract void pushNodeName(CompilerService compiler, final Expression expression) throws CannotCompileException;


    /**
     * The current receiver is wrapped only when it reports usesTypeAnnotations, in which case it
     * is fed through a SkipValidator inside a TreeReceiver; otherwise the current receiver itself
     * is reused. The chosen receiver is registered with pushNewReceiverInfo, which the caller must
     * balance with popReceiverInfo.
     */
    protected static void addTypeStripper(CompilerService compiler) {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo noStripNeeded = methodInfo.newLabel("noStripNeeded");
        LabelInfo returnReceiver = methodInfo.newLabel("returnReceiver");
        compiler.generateGetReceiver();
        ga.invokeInstanceMethod(Receiver.class, "usesTypeAnnotations");
        ga.ifFalse(noStripNeeded);
        ga.newInstance(TreeReceiver.class);
        ga.dup();
        ga.newInstance(SkipValidator.class);
        ga.dup();
        compiler.generateGetReceiver();
        ga.invokeConstructor(SkipValidator.class, Receiver.class);
        ga.invokeConstructor(TreeReceiver.class, Receiver.class);
        ga.goTo(returnReceiver);
        methodInfo.placeLabel(noStripNeeded);
        compiler.generateGetReceiver();
        methodInfo.placeLabel(returnReceiver);
        compiler.pushNewReceiverInfo(ga);
    }



    /**
     * This is called at the start of compileToPush with the kind string "push".
     */
    abstract public void identifyExpression(CompilerService compiler, Expression expression, String kind);
}
