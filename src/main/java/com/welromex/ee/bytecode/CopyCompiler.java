/*
 * Emits JVM bytecode for a Saxon Copy instruction. The generated code copies the context item by
 * sending push events to the current Receiver. compileToPush first stores the context item in a
 * local. When the instruction's static item type fixes the kind of item, it calls one emitter
 * directly. Otherwise it emits a runtime instanceof test plus a table switch on the node kind.
 * Each emitter reads the item from that local and writes to the receiver returned by
 * generateGetReceiver. Document and element copies may open a validating receiver scope with
 * pushNewReceiverInfo around the copied content and close it with popReceiverInfo.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.TableSwitchGenerator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ValidatingInstruction;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationFailure;

/**
 * The override of compileToPush means the generated code leaves no result on the operand stack.
 * All output goes out as receiver events.
 */
public class CopyCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression instr) throws CannotCompileException {

        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitLineNumber(compiler, generator, instr);

        // The cast assumes the caller passes a Copy. Any other Expression fails here at compile
        // time, before any copy code is emitted.
        Copy copyInstr = (Copy)instr;
        ItemType resultItemType = copyInstr.getItemType();

        // we always have a context sensitive expression.
        compiler.generateGetContext();

        // Consumes the XPathContext pushed by generateGetContext. The item goes into a fresh local
        // so that every branch and emitter can reload it as often as it needs without re-reading
        // the context.
        generator.invokeInstanceMethod(XPathContext.class, "getContextItem");
        int selectedItemVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(selectedItemVar);

        // Only the runtime dispatch branch jumps here. Each statically chosen branch simply falls
        // through to where the label is placed at the end.
        LabelInfo copyEnd = methodInfo.newLabel("copyEnd");
        // The tests run in order and the first match wins. For example, a static type of element()
        // picks compileCopyElement and no runtime kind check is generated at all.
        if(th.isSubType(resultItemType, NodeKindTest.DOCUMENT)){
            compileCopyDocument(compiler, copyInstr, selectedItemVar);
        }
        else if(th.isSubType(resultItemType, NodeKindTest.ELEMENT)){
            compileCopyElement(compiler, copyInstr, selectedItemVar);
        }
        else if(th.isSubType(resultItemType, NodeKindTest.ATTRIBUTE)){
            compileCopyAttribute(compiler, copyInstr, selectedItemVar, copyInstr.isPreservingTypes());
        }
        else if(th.isSubType(resultItemType, NodeKindTest.TEXT)){
            compileCopyText(compiler, copyInstr, selectedItemVar);
        }
        else if(th.isSubType(resultItemType, NodeKindTest.COMMENT)){
            compileCopyComment(compiler, copyInstr, selectedItemVar);
        }
        else if(th.isSubType(resultItemType, NodeKindTest.PROCESSING_INSTRUCTION)){
            compileCopyProcessingInstruction(compiler, copyInstr, selectedItemVar);
        }
        else if(th.isSubType(resultItemType, NodeKindTest.NAMESPACE)){
            compileCopyNamespace(compiler, copyInstr, selectedItemVar);
        }
        else if(th.isSubType(resultItemType, BuiltInAtomicType.ANY_ATOMIC)){
            compileCopyNonNode(compiler, copyInstr, selectedItemVar);
        }
        else if(th.isSubType(resultItemType, AnyFunctionType.getInstance())){
            compileCopyNonNode(compiler, copyInstr, selectedItemVar);
        }
        else {
            // This branch is reached for broader static types such as node() or item(). Unless
            // both relationship results equal 4, a non-node item is possible at run time, so the
            // guard below is emitted first.
            if (th.relationship(resultItemType, BuiltInAtomicType.ANY_ATOMIC) != 4 ||
                th.relationship(resultItemType, AnyFunctionType.getInstance()) != 4){
                // items that are not nodes are copied as they are
                final LabelInfo copyNode = methodInfo.newLabel("copyNode");
                // NodeInfo instances jump past the non-node copy to copyNode. Any other item is
                // appended as it is, and control then jumps to copyEnd so the node switch is
                // skipped.
                generator.loadLocal(selectedItemVar);
                generator.ifInstance(NodeInfo.class, copyNode);
                compileCopyNonNode(compiler, copyInstr, selectedItemVar);
                generator.goTo(copyEnd);
                methodInfo.placeLabel(copyNode);
            }
            // Now do switch on node kind.
            generator.loadLocal(selectedItemVar);
            // The local is typed as Item, so a cast is needed before getNodeKind can be invoked on
            // it.
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "getNodeKind");

