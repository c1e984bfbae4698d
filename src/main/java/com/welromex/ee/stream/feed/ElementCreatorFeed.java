package com.welromex.ee.stream.feed;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * Handles streamed creation of an element node (xsl:element)
 */
public class ElementCreatorFeed extends ComplexNodeEventFeed {
    /**
     * Constructor
     *
     *
     * @param exp              the {@link ElementCreator} expression
     * @param parentExpressionFeed the output feed targeted by this startElement event
     * @param context              dynamic evaluation context
     */
    public ElementCreatorFeed(Expression exp, Feed parentExpressionFeed, XPathContext context) {
        // The parent feed is wrapped so the element's events reach it as plain receiver calls.
        super(exp, new FeedToReceiver(parentExpressionFeed, context), context);
    }

    /**
     * Process the left (start) part of the element creator instruction (the part before children are processed)
     *
     * @param context context
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    protected void processLeft(XPathContext context) throws XPathException {
        generateElementStart(this, context);
    }

    /**
     * Process the right (end) part of the element creator instruction (the part after children are processed)
     *
     * @param context context
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    protected void processRight(XPathContext context) throws XPathException {
        generateElementEnd(this, context);
    }


    /**
     * Generate the element start event for the specific element creator expression.
     *
     * @param fv      the active feed
     * @param context the subject class's expression context
     * @throws XPathException on problem of constructing the start event
     */
    protected static void generateElementStart(ComplexNodeEventFeed fv, XPathContext context) throws XPathException {
        ElementCreator instr = (ElementCreator) fv.getExpression();

        try {

            // Get the element name. If the name is in no namespace, it inherits the default namespace
            NodeName elemName = instr.getElementName(context, null);

            // PRESERVE gives the start tag an AnyType annotation; every other mode gives it
            // Untyped.
            SchemaType typeCode = instr.getValidationAction() == Validation.PRESERVE ?
                    AnyType.getInstance() : Untyped.getInstance();

            Receiver out = fv.getReceiver();
            Receiver elemOut = out;

            if (!instr.isPreservingTypes()) {
                Controller controller = context.getController();
                assert controller != null;
                ParseOptions options = new ParseOptions(instr.getValidationOptions());
                options.setTopLevelElement(elemName.getStructuredQName());
                Receiver validator = context.getConfiguration().getElementValidator(out, options, instr.getLocation());
                // A validator is inserted only if the configuration returned a different receiver;
                // the context is redirected as well, so content written through the context also
                // passes validation.
                if (validator != out) {
                    out = new TreeReceiver(validator);
                    context.setReceiver(out);
                }
                elemOut = out;
            }

            // An already set system id is kept; otherwise the new element's base URI is used.
            if (elemOut.getSystemId() == null) {
                elemOut.setSystemId(instr.getNewBaseURI(context, null));
            }

            // 128 is the receiver option that disinherits namespaces
            int properties = instr.isInheritNamespacesToChildren() ? 0 : 128;

            // The feed is switched to the same receiver before the start tag, so child content and
            // the endElement in generateElementEnd pass through the same validator.
            if (elemOut instanceof SequenceReceiver) {
                fv.setReceiver((SequenceReceiver) elemOut);
            } else {
                fv.setReceiver(new TreeReceiver(elemOut));
            }
            elemOut.startElement(elemName, typeCode, instr.getLocation(), properties);
            // Now output namespace bindings and validate these namespaces
            instr.outputNamespaceNodes(context, elemOut, elemName, null);

        } catch (XPathException e) {
            // The instruction's location and the context are added only where the error does not
            // already have them.
            e.maybeSetLocation(instr.getLocation());
            e.maybeSetContext(context);
            throw e;
        }
    }

    /**
     * Generate the element end event for the specific element creator expression.
     *
     * @param fv      the active feed
     * @param context the subject class's expression context
     * @throws XPathException on problem of constructing the end event
     */
    protected static void generateElementEnd(ComplexNodeEventFeed fv, XPathContext context) throws XPathException {
        try {
            fv.getReceiver().endElement();
        } catch (XPathException e) {
            // Errors at the end tag, such as validation failures, are reported on the feed instead
            // of being thrown.
            fv.dynamicError(e);
        }
    }

    @Override
    public String toString() {
        return getExpression().toShortString();
    }

}
