package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.AttributeCreator;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.ValidatingInstruction;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * Generates bytecode for an attribute constructor whose name is known at compile time, either
 * writing the attribute to the current receiver or building a parentless attribute node.
 */
public class FixedAttributeCompiler extends ToPushCompiler {


    /**
     * Compile the expression to bytecode.
     *
     * @param compiler the compiler context
     * @param expr     the expression to compile
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expr)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        FixedAttribute inst = (FixedAttribute) expr;
        Expression select = inst.getSelect();

        visitLineNumber(compiler, generator, expr);
        // Evaluated with a null context because the name of a FixedAttribute is fixed; the
        // resulting NodeName is embedded in the generated class as a static.
        NodeName nameCode = inst.evaluateNodeName(null);
        int opt = inst.getOptions();
        Location loc = inst.getLocation();

        // The pushes that follow must match the parameter order of Receiver.attribute: receiver,
        // name, type annotation, value, location, options.
        compiler.generateGetReceiver();
        allocateStatic(compiler, nameCode);

        SchemaType schemaType = inst.getSchemaType();
        if (schemaType != null) {
            allocateStatic(compiler, inst.getSchemaType());
        } else {
            // With no declared type the attribute is annotated untypedAtomic; strict or lax
            // validation may later replace this annotation, which sits directly below the value.
            generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC",
                    BuiltInAtomicType.class);
        }

        // An empty select yields a zero-length string, so the attribute is always written with a
        // value.
        compiler.compileToPrimitive(select, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        // The value must be on top of the stack with the type annotation directly beneath it. The
        // -1 is never read because nameCode is non-null here.
        generateAttributeValidationPushCode(compiler, inst, nameCode, -1);

        // xml:id values are whitespace-collapsed after the validation code has run, just before
        // they reach the receiver.
        if (nameCode.getFingerprint() == StandardNames.XML_ID) {
            generator.invokeStaticMethod(Whitespace.class, "collapseWhitespace", CharSequence.class);
        }

        allocateStatic(compiler, loc);
        generator.push(opt);
        generator.invokeInstanceMethod(Receiver.class, "attribute",
                NodeName.class, SimpleType.class, CharSequence.class, Location.class, int.class);
    }

    /**
     * Generate code to validate the content of an attribute, or to validate
     * that an attribute node can appear in a particular context.
     *
     * @param compiler The compiler context
     * @param inst     the instruction doing the validation
     * @param nameCode NodeName of the attribute to be validated (may be null)
     * @param nameCodeVar If there is no nameCode available, index of the local var
     *                    containing a NameCode.
     */
    protected static void generateAttributeValidationPushCode(
            CompilerService compiler,
            ValidatingInstruction inst,
            NodeName nameCode, int nameCodeVar) {

        // Stack rule: on entry the attribute value is on top with a type annotation below it, and
        // on exit the same shape remains. The annotation is replaced only when strict or lax
        // validation runs. No code is generated when there is neither a schema type nor strict or
        // lax validation.
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // A declared schema type takes precedence over the validation action. Its content check
        // uses a dummy namespace resolver.
        if (inst.getSchemaType() != null) {

            // Stack: PSVI (Attribute node), receiver,
            generator.dup();

            // r, a, r

            allocateStatic(compiler, inst.getSchemaType());

            // r, a, r, stype//

            generator.swap();

            // r, a, stype, r//

            allocateStatic(compiler, DummyNamespaceResolver.getInstance());

            // r, a, stype, r, resolver//

            allocateStatic(compiler, compiler.getConfiguration().getConversionRules());

            // r, a, stype, r, resolver, cr//

            generator.invokeInstanceMethod(SimpleType.class, "validateContent",
                    CharSequence.class, NamespaceResolver.class, ConversionRules.class);

            // r, a, errormsg//

            // Check it for success (to the type system, not to the schema)

            LabelInfo lab1 = methodInfo.newLabel("valFail");
            LabelInfo lab2 = methodInfo.newLabel("valSuccess");
            // validateContent yields null on success and an error message on failure, so a
            // non-null result selects the failure branch.
            generator.ifNonNull(lab1.label());
            // ifnonnull <lab1>

            // success: skip the branch

            generator.goTo(lab2.label());

            methodInfo.placeLabel(lab1);
            // validation failed: throw a dynamic error

            // a, errorMsg
            compiler.generateDynamicError("Invalid attribute", "XTTE1540",
                    ((Expression) inst).getLocation(), true);

            methodInfo.placeLabel(lab2);

            // a
            generator.showMessage(compiler, "Attribute validation succeeded");


        } else if (inst.getValidationAction() == Validation.STRICT
                || inst.getValidationAction() == Validation.LAX) {

            // Stack: PSVI (Attribute node), receiver

            generator.dup();

            // r, a, a

            allocateStatic(compiler, compiler.getConfiguration());

            // r, a, a, config//

            generator.swap();

            // r, a, config, a//

            // get the name code

            if(nameCode == null) {
                // nameCodeVar is read only when no NodeName was supplied, and it must then hold a
                // NodeName.
                generator.loadLocal(nameCodeVar);
            } else {
                allocateStatic(compiler, nameCode);
            }

            // r, a, config, a, nc//
            generator.invokeInstanceMethod(NodeName.class, "getStructuredQName");

            // r, a, config, a, qn//

            // get the validation mode

            generator.swap();

            // r, a, config, qn, a//
            generator.push(inst.getValidationAction());

            // r, a, config, qn, a, vald//

            LabelInfo tryStart = methodInfo.newLabel("L0");
            LabelInfo tryEnd = methodInfo.newLabel("L1");
            LabelInfo handler = methodInfo.newLabel("L2");
            // The handler covers only the validateAttribute call, so only a ValidationException
            // from that call is converted.
            generator.visitTryCatchBlock(tryStart, tryEnd, handler, "net/sf/saxon/type/ValidationException");

            methodInfo.placeLabel(tryStart);

            // r, a, config, qn, a, vald//

            generator.invokeInstanceMethod(Configuration.class, "validateAttribute",
                    StructuredQName.class, CharSequence.class, int.class);

            // From here the returned type replaces the placeholder annotation. dupX2 copies it
            // below the annotation and value, then the swap and pops discard the old annotation,
            // leaving type then value.
            methodInfo.placeLabel(tryEnd);
            
            // r, a, type//

            generator.dupX2();
            generator.pop();

            // a, type, r//

            generator.swap();

            // a, r, type//
            generator.pop();

            // Success skips over the handler.
            LabelInfo end = methodInfo.newLabel("end");
            generator.goTo(end);

            // The handler wraps the exception as an XPathException and gives it code XTTE1510 for
            // strict or XTTE1515 for lax, plus the instruction's location and the type-error flag,
            // then throws it.
            methodInfo.placeLabel(handler);

            // a, ex
            generator.invokeStaticMethod(XPathException.class, "makeXPathException", Exception.class);

            // a, xpathex
            generator.dup();

            // a, xpathex, xpathex

            generator.push(inst.getValidationAction() == Validation.STRICT ? "XTTE1510" : "XTTE1515");

            // a, xpathex, xpathex, errorCode//

            generator.invokeInstanceMethod(XPathException.class, "maybeSetErrorCode", String.class);

            // a, xpathex//
            generator.dup();

            // a, xpathex, xpathex//

            allocateStatic(compiler, ((Expression) inst).getLocation());

            // a, xpathex, xpathex, location//

            generator.invokeInstanceMethod(XPathException.class, "maybeSetLocation", Location.class);

            // a, xpathex//
            generator.dup();

            // a, xpathex, xpathex//
            generator.push(true);

            // a, xpathex, xpathex, true//

            generator.invokeInstanceMethod(XPathException.class, "setIsTypeError", Boolean.TYPE);

            // a, xpathex//
            generator.throwException();

            methodInfo.placeLabel(end);
        }
    }

