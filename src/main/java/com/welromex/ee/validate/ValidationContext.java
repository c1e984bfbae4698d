package com.welromex.ee.validate;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;

/**
 * A ValidationContext is a repository for information about a validation episode: the conversion
 * rules, the InvalidityHandler, the error code and error count, the constraint checker,
 * the start tag buffer, the validation parameters, and other settings.
 */

public class ValidationContext extends ConversionRules {

    private ValidationParams validationParams;
    private Controller controller;
    private InvalidityHandler invalidityHandler;
    private SchemaType xsiType;
    private StartTagBufferEE startTagBuffer;
    private ConstraintChecker constraintChecker;
    private String errorCode;
    private int errorCount = 0;
    /**
     * The default limit of Integer.MAX_VALUE means validation never stops early because of the
     * error count.
     */
    private int errorLimit = Integer.MAX_VALUE;
    private Location initiatingLocation;
    private ValidationFailure firstFailure = null;
    private AssertionTreeBuilder assertionTreeBuilder = null;

    /**
     * Construct a ValidationContext
     *
     * @param rules the conversion rules to be used during the validation episode
     */

    public ValidationContext(ConversionRules rules) {
        // The conversion rules are copied into this object when it is constructed, so later
        // changes to the rules passed in do not affect this episode.
        rules.copyTo(this);
    }

    /**
     * Get the Controller
     *
     * @return the Controller
     */

    public Controller getController() {
        return controller;
    }

    /**
     * Set the Controller
     *
     * @param controller the Controller
     */

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Set an InvalidityHandler, typically to receive validation errors while performing an implicit validation
     * within a query or stylesheet
     *
     * @param invalidityHandler the InvalidityHandler to which validation errors should be reported
     */

    public void setInvalidityHandler(InvalidityHandler invalidityHandler) {
        this.invalidityHandler = invalidityHandler;
    }

    /**
     * Get the InvalidityHandler to which validation errors should be reported
     *
     * @return the InvalidityHandler, or null if none has been set
     */

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    /**
     * Set the AssertionTreeBuilder, if any, used during this validation episode
     * @param assertionTreeBuilder the AssertionTreeBuilder to use
     */

    public void setAssertionTreeBuilder(AssertionTreeBuilder assertionTreeBuilder) {
        this.assertionTreeBuilder = assertionTreeBuilder;
    }

    /**
     * Get the AssertionTreeBuilder, if any, used during this validation episode
     * @return the AssertionTreeBuilder to use, or null
     */

    public AssertionTreeBuilder getAssertionTreeBuilder() {
        return this.assertionTreeBuilder;
    }

    /**
     * Notify the ValidationContext that validation is beginning, so the InvalidityHandler (if any) can be notified.
     * If the InvalidityHandler fails, it is discarded.
     *
     * @param systemId the URI of the module being validated
     */

    public void startValidation(String systemId) {
        if (invalidityHandler != null) {
            try {
                invalidityHandler.startReporting(systemId);
            } catch (XPathException err) {
                // A handler that fails at start is dropped, and errors then go to the fallback in
                // reportValidationError.
                invalidityHandler = null;
            }
        }
    }

    /**
     * Notify the InvalidityHandler (if any) that reporting has finished, and get the result it returns
     *
     * @return the result from the InvalidityHandler, an empty sequence if it fails, or null if there
     * is no InvalidityHandler
     */

    public Sequence<?> getValidationErrorObject() {
        if (invalidityHandler != null) {
            try {
                return invalidityHandler.endReporting();
            } catch (XPathException e) {
                // An endReporting failure yields an empty sequence rather than propagating the
                // error.
                return EmptySequence.getInstance();
            }
        } else {
            return null;
        }
    }

    /**
     * Get the validation parameter declarations
     * @return the validation parameters
     */

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    /**
     * Ask if validation parameters have been specified
     * @return true if there is at least one parameter to the validator
     */

    public boolean hasValidationParams() {
        // A parameter set that exists but is empty counts as having no parameters.
        return validationParams != null && !validationParams.isEmpty();
    }

    /**
     * Set the validation parameter declarations
     * @param validationParams the validation parameters
     */

    public void setValidationParams(ValidationParams validationParams) {
        this.validationParams = validationParams;
    }

    /**
     * Set the constraint checker
     *
     * @param checker the constraint checker
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Get the constraint checker
     *
     * @return the constraint checker if established
     */

    protected ConstraintChecker getConstraintChecker() {
        return constraintChecker;
    }

    /**
     * Set the start tag buffer,
     *
     * @param startTag the start tag buffer
     */

    public void setStartTagBuffer(StartTagBufferEE startTag) {
        startTagBuffer = startTag;
    }

    /**
     * Get the start tag buffer
     *
     * @return the start tag buffer, if established
     */

    public StartTagBufferEE getStartTagBuffer() {
        return startTagBuffer;
    }

    /**
     * Set the required xsi:type for an element
     *
     * @param xsiType the required xsi:type
     */

    public void setXSIType(SchemaType xsiType) {
        this.xsiType = xsiType;
    }

    /**
     * Get the required xsi:type for an element, if one has been set
     *
     * @return the required xsi:type
     */

    public SchemaType getXSIType() {
        return xsiType;
    }

    /**
     * Set the error code to be notified if a validation error occurs
     * @param errorCode the error code to use
     */

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get the overridden error code, if defined
     * @return the overridden error code, or null if undefined
     */

    protected String getErrorCode() {
        return errorCode;
    }

    /**
     * Set a limit on the number of errors to be reported before validation is abandoned
     *
     * @param limit the maximum number of validation errors to report
     */

    public void setErrorLimit(int limit) {
        this.errorLimit = limit;
    }

    /**
     * Increment the number of errors, and return true if the limit of the number of reported errors
     * has been reached
     *
     * @param failure a ValidationFailure object representing the error that has happened
     * @return true if the limit has been reached
     */

    public boolean incrementErrorCount(ValidationFailure failure) {
        if (firstFailure == null) {
            // Only the first failure is kept; it provides the message and error code for the
            // summary exception.
            firstFailure = failure;
        }
        // The count is incremented before the comparison, so with a limit of 1 the first error
        // already returns true; a limit of 0 or less also returns true on the first error.
        return (++errorCount) >= errorLimit;
    }

    /**
     * Get the first failure encountered
     *
     * @return the first validation failure encountered
     */

    public ValidationFailure getFirstFailure() {
        return firstFailure;
    }

    /**
     * Get the number of validation errors encountered during the validation episode.
     * @return the number of validation errors encountered
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Get a default source locator to be used to identify the location of errors, which is useful when some
     * low-level event in the document does not itself carry information about its location
     *
     * @return a Location object representing the location of the event that triggered the requirement for validation
     */

    public Location getInitiatingLocation() {
        return initiatingLocation;
    }

    /**
     * Set a default locator to be used to identify the source location of any validation errors.
     * @param initiatingLocation a Location appropriate for use as a location identifier when reporting validation errors
     */

    public void setInitiatingLocation(Location initiatingLocation) {
        this.initiatingLocation = initiatingLocation;
    }

}