            // generateCase cannot throw the checked CannotCompileException, so errors are
            // collected here and the first one is rethrown once the switch has been emitted.
            final List<CannotCompileException> errors = new ArrayList<CannotCompileException>();
            // The keys are in ascending order. Each one is routed in generateCase to the emitter
            // called for it there; for instance, a runtime kind of 8 runs the comment copy and 13
            // runs the namespace copy.
            int[] cases = new int[]{1,2,3,7,8,9,13};
            generator.tableSwitch(cases, new TableSwitchGenerator () {
                public void generateCase(int key, Label end) {
                    try {
                        switch (key){
                            case 1:
                                // Every case ends with goTo(end) so that the generated code for
                                // one kind does not fall into the next case's code.
                                CopyCompiler.this.compileCopyElement(compiler, copyInstr, selectedItemVar);
                                generator.goTo(end);
                                break;
                            case 2:
                                CopyCompiler.compileCopyAttribute(compiler, copyInstr, selectedItemVar, copyInstr.isPreservingTypes());
                                generator.goTo(end);
                                break;
                            case 3:
                                CopyCompiler.compileCopyText(compiler, copyInstr, selectedItemVar);
                                generator.goTo(end);
                                break;
                            case 7:
                                CopyCompiler.compileCopyProcessingInstruction(compiler, copyInstr, selectedItemVar);
                                generator.goTo(end);
                                break;
                            case 8:
                                CopyCompiler.compileCopyComment(compiler, copyInstr, selectedItemVar);
                                generator.goTo(end);
                                break;
                            case 9:
                                CopyCompiler.this.compileCopyDocument(compiler, copyInstr, selectedItemVar);
                                generator.goTo(end);
                                break;
                            case 13:
                                CopyCompiler.compileCopyNamespace(compiler, copyInstr, selectedItemVar);
                                generator.goTo(end);
                                break;
                            default:
                                // unreachable
                                break;
                        }
                    } catch (CannotCompileException err){
                        errors.add(err);
                    }
                }
                // Node kinds outside the key list jump straight to copyEnd and produce no events.
                public void generateDefault(){
                    generator.goTo(copyEnd);
                }
            }, true);
            // Only the first collected error is reported. Code emitted for the other cases is
            // abandoned along with the method.
            if(!errors.isEmpty()){
                throw errors.get(0);
            }
        }
        // The item local is released only after every branch has emitted its last load of it.
        methodInfo.placeLabel(copyEnd);
        methodInfo.releaseLocal(selectedItemVar);
    }

    /**
     * Copies a document node. The document shell is rebuilt with startDocument and endDocument,
     * the unparsed entities are copied, and the instruction's content expression supplies the
     * children.
     */
    private void compileCopyDocument(CompilerService compiler, Copy expression, int selectedItemVar)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Copy - Document");

        // When types are preserved no validator is involved, and the events go directly to the
        // current receiver.
        if (expression.isPreservingTypes()) {
            // generate code as if it were a document constructor;
            compiler.generateGetReceiver();
            // The startDocument properties argument is 0 in both branches.
            generator.push(0);
            generator.invokeInstanceMethod(Receiver.class, "startDocument", int.class);

            // copy the unparsed entities
            compileCopyUnparsedEntities(compiler, selectedItemVar);

            // Compile the content
            compiler.compileToPush(expression.getContentExpression());

            compiler.generateGetReceiver();
            generator.invokeInstanceMethod(Receiver.class, "endDocument");
        } else {
            // allocate a validator for the document
            compiler.generateGetReceiver();
            generator.invokeInstanceMethod(Receiver.class, "getPipelineConfiguration");
            allocateStatic(compiler, compiler.getConfiguration());                 // Pipe, Config
            compiler.generateGetReceiver();
            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "getBaseURI");
            // Each setter call below consumes one reference to the ParseOptions, so a dup before
            // each one keeps the object on the stack for the validator call.
            generator.invokeDefaultConstructor(ParseOptions.class);
            generator.dup();
            generator.push(expression.getValidationAction());
            generator.invokeInstanceMethod(ParseOptions.class, "setSchemaValidationMode", int.class);
            generator.dup();
            generator.push(0);
            generator.invokeInstanceMethod(ParseOptions.class, "setStripSpace", int.class);
            // A top-level type is set only when the instruction names a schema type; otherwise the
            // validation mode alone governs.
            if (expression.getSchemaType() != null) {
                generator.dup();
                allocateStatic(compiler, expression.getSchemaType());
                generator.invokeInstanceMethod(ParseOptions.class, "setTopLevelType", SchemaType.class);
            }
            allocateStatic(compiler, expression.getLocation());
            generator.invokeInstanceMethod(Configuration.class, "getDocumentValidator",
                    Receiver.class, String.class, ParseOptions.class, Location.class);
                        // Pipe, validator

            // if the validator is the same as the caller's receiver, we don't need a new receiver object
            generator.dup();
            compiler.generateGetReceiver();
            LabelInfo differentReceiver = methodInfo.newLabel("differentReceiver");
            LabelInfo startDocument = methodInfo.newLabel("startDocument");
            generator.ifNotSameObject(differentReceiver);

            // swap followed by pop removes the pipeline configuration while keeping the validator
            // on top of the stack.
            generator.swap();
            generator.pop();
            generator.goTo(startDocument);

            methodInfo.placeLabel(differentReceiver);

            // apply a TreeReceiver to construct a tree from the events
            generator.newInstance(TreeReceiver.class);                              // Pipe, Validator, Tree
            generator.dupX1();                                                      // Pipe, Tree, Validator, Tree
            generator.swap();                                                       // Pipe, Tree, Tree, Validator
            generator.invokeConstructor(TreeReceiver.class, Receiver.class);        // Pipe, Tree
            generator.swap();                                                       // Tree, Pipe
            generator.dup2();                                                       // Tree, Pipe, Tree, Pipe
            // dup2 keeps one copy of the Tree and Pipe pair, so after this call consumes the other
            // copy, pop can drop Pipe and leave the Tree.
            generator.invokeInstanceMethod(Receiver.class, "setPipelineConfiguration",
                    PipelineConfiguration.class);
            generator.pop();                                                        // Tree

            methodInfo.placeLabel(startDocument);
            // Both paths arrive here with exactly one receiver on the stack. It is cast to
            // SequenceReceiver before it is handed to pushNewReceiverInfo.
            generator.checkClass(SequenceReceiver.class);
            compiler.pushNewReceiverInfo(generator);                                // Rcvr on stack

            // start the document
            compiler.generateGetReceiver();
            generator.push(0);
            generator.invokeInstanceMethod(Receiver.class, "startDocument", int.class);

            // copy the unparsed entities
            compileCopyUnparsedEntities(compiler, selectedItemVar);

            // Compile the content
            compiler.compileToPush(expression.getContentExpression());

            // The endDocument call is emitted inside the scope opened at pushNewReceiverInfo,
            // which popReceiverInfo closes.
            compiler.generateGetReceiver();
            generator.invokeInstanceMethod(Receiver.class, "endDocument");

            compiler.popReceiverInfo();
        }
    }

    /**
     * At run time this calls the static Copy.copyUnparsedEntities with the source node and the
     * current receiver. It is emitted immediately after startDocument in both document paths.
     */
    private void compileCopyUnparsedEntities(CompilerService compiler, int selectedItemVar) {
        Generator generator = compiler.getCurrentGenerator();
        generator.loadLocal(selectedItemVar);
        compiler.generateGetReceiver();
        generator.invokeStaticMethod(Copy.class, "copyUnparsedEntities", NodeInfo.class, Receiver.class);
    }

    /**
     * Copies an element. The node's name is computed once, a validator or type stripper is
     * optionally installed, the base URI is set when the receiver lacks a system ID, and then
     * startElement, namespaces, the content expression and endElement are emitted.
     */
    private void compileCopyElement(CompilerService compiler, Copy expression, int selectedItemVar)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Copy - Element");

        Expression content = expression.getContentExpression();
        Location locationId = expression.getLocation();
        // Namespace inheritance settings become startElement property bits. With both kinds of
        // inheritance switched off, properties is 128 | 0x10000 = 65664.
        int properties = 0;
        if (!expression.isInheritNamespacesToChildren()) {
            properties |= 128;
        }
        if (!expression.isInheritNamespacesFromParent()) {
            properties |= 0x10000;
        }

        final boolean needsNameCodeVar = true;
        int nodeNameVar = generator.newLocal(NodeName.class);
        boolean retainTypes = expression.isPreservingTypes();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        // The computed NodeName is kept in a local because both startElement and the namespace
        // output in the non-copying branch need it.
        generator.invokeStaticMethod(NameOfNode.class, "makeName", NodeInfo.class);
        generator.storeLocal(nodeNameVar);

        int validatorVar = -1;
        // Validation only applies when types are not preserved. A validation action of 4 installs
        // a type stripper instead of a validator.
        if (!retainTypes) {
            if (expression.getValidationAction() == 4) {
                ElementCreatorCompiler.addTypeStripper(compiler);
            } else {
                // Builds the arguments for Configuration.getElementValidator: the configuration
                // from the context, the current receiver, and ParseOptions carrying the mode, an
                // optional top-level type and the source element's name from
                // Navigator.getNodeName.
                compiler.generateGetContext();
                generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
                compiler.generateGetReceiver();
                generator.invokeDefaultConstructor(ParseOptions.class);
                generator.dup();
                generator.push(expression.getValidationAction());
                generator.invokeInstanceMethod(ParseOptions.class, "setSchemaValidationMode", int.class);
                if (expression.getSchemaType() != null) {
                    generator.dup();
                    allocateStatic(compiler, expression.getSchemaType());
                    generator.invokeInstanceMethod(ParseOptions.class, "setTopLevelType", SchemaType.class);
                }
                generator.dup();
                generator.loadLocal(selectedItemVar);
                generator.checkClass(NodeInfo.class);
                generator.invokeStaticMethod(Navigator.class, "getNodeName", NodeInfo.class);

                generator.invokeInstanceMethod(ParseOptions.class, "setTopLevelElement", StructuredQName.class);
                allocateStatic(compiler, expression.getLocation());
                generator.invokeInstanceMethod(Configuration.class, "getElementValidator",
                        Receiver.class, ParseOptions.class, Location.class);
                            // validator
                validatorVar = methodInfo.allocateLocal(Receiver.class);
                generator.storeLocal(validatorVar);
                generator.loadLocal(validatorVar);
                compiler.generateGetReceiver();
                LabelInfo sameReceiver = methodInfo.newLabel("sameReceiver");
                LabelInfo doneReceiver = methodInfo.newLabel("doneReceiver");

                // If the validator is the current receiver, that receiver is reused. Otherwise a
                // new TreeReceiver wrapping the validator is placed on the stack for
                // pushNewReceiverInfo.
                generator.ifSameObject(sameReceiver);
                generator.newInstance(Type.getType(TreeReceiver.class));
                generator.dup();
                generator.loadLocal(validatorVar);
                generator.invokeConstructor(TreeReceiver.class, Receiver.class);
                generator.goTo(doneReceiver);
                methodInfo.placeLabel(sameReceiver);
                compiler.generateGetReceiver();
                methodInfo.placeLabel(doneReceiver);

                compiler.pushNewReceiverInfo(generator);
                // The local can be freed at this point because the receiver built from the
                // validator has already been handed to pushNewReceiverInfo.
                methodInfo.releaseLocal(validatorVar);
            }
        }

        LabelInfo nonNullSystemId = methodInfo.newLabel("nonNullSystemId");

        // Copy the base URI if there was no top-level system ID
        visitAnnotation(compiler, "Copy - Element - Base URI");
        // The receiver's system ID is left alone when it is non-null. Only a null ID is replaced
        // with the source node's base URI.
        compiler.generateGetReceiver();
        generator.invokeInstanceMethod(Receiver.class, "getSystemId");                          // String
        generator.ifNonNull(nonNullSystemId.label());
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getBaseURI");
        generator.invokeInstanceMethod(Receiver.class, "setSystemId", String.class);
        methodInfo.placeLabel(nonNullSystemId);


        compiler.generateGetReceiver(); // Rcvr
        visitAnnotation(compiler, "Copy - Element - NameOfNode");
        generator.loadLocal(nodeNameVar);

        // The element's type annotation is AnyType when the validation action is 3 and Untyped for
        // every other action.
        SchemaType typeCode = expression.getValidationAction() == 3
                ? AnyType.getInstance()
                : Untyped.getInstance();

        allocateStatic(compiler, typeCode);
        allocateStatic(compiler, locationId);
        generator.push(properties);
        generator.invokeInstanceMethod(Receiver.class, "startElement",
                NodeName.class, SchemaType.class, Location.class, int.class);

        // With copy-namespaces on, NamespaceIterator.sendNamespaces sends the source node's
        // namespaces. Otherwise only the binding taken from the element's own name is sent.
        if (expression.isCopyNamespaces()) {
            generator.loadLocal(selectedItemVar);
            compiler.generateGetReceiver();
            generator.invokeStaticMethod(NamespaceIterator.class, "sendNamespaces", NodeInfo.class, Receiver.class);
        } else {
            // Generated code will only output the namespace of the element itself, not its attributes
            // or children
            compiler.generateGetReceiver();
            generator.loadLocal(nodeNameVar);
            generator.invokeInstanceMethod(NodeName.class, "getNamespaceBinding");
            generator.push(0);
            generator.invokeInstanceMethod(Receiver.class, "namespace", NamespaceBindingSet.class, int.class);
        }

        // Compile the content
        compiler.compileToPush(content);

        // endElement is emitted while any validating receiver pushed above is still current, and
        // the scope is popped only afterwards.
        compiler.generateGetReceiver();
        generator.invokeInstanceMethod(Receiver.class, "endElement");


        // This pop is guarded by retainTypes alone, so it pairs with both the validator branch and
        // the type-stripper branch above.
        if (!retainTypes) {
            compiler.popReceiverInfo();
        }

        methodInfo.releaseLocal(nodeNameVar);
    }

    /**
     * Copies an attribute. This method is also usable from other compilers: the expression
     * parameter is cast to Expression for its location, and to Instruction for its package data,
     * so the argument must be both. An explicit schema type takes precedence over preserveTypes.
     */
    protected static void compileCopyAttribute(CompilerService compiler, ValidatingInstruction expression, int selectedItemVar,
                                        boolean preserveTypes) {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // The name is kept in a local so it can be both pushed for the attribute call and passed
        // to FixedAttributeCompiler.
        int nodeNameVar = methodInfo.allocateLocal(NodeName.class);

        visitAnnotation(compiler, "Copy_Attribute");
        methodInfo.newLabel("nonEmptyFi");
        // The receiver is pushed first so that it sits beneath the name, type, value and location
        // arguments of the final attribute call.
        compiler.generateGetReceiver();         // Rcvr
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeStaticMethod(NameOfNode.class, "makeName", NodeInfo.class);
        generator.storeLocal(nodeNameVar);
        generator.loadLocal(nodeNameVar);   // Rcvr, name

        // When a schema type is given, the code takes this branch and then returns, skipping the
        // preserveTypes handling. Simple types are checked at run time, and complex types produce
        // a dynamic error.
        SchemaType schemaType = expression.getSchemaType();
        if (schemaType != null) {
            if (schemaType.isSimpleType()) {
                visitAnnotation(compiler, "Copy_Attribute_withType");
                // Namespace-sensitive simple types raise XTTE1545 in place of any validation or
                // output code.
                if (((SimpleType) schemaType).isNamespaceSensitive()) {
                    compiler.generateDynamicError("Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)", "XTTE1545", ((Expression) expression).getLocation(), true);
                } else {
                    // At run time validateContent checks the attribute's string value against the
                    // type and returns null on success or a ValidationFailure otherwise.
                    allocateStatic(compiler, schemaType);               // Rcvr, name, type
                    generator.loadLocal(selectedItemVar);
                    generator.invokeInstanceMethod(Item.class, "getStringValueCS");
                    allocateStatic(compiler, DummyNamespaceResolver.getInstance()); // Rcvr, name, type, Str, Resolver
                    allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
                        // Rcvr, name, type, Str, Resolver, Rules
                    generator.invokeInstanceMethod(
                            SimpleType.class, "validateContent", CharSequence.class, NamespaceResolver.class, ConversionRules.class);
                        // Rcvr, name, failure

                    LabelInfo validationOk = methodInfo.newLabel("validationOk");

                    // The dup lets the null test consume one copy while the failure, or the null,
                    // stays on the stack for whichever path follows.
                    generator.dup();
                    generator.ifNull(validationOk.label());   // Rcvr, name, failure

                    // generate code to give a dynamic error if validation failed.

                    generator.dup();                    // Rcvr, name, failure, failure
                    // Rewrites the failure message before throwing. For a failure message "bad",
                    // the thrown exception reads "Attribute being copied does not match the
                    // required type. bad".
                    generator.dup();                    // Rcvr, name, failure, failure, failure
                    generator.invokeInstanceMethod(ValidationFailure.class, "getMessage");
                                                        // Rcvr, name, failure, failure, String
                    generator.push("Attribute being copied does not match the required type. "); // Rcvr, name, failure, failure, String, String
                    generator.swap();                   // Rcvr, name, failure, failure, String, String
                    generator.concatenateStrings(2);    // Rcvr, name, failure, failure, String
                    generator.invokeInstanceMethod(ValidationFailure.class, "setMessage", String.class); // Rcvr, name, failure
                    generator.invokeInstanceMethod(ValidationFailure.class, "makeException");
                                                        // Rcvr, name, Exception

                    generator.throwException();

                    methodInfo.placeLabel(validationOk);

                    // On success the null result is discarded, leaving the receiver and the name
                    // on the stack.
                    generator.pop();                    // Rcvr, name

                    // The type and the string value are pushed again because the validation call
                    // consumed the earlier copies.
                    allocateStatic(compiler, schemaType);                                       // Rcvr, name, type
                    generator.loadLocal(selectedItemVar);
                    generator.invokeInstanceMethod(Item.class, "getStringValueCS");
                    allocateStatic(compiler, ((Expression) expression).getLocation());          // Rcvr, name, type, String, Loc
                    generator.push(0);
                    generator.invokeInstanceMethod(Receiver.class, "attribute",
                                                   NodeName.class, SimpleType.class, CharSequence.class, Location.class, int.class);
                }
            } else {
                compiler.generateDynamicError("Cannot validate an attribute against a complex type", "XTTE1535", ((Expression) expression).getLocation(), true);
            }
            return;
        }
        // When types are preserved, the source attribute's own type annotation is passed on. An
        // untypedAtomic annotation skips the namespace-sensitivity check; a namespace-sensitive
        // one raises the error code for the host language.
        if (preserveTypes) {
            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "getSchemaType");
            generator.dup();
            LabelInfo notSensitive = methodInfo.newLabel("notSensitive");
            generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
            generator.invokeInstanceMethod(Object.class, "equals", Object.class);
            generator.ifTrue(notSensitive);
            generator.dup();
            generator.checkClass(SimpleType.class);
            generator.invokeInstanceMethod(SimpleType.class, "isNamespaceSensitive");
            generator.ifFalse(notSensitive);

            compiler.generateDynamicError("Cannot preserve type annotation when copying an attribute with namespace-sensitive content",
                    ((Instruction)expression).getPackageData().getHostLanguage() == Configuration.XSLT ? "XTTE0950" : "XQTY0086",
                    ((Expression) expression).getLocation(), true);

            methodInfo.placeLabel(notSensitive);
            // The attribute call takes a SimpleType, so the annotation fetched from getSchemaType
            // is cast before it is used.
            generator.checkClass(SimpleType.class);
        } else {
            // When types are not preserved, the copy is annotated as untypedAtomic.
            generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
        }                                                               // Rcvr, name, type
        generator.loadLocal(selectedItemVar);
        generator.invokeInstanceMethod(Item.class, "getStringValueCS");

        FixedAttributeCompiler.generateAttributeValidationPushCode(compiler, expression, null, nodeNameVar);
        allocateStatic(compiler, ((Expression) expression).getLocation());  // Rcvr, name, type, Str, Loc
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "attribute",
                         NodeName.class, SimpleType.class, CharSequence.class, Location.class, int.class);

    }

    /**
     * Delegates at run time to NodeInfo.copy, passing the current receiver, 0 for the copy options
     * and the instruction's location.
     */
    protected static void compileCopyNamespace(CompilerService compiler, Expression expression, int selectedItemVar) {
        Generator generator = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "Copy - Namespace");
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        compiler.generateGetReceiver();
        generator.push(0);
        allocateStatic(compiler, expression.getLocation());
        generator.invokeInstanceMethod(NodeInfo.class, "copy",
                                       Receiver.class, int.class, Location.class);
    }

    /**
     * Sends the text node's string value to the receiver as a characters event with properties 0.
     */
    protected static void compileCopyText(CompilerService compiler, Expression expression, int selectedItemVar) {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Copy - Text");
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");

        methodInfo.newLabel("nonEmptyFi");
        allocateStatic(compiler, expression.getLocation());
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "characters", CharSequence.class, Location.class, int.class);
    }

    /**
     * Sends the comment node's string value to the receiver as a comment event.
     */
    protected static void compileCopyComment(CompilerService compiler, Expression expression, int selectedItemVar) {
        Generator generator = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();

        visitAnnotation(compiler, "Copy - Comment");
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");

        allocateStatic(compiler, expression.getLocation());
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "comment", CharSequence.class, Location.class, int.class);
    }

    /**
     * Rebuilds the processing instruction from the node: its display name becomes the target and
     * its string value becomes the content.
     */
    protected static void compileCopyProcessingInstruction(CompilerService compiler, Expression expression, int selectedItemVar) {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Copy - PI");
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getDisplayName");


        // Copy the contents of the PI.
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");


        methodInfo.newLabel("nonEmptyFi");
        allocateStatic(compiler, expression.getLocation());
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "processingInstruction",
                                       String.class, CharSequence.class, Location.class, int.class);
    }

    /**
     * Appends the item to the receiver unchanged, with the flag value 524288. It is used for
     * atomic values, function items and any non-node found by the runtime guard.
     */
    protected static void compileCopyNonNode(CompilerService compiler, Expression expression, int selectedItemVar) {
        Generator generator = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "Copy_NonNode");
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        allocateStatic(compiler, expression.getLocation());
        generator.push(524288);
        generator.invokeInstanceMethod(Receiver.class, "append",
                                       Item.class, Location.class, int.class);
    }
}