    /**
     * Generate code to push the node name of the attribute.
     *
     * @param compiler   The compiler
     * @param expression The expression to be compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */

    private void pushNodeName(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The attribute name is fixed, so it is embedded as a static NodeName.
        allocateStatic(compiler, ((FixedAttribute) expression).getAttributeName());
    }

    /**
     * Compile the instruction to code that constructs a parentless attribute node.
     *
     * @param compiler The compiler context
     * @param expr     The expression to compile
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expr) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // create an Orphan node and set all its properties

        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
        int localCon = methodInfo.allocateLocal(Configuration.class);
        generator.storeLocal(localCon);

        FixedAttribute inst = (FixedAttribute) expr;
        Expression select = inst.getSelect();

        // The Orphan is built with the compile-time Configuration. Each setter below consumes one
        // reference to the node, hence the dup before every call.
        generator.newInstance(Orphan.class);
        generator.dup();

        allocateStatic(compiler, compiler.getConfiguration());
        generator.invokeConstructor(Orphan.class, Configuration.class);

        // r

        // call Orphan.setNodeKind() etc

        generator.dup();
        // r, r

        generator.push(Type.ATTRIBUTE);
        generator.invokeInstanceMethod(Orphan.class, "setNodeKind", Short.TYPE);

        generator.dup();
        // r, r
        pushNodeName(compiler, expr);
        generator.invokeInstanceMethod(Orphan.class, "setNodeName", NodeName.class);

        generator.dup();

        // stringvalue

        compiler.compileToPrimitive(select, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        generator.invokeInstanceMethod(Orphan.class, "setStringValue", CharSequence.class);

        // finally check schemaType etc

        validateOrphanAttribute(compiler, inst);
    }

    /**
     * Validate an orphan attribute node, during construction or copying
     *  @param compiler the compiler context
     * @param inst     the AttributeCreator instruction
     */

