package com.welromex.ee.validate;

import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorListener;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A ProxyReceiver that forms the base of the validation pipeline. It gives access to the
 * ValidationContext and provides the reporting of validation errors.
 */

public class ValidatingFilter extends ProxyReceiver {

    private ValidationContext validationContext;
    protected boolean locallyInvalid = false;

    /**
     * Construct a ValidatingFilter
     *
     * @param next the next receiver in the pipeline
     */

    public ValidatingFilter(Receiver next) {
        super(next);
    }

    /**
     * Get the ValidationContext: a repository for the properties of a particular validation episode
     *
     * @return the validation context
     */

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Set the ValidationContext: a repository for the properties of a particular validation episode
     * @param validationContext the validation context
     */

    public void setValidationContext(ValidationContext validationContext) {
        this.validationContext = validationContext;
    }

    /**
     * Set the constraint checker
     *
     * @param checker the constraint checker
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        // These accessors delegate to the ValidationContext, so setValidationContext must be
        // called before any of them.
        validationContext.setConstraintChecker(checker);
    }

    /**
     * Get the constraint checker
     *
     * @return the constraint checker if established
     */

    protected ConstraintChecker getConstraintChecker() {
        return validationContext.getConstraintChecker();
    }

    /**
     * Set the start tag buffer,
     *
     * @param startTag the start tag buffer
     */

    public void setStartTagBuffer(StartTagBufferEE startTag) {
        validationContext.setStartTagBuffer(startTag);
    }

    /**
     * Get the start tag buffer
     *
     * @return the start tag buffer, if established
     */

    public StartTagBufferEE getStartTagBuffer() {
        return validationContext.getStartTagBuffer();
    }

    /**
     * Determine whether this Receiver makes any use of the type annotations supplied on startElement() and attribute()
     *
     * @return false (type annotations are ignored)
     */

    @Override
    public boolean usesTypeAnnotations() {
        return false;
    }

    /**
     * Report an item (atomic value or node), to be added to the tree, sequence, etc, depending on the
     * type of Receiver.
     *
     * @param item           The Item to be written
     * @param locationId     If this item is an element node, this value identifies the location information
     *                       for the element.
     * @param copyNamespaces options controlling the copying of namespaces
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */

    @Override
    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        decompose(item, locationId, copyNamespaces);
    }

    /**
     * Output a validation error
     *
     * @param err          the validity error
     * @param issueComment true to issue a comment if so requested
     * @param locationId   the location of the node where the error was found
     * @throws net.sf.saxon.trans.XPathException if a failure occurs
     */

    protected void reportValidationError(ValidationFailure err, boolean issueComment, Location locationId)
            throws XPathException {
        // The reported flag stops one failure from being counted or reported twice as it passes
        // through several filters.
        if (!err.hasBeenReported()) {
            PipelineConfiguration pipe = getPipelineConfiguration();
            // An unknown location falls back to the location that started the validation.
            if (ExplicitLocation.isUnknown(locationId)) {
                err.setSourceLocator(validationContext.getInitiatingLocation());
            } else {
                err.setSourceLocator(locationId);
            }
            if (err.getErrorCodeQName() == null) {
                err.setErrorCode(validationContext.getErrorCode());
            }

            // Use the path maintainer to add the path to the error if this is available; otherwise,
            // for an attribute, prefix the message with the location of the attribute
            PathMaintainer pm = (PathMaintainer) pipe.getComponent(PathMaintainer.class.getName());
            if (pm != null) {
                AbsolutePath path = pm.getAbsolutePath();
                // The attribute name is appended to the path so the error points at the attribute
                // itself, not its element.
                if (locationId instanceof AttributeLocation) {
                    // error reported against an attribute
                    NodeName attName = new FingerprintedQName(((AttributeLocation) locationId).getAttributeName(), getNamePool());
                    path.appendAttributeName(attName);
                }
                err.setPath(path);
            } else if (locationId instanceof AttributeLocation) {
                String attLoc = "@" + ((AttributeLocation) locationId).getAttributeName().getDisplayName();
                StructuredQName elName = ((AttributeLocation) locationId).getElementName();
                if (elName != null) {
                    attLoc = elName.getDisplayName() + "/" + attLoc;
                }
                String message = "At " + attLoc + ": " + err.getMessage();
                err.setMessage(message);
            }

            // Use the XPathContext to get the context item if available
            XPathContext context = pipe.getXPathContext();
            // Walks outward through the calling contexts until one has a node as its context item;
            // atomic context items are skipped.
            while (context != null) {
                Item current = context.getContextItem();
                if (current instanceof NodeInfo) {
                    err.setContextPath(Navigator.getAbsolutePath((NodeInfo)current));
                    break;
                }
                context = context.getCaller();
            }

            // now report the error
            InvalidityHandler handler = validationContext.getInvalidityHandler();
            // Without an explicit handler, errors go to the pipeline's error listener.
            if (handler == null) {
                handler = new InvalidityHandlerWrappingErrorListener(pipe.getErrorListener());
            }
            handler.reportInvalidity(err);
            err.setHasBeenReported(true);
            AssertionTreeBuilder atb = validationContext.getAssertionTreeBuilder();
            if (atb != null) {
                atb.markAncestorNodesUntyped();
            }

            // The error is counted after it is reported, so the error that reaches the limit is
            // still delivered before validation stops.
            if (validationContext.incrementErrorCount(err)) {
                throw new XPathException("Validation terminated - too many errors");
            }
            // if requested, add an XML comment node to the output
            if (issueComment && pipe.getParseOptions().isAddCommentsAfterValidationErrors()) {
                // The comment is written into the output stream at the point of the error, so it
                // only appears when the caller asked for one.
                comment("\nVALIDATION ERROR: " + err.getMessage() + '\n', locationId, 0);
            }
        }
    }

    /**
     * Check that validation succeeded, and throw a ValidationException otherwise
     *
     * @throws net.sf.saxon.type.ValidationException if validation failed
     */

    protected void reportIfInvalid() throws ValidationException {

        // throw an exception if validation failed
        if (validationContext != null && validationContext.getErrorCount() > 0 &&
                !getPipelineConfiguration().isRecoverFromValidationErrors()) {
            String message;
            if (validationContext.getErrorCount() == 1) {
                message = "One validation error was reported: ";
            } else {
                // The count is spelled out in words, for example 3 gives "three validation errors
                // were reported".
                message = new Numberer_en().toWords(validationContext.getErrorCount()) +
                        " validation errors were reported. First error: ";
            }
            message += validationContext.getFirstFailure().getMessage();
            ValidationFailure err = new ValidationFailure(message);
            String firstErrorCode = validationContext.getFirstFailure().getErrorCode();
            // An FO-prefixed or missing code on the first failure is replaced by the episode's own
            // code or the host language's type error code; any other code is kept.
            if (firstErrorCode == null || firstErrorCode.startsWith("FO")) {
                if (validationContext.getErrorCode() != null) {
                    err.setErrorCode(validationContext.getErrorCode());
                } else {
                    // host language: 50 is XSLT, 51 is XQuery
                    int lang = getPipelineConfiguration().getHostLanguage();
                    if (lang == 50) {
                        err.setErrorCode("XTTE1510");
                    } else if (lang == 51) {
                        err.setErrorCode("XQDY0027");
                    }
                }
            } else {
                err.setErrorCode(firstErrorCode);
            }
            ValidationException ve = err.makeException();
            // The handler's endReporting result travels with the exception.
            ve.setErrorObject(validationContext.getValidationErrorObject());
            throw ve;
        }
    }

}
