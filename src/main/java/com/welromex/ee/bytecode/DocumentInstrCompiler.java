/*
 * Generates bytecode for a document-node constructor in push, item and iterator forms. The push
 * form either sends startDocument and endDocument around the content straight to the current
 * receiver, or builds the node through the item form and appends it. The item form either joins
 * the content's string values into a TextFragmentValue, or redirects the context receiver into a
 * new tree builder, pushes the content into it, restores the saved receiver and returns the
 * builder's root. The iterator form wraps the item form's result in a singleton or empty iterator,
 * or captures push output in a sequence outputter.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.LoopBodyGenerator;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.TextFragmentValue;

public class DocumentInstrCompiler extends ToPushCompiler {

    public DocumentInstrCompiler() {
    }

    public void compileToPush(final CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "DocumentInstrCompiler-Push");
        visitLineNumber(compiler, ga, expression);
        DocumentInstr instr = (DocumentInstr)expression;
        // The direct route is taken only when types are preserved and the content is not
        // text-only; in every other case the node is built first so that it can be appended as a
        // single item.
        if (instr.isPreservingTypes() && !instr.isTextOnly()) {

            // When types are preserved we can call startDocument and endDocument directly

            compiler.generateGetReceiver();
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "startDocument", Integer.TYPE);

            // The content events go to the same receiver, so no node is built here; endDocument
            // must follow the content to balance the startDocument call above.
            compiler.compileToPush(instr.getContentExpression());

            compiler.generateGetReceiver();
            ga.invokeInstanceMethod(Receiver.class, "endDocument");
        } else {

            // We create a document node, and then append that node to the current receiver.

            LabelInfo nonNull = methodInfo.newLabel("docNonNull");
            LabelInfo docDone = methodInfo.newLabel("docDone");
            compileToItem(compiler, instr);   // generates Bytecode that leaves an Item on the stack
            // The item is duplicated so that the null test consumes one copy; when it is null, the
            // remaining copy is popped and nothing is appended, leaving the stack as it was
            // before.
            ga.dup();
            ga.ifNonNull(nonNull.label());
            ga.pop(); // Leave the stack as it was
            ga.goTo(docDone);
            methodInfo.placeLabel(nonNull);
            // stack contains copy of the top item
            compiler.generateGetReceiver();
            // Before the swap the stack holds item, receiver; after it the stack holds receiver,
            // item, so the receiver is the target of append, with the item, location and flags as
            // its arguments.
            ga.swap();
            allocateStatic(compiler, instr.getLocation());
            ga.push(524288);
            ga.invokeInstanceMethod(Receiver.class, "append",
                                Item.class, Location.class, Integer.TYPE);
            methodInfo.placeLabel(docDone);
        }
    }


    public void compileToItem(final CompilerService compiler, final Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "DocumentInstrCompiler-Item");
        visitLineNumber(compiler, ga, expression);
        DocumentInstr instr = (DocumentInstr)expression;
        if (instr.isTextOnly()) {
            // Special case where the document node construction is avoided in favour of an atomic
            // value containing the document content as text
            ga.newInstance(TextFragmentValue.class);
            // The new TextFragmentValue and its duplicate are on the stack; the configuration, the
            // text and the base URI are pushed as the three constructor arguments, and the
            // constructor consumes the duplicate, leaving the initialised value.
            ga.dup();
            allocateStatic(compiler, compiler.getConfiguration());
            // When the text is known at compile time it is pushed as a constant string, so no
            // runtime loop is generated.
            if (instr.getConstantText() != null) {
                ga.push(instr.getConstantText().toString());
            } else {
                // Otherwise a FastStringBuffer with an initial capacity of 64, held in a local,
                // collects the string value of each item that the content iterator yields; the
                // local is released once the buffer has been condensed.
                int fsbVar = methodInfo.allocateLocal(FastStringBuffer.class);
                ga.newInstance(FastStringBuffer.class);
                ga.dup();
                ga.push(64);
                ga.invokeConstructor(FastStringBuffer.class, Integer.TYPE);
                ga.storeLocal(fsbVar);
                compiler.compileToIterator(instr.getContentExpression());
                compiler.generateLoop(new LoopBodyGenerator() {
                    @Override
                    public void generateLoopBody(CompilerService info) {
                        Generator ga = info.getCurrentGenerator();
                        // In the loop body the current item is on the stack; its string value is
                        // taken, and the buffer is loaded and swapped beneath it so that the stack
                        // reads buffer, text for the append call.
                        ga.invokeInstanceMethod(Item.class, "getStringValueCS");
                        ga.loadLocal(fsbVar);
                        ga.swap();
                        ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);
                    }
                });
                ga.loadLocal(fsbVar);
                // The value returned by condense becomes the constructor's text argument.
                ga.invokeInstanceMethod(FastStringBuffer.class, "condense");
                methodInfo.releaseLocal(fsbVar);
            }
            ga.push(instr.getStaticBaseURIString());
            ga.invokeConstructor(TextFragmentValue.class, Configuration.class, CharSequence.class, String.class);
            return;
        } else {
            // The current context receiver is saved in a local so that it can be put back once the
            // content has been pushed into the builder.
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
            int savedReceiverVar = methodInfo.allocateLocal(Receiver.class);
            ga.storeLocal(savedReceiverVar);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            // The builder returned by makeBuilder stays on the stack throughout. Each setter call
            // is preceded by dup so that a copy survives it, and the last copy is the one on which
            // getCurrentRoot is finally called.
            ga.invokeInstanceMethod(Controller.class, "makeBuilder");
            ga.dup();
            ga.push(false);
            ga.invokeInstanceMethod(Builder.class, "setUseEventLocation", Boolean.TYPE);
            ga.dup();
            ga.push(instr.getStaticBaseURIString());
            ga.invokeInstanceMethod(Builder.class, "setBaseURI", String.class);
            ga.dup();
            ga.push(false);
            ga.invokeInstanceMethod(Builder.class, "setTiming", Boolean.TYPE);
            ga.dup();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            ga.invokeInstanceMethod(Controller.class, "makePipelineConfiguration");
            // The pipeline configuration is duplicated so that, after the host language has been
            // set on one copy, the other copy is passed to the builder's setPipelineConfiguration.
            ga.dup();
            ga.push(instr.getPackageData().getHostLanguage());
            ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", Integer.TYPE);
            ga.invokeInstanceMethod(Receiver.class, "setPipelineConfiguration", PipelineConfiguration.class);
            ga.dup();
            allocateStatic(compiler, instr.getValidationOptions());
            // The builder is wrapped in a complex content receiver using the instruction's
            // validation options, and that wrapper becomes the context receiver for the content,
            // until the receiver saved above is restored.
            ga.invokeStaticMethod(ComplexContentOutputter.class, "makeComplexContentReceiver", Receiver.class, ParseOptions.class);
            compiler.generateGetContext();
            // The swap puts the context below the new receiver, so setReceiver is called on the
            // context with the wrapper as its argument.
            ga.swap();

            ga.invokeInstanceMethod(XPathContext.class, "setReceiver", Receiver.class);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
            // The newly installed receiver is registered with the compiler before the open,
            // startDocument and content code is generated; popReceiverInfo after close undoes this
            // registration.
            compiler.pushNewReceiverInfo(ga);

            compiler.generateGetReceiver();
            ga.invokeInstanceMethod(Receiver.class, "open");
            compiler.generateGetReceiver();
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "startDocument", Integer.TYPE);

            compiler.compileToPush(instr.getContentExpression());

            compiler.generateGetReceiver();
            ga.invokeInstanceMethod(Receiver.class, "endDocument");
            compiler.generateGetReceiver();
            ga.invokeInstanceMethod(Receiver.class, "close");
            // The receiver info is popped and the saved receiver is restored before the root is
            // read, so code that follows writes to the outer receiver again.
            compiler.popReceiverInfo();
            compiler.generateGetContext();
            ga.loadLocal(savedReceiverVar);
            ga.invokeInstanceMethod(XPathContext.class, "setReceiver", Receiver.class);
            methodInfo.releaseLocal(savedReceiverVar);

            // This consumes the builder copy that has been on the stack since makeBuilder, leaving
            // the document root as the item result.
            ga.invokeInstanceMethod(Builder.class, "getCurrentRoot");
        }

    }

    public void compileToIterator(final CompilerService compiler, final Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        DocumentInstr documentInstr = (DocumentInstr)expression;
        visitAnnotation(compiler, "DocumentInstrCompiler-Iter");
        // The bits of the implementation method choose the form: bit value 1 routes through the
        // item form; otherwise bit value 2 generates code that throws AssertionError; otherwise
        // the push output is captured.
        int m = documentInstr.getImplementationMethod();
        LabelInfo notNull = methodInfo.newLabel("notNullDocInstr");
        LabelInfo end = methodInfo.newLabel("endDocInstr");
        if ((m & 1) != 0) {
            compileToItem(compiler, expression);   // generates bytecode that leaves an item on the stack
            // A null item from the item form becomes an empty iterator, and any other item is
            // wrapped in a singleton iterator; both branches meet at the end label with one
            // iterator on the stack.
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            ga.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
            ga.goTo(end);
            methodInfo.placeLabel(notNull);
            ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
            methodInfo.placeLabel(end);
        } else if ((m & 2) != 0) {
            ga.throwException(Type.getType(AssertionError.class),
                            "iterate() is not implemented in the subclass ");
        } else {
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            ga.invokeInstanceMethod(Controller.class, "allocateSequenceOutputter");

            int seqReceiverVar = methodInfo.allocateLocal(SequenceOutputter.class);
            ga.storeLocal(seqReceiverVar);
            // The outputter is stored and reloaded rather than duplicated because it is needed
            // several more times: for its pipeline configuration, as the new receiver, and for
            // close and iterate.
            ga.loadLocal(seqReceiverVar);
            ga.invokeInstanceMethod(SequenceOutputter.class, "getPipelineConfiguration");
            ga.push(documentInstr.getPackageData().getHostLanguage());
            ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", Integer.TYPE);

            ga.loadLocal(seqReceiverVar);
            compiler.pushNewReceiverInfo(ga);

            // compileToPush is generated while the outputter is registered as the receiver, so the
            // document it produces lands in the outputter.
            compileToPush(compiler, documentInstr);

            compiler.popReceiverInfo();
            ga.loadLocal(seqReceiverVar);
            // The dup keeps one reference for iterate after close has consumed the other, so the
            // collected items are returned as an iterator.
            ga.dup();
            ga.invokeInstanceMethod(SequenceOutputter.class, "close");

            ga.invokeInstanceMethod(SequenceOutputter.class, "iterate");
        }
    }


}