    static void validateOrphanAttribute(CompilerService compiler,
                                               AttributeCreator inst) {

        // Stack: Orphan

        Generator generator = compiler.getCurrentGenerator();
        // Stack rule: the Orphan is on top on entry and on exit. Each branch duplicates it before
        // consuming a reference.
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        if (inst.getSchemaType() != null) {

            // The content check below uses a dummy namespace resolver, so namespace-sensitive
            // types are rejected here instead of being checked.
            if (inst.getSchemaType().isNamespaceSensitive()) {
                // Throw a dynamic error if this is a computed attribute node whose namespace-sensitive content isn't known
                // statically
                compiler.generateDynamicError("Cannot validate a parentless attribute whose content is namespace-sensitive",
                        "XTTE1545",
                        inst.getLocation(), true);

            } else {

                // Stack: PSVI (Attribute node),

                generator.dup();

                // r, r

                generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");

                // r, a

                allocateStatic(compiler, inst.getSchemaType());

                // r, a, stype//

                generator.swap();

                // r, a, stype, r//

                allocateStatic(compiler, DummyNamespaceResolver.getInstance());

                // r, a, stype, r, resolver//

                allocateStatic(compiler, compiler.getConfiguration().getConversionRules());

                // r, a, stype, r, resolver, cr//

                generator.invokeInstanceMethod(SimpleType.class, "validateContent",
                        CharSequence.class, NamespaceResolver.class, ConversionRules.class);

                // r, errormsg//

                // Check it for success (to the type system, not to the schema)

                LabelInfo lab1 = methodInfo.newLabel("valFail");
                LabelInfo lab2 = methodInfo.newLabel("valSuccess");
                // A non-null message means the string value does not conform to the type. On
                // success the declared type becomes the node's annotation.
                generator.ifNonNull(lab1.label());
                // ifnonnull <lab1>

                // success: skip the branch

                generator.goTo(lab2.label());

                methodInfo.placeLabel(lab1);
                // validation failed: throw a dynamic error

                // r,errorMsg
                compiler.generateDynamicError("Invalid attribute", "XTTE1540",
                        inst.getLocation(), true);

                methodInfo.placeLabel(lab2);

                // r
                generator.showMessage(compiler, "Attribute validation succeeded");

                // r

                generator.dup();

                // r, r
                allocateStatic(compiler, inst.getSchemaType());
                generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);

                // r

            }
        } else if (inst.getValidationAction() == Validation.STRICT
                || inst.getValidationAction() == Validation.LAX) {
            // Stack: Orphan

            generator.dup();

            // r, r

            generator.dup();

            // r, r, r//

            allocateStatic(compiler, compiler.getConfiguration());

            // r, r, r, config//

            generator.swap();

            // r, r, config, r//

            generator.dup();

            // r, r, config,  r, r//

            generator.invokeStaticMethod(NameOfNode.class, "makeName", NodeInfo.class);
            generator.invokeInstanceMethod(NodeName.class, "getStructuredQName");

            // r, r, config, r, nc//

            generator.swap();

            // r, r, config, nc, r//

            generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");

            // r, r, config, nc, string//

            generator.push(inst.getValidationAction());

            // r, r, config, nc, string, vald//

            generator.invokeInstanceMethod(Configuration.class, "validateAttribute",
                    StructuredQName.class, CharSequence.class, Integer.TYPE);

            // r, r, type //

            generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);

        } else {

            // Copying a parentless attribute with no type annotation and no validation requirement.

            generator.dup();
            if (inst.getSchemaType() != null) {
                allocateStatic(compiler, inst.getSchemaType());
            } else {
                generator.pushNull();
            }


            // In this branch the schema type is null, so the annotation is set to null.
            generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
        }
    }


}
