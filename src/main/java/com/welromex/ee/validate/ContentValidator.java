package com.welromex.ee.validate;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;

/**
 * Abstract class representing the validation applied to the content of one element.
 * This is used both for top-level elements and for the content of complex types.
 * Subclasses are specialised to elements declared with a simple type, a complex type with
 * empty content, or a complex type with non-empty content.
 */
public abstract class ContentValidator extends ValidatingFilter {

    /**
     * Enumeration class showing whether xsi:nil is allowed
     */
    public enum Nillability {
        /**
         * Nillability is ignored: no xsi:nil attributes can occur
         */
        IGNORED,
        /**
         * Elements may have xsi:nil="true" to indicate that they are empty
         */
        ALLOWED,
        /**
         * Elements may not have xsi:nil="true"
         */
        DISALLOWED
    }

    protected ContentValidator childValidator;
    private net.sf.saxon.om.StructuredQName containingElement = null;
    private net.sf.saxon.expr.parser.Location containingElementLocation;
    protected boolean nil = false;
    private Nillability nillability = Nillability.IGNORED;
    private ElementDecl elementDecl;
    private SchemaType annotation = Untyped.getInstance();  // the governing type
    protected List<String> pendingMessages;

    public ContentValidator(Receiver next) {
        super(next);
    }

    /**
     * Set the element to which this validator is attached, which will normally be an element: used for diagnostics
     *
     * @param name       The structured QName of the element to which this validator is attached
     * @param locationId a Location identifier for the expression that created this validator
     */

    public void setContainingElement(net.sf.saxon.om.StructuredQName name, net.sf.saxon.expr.parser.Location locationId) {
        this.containingElement = name;
        this.containingElementLocation = locationId;
    }

    /**
     * Set the Element declaration used to validate the element
     * @param decl the element declaration used to define the constraints on the element
     *             to which this validator is attached. May be null in certain special circumstances
     */

    protected void setElementDeclaration(ElementDecl decl) {
        elementDecl = decl;
    }

    /**
     * Get the Element declaration used to validate this element
     *
     * @return the element declaration used to validate this element
     */
    protected ElementDecl getElementDeclaration() {
        return elementDecl;
    }
    /**
     * Get the name of the element to which this validator is attached
     *
     * @return the name of the element
     */

    public net.sf.saxon.om.StructuredQName getContainingElement() {
        return containingElement;
    }

    /**
     * Get the location underlying this validator
     *
     * @return a location identifier
     */

    public net.sf.saxon.expr.parser.Location getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Get a description of the element to which this validation is attached, for diagnostics.
     * This is typically of the form "element Q{...}name"
     *
     * @return a description of the element against which this validator is running
     */

    protected String getContainingElementName() {
        net.sf.saxon.om.StructuredQName nn = getContainingElement();
        if (nn == null) {
            return "element";
        } else {
            return "element " + Err.wrap(nn.getDisplayName(), Err.ELEMENT);
        }
    }

    /**
     * Get the schema type for this item, if known, "for free" (without needing to read the file).
     * May be null
     *
     * @return the schema type
     */

    public abstract SchemaType getSchemaType();

    /**
     * Set an annotation on a source element.
     *
     * @param annotation a type for the event node: or Untyped, in this implementation. A simple type is only
     *                   used for a simple content, which does not change the annotation
     */

    protected final void setAnnotation(SchemaType annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the type annotation which this validator was setup to apply, if known
     *
     * @return a type for the current startElement node: or Untyped, in this implementation. A simple type is only
     *         used for a simple content, which does not change the annotation
     */

    protected final SchemaType getAnnotation() {
        return annotation;
    }

    /**
     * Get a NamespaceResolver: this is used if any QNames need to be added to the
     * content of this element. If a StartTagBuffer is present, it can be used as the resolver
     *
     * @return the NamespaceResolver for use if an output element with this element as
     *         parent needs to be namecoded
     */

    public net.sf.saxon.om.NamespaceResolver getNamespaceResolver() {
        return getStartTagBuffer();
    }

    /**
     * Set whether xsi:nil is allowed, on this element
     *
     * @param nillability indicates whether the xsi:nil attribute may be used
     */

    public void setNillability(Nillability nillability) {
        this.nillability = nillability;
    }

    /**
     * Get indication whether the xsi:nil attribute may be used
     *
     * @return indication whether the xsi:nil attribute may be used
     */

    public Nillability getNillability() {
        return nillability;
    }

    /**
     * Test whether the element is nil
     *
     * @return true if the element is nilled
     */

    public boolean isNil() {
        return nil;
    }

    /**
     * Start of an element. This call is passed on to the next receiver; a validation
     * exception raised there is reported as a validation error
     *
     * @param nameCode   the name of the element
     * @param typeCode   the type annotation of the element
     * @param location   the element location
     * @param properties Bit-significant properties
     */

    public void startElement(net.sf.saxon.om.NodeName nameCode, SchemaType typeCode, net.sf.saxon.expr.parser.Location location, int properties) throws net.sf.saxon.trans.XPathException {
        // When a constraint checker is attached, it is told the child's element declaration before
        // the event goes downstream, so identity constraints see the declaration that governs the
        // new element; a null declaration leaves the checker's previous setting in place.
        if (getConstraintChecker() != null) {
            ElementDecl element = getChildValidator().getElementDeclaration();
            if (element != null) {
                getConstraintChecker().setElementDeclaration(element);
            }
        }
        // A ValidationException from further down the pipeline is turned into a reported
        // validation error rather than propagated, so a downstream type check counts like any
        // other validity failure.
        try {
            nextReceiver.startElement(nameCode, typeCode, location, properties);
        } catch (ValidationException ve) {
            reportValidationError(ve.getValidationFailure(), true, location);
        }

    }

    /**
     * Factory method to construct the ContentValidator that will validate the content of an element
     *
     * @param decl              ElementDecl object identifying the element declaration in the schema
     * @param elementName       identifier of the element whose content is to be validated
     * @param locationId        a Location identifier for the expression that created this expression
     * @param validationContext context information used during validation
     * @param governingType     the expected type (which may be a union type, and may have been overridden by xsi:type,
     *                          which makes no difference here
     * @param validation        the validation mode, as defined in the Validation class
     * @param pipe              the current pipeline configuration
     * @param nextReceiver      the next receiver in the pipeline
     * @param failures          if an illegal validator is requested, a validation failure should be added to this list.
     *                          If the request was valid, this list must be empty.
     * @return the ContentValidator that will do the actual validation, or null if a validation failure
     * was added to {@code failures}
     */

    public static ContentValidator makeValidator(ElementDecl decl,
                                                 net.sf.saxon.om.StructuredQName elementName,
                                                 net.sf.saxon.expr.parser.Location locationId,
                                                 ValidationContext validationContext,
                                                 SchemaType governingType,
                                                 int validation,
                                                 PipelineConfiguration pipe,
                                                 Receiver nextReceiver,
                                                 List<ValidationFailure> failures)
            throws MissingComponentException {


        net.sf.saxon.Configuration config = pipe.getConfiguration();

        // The objective of the logic below is to decide which type of content validator to instantiate

        ContentValidator val;

        Nillability nillability = Nillability.IGNORED;

        // Skip validation applies whether or not a governing type was supplied; any xsi:type
        // present is ignored and the content is skipped.
        if (validation == net.sf.saxon.lib.Validation.SKIP) {
            val = new SkipValidator(nextReceiver);
        } else if (validation == net.sf.saxon.lib.Validation.BY_TYPE) {
            // Validation by type ignores any element declaration, so the validator gets no
            // declaration and nillability stays IGNORED.
            val = makeValidatorForType(null, governingType, pipe, nextReceiver, failures);
            // Each makeValidatorForType call is followed by a check of the failures list, which
            // the contract requires to be empty on entry; a non-empty list after the call means
            // the type was rejected and null is returned.
            if (!failures.isEmpty()) {
                return null;
            }
        } else if (decl == null) {
            // there is no element declaration (no declaration found, or parentless element)
            if (governingType != null) {
                val = makeValidatorForType(null, governingType, pipe, nextReceiver, failures);
                if (!failures.isEmpty()) {
                    return null;
                }

            } else if (validation == net.sf.saxon.lib.Validation.STRICT) {
                // Strict validation without a declaration or a governing type is an error; the
                // error code depends on whether the host language is XSLT or XQuery.
                String message = "Cannot validate " + Err.wrap(elementName.getStructuredQName().getEQName(), Err.ELEMENT) + ": no element declaration available";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "1");
                if (pipe.getHostLanguage() == net.sf.saxon.Configuration.XSLT) {
                    ve.setErrorCode("XTTE1512");
                } else {
                    ve.setErrorCode("XQDY0084");
                }
                failures.add(ve);
                return null;
            } else {
                // Lax validation with nothing to validate against falls back to a LaxValidator
                // that writes straight to the next receiver.
                val = new LaxValidator(nextReceiver);
                val.setUnderlyingReceiver(nextReceiver);
            }

        } else if (decl.isAbstract()) {

            // An abstract element declaration can never govern an instance, so this fails before
            // the type is examined.
            String msg = "Invalid element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) + ": the element is declared to be abstract";
            ValidationFailure ve = new ValidationFailure(msg);
            failures.add(ve);
            return null;

        } else {
            if (decl.isNillable()) {
                nillability = Nillability.ALLOWED;
            } else {
                nillability = Nillability.DISALLOWED;
            }

            // The target namespace is sealed once a declaration from it is used, so later schema
            // loading cannot change components of this namespace.
            config.sealNamespace(decl.getTargetNamespace());

            if (governingType != null && governingType.getFingerprint() == StandardNames.XS_UNTYPED_ATOMIC) {
                // The governing type here comes from xsi:type, and xs:untypedAtomic is rejected as
                // a governing type before any derivation check.
                ValidationFailure ve = new ValidationFailure(
                        "Cannot use xs:untypedAtomic as governing type for validation");
                failures.add(ve);
                return null;
            }

            SchemaType elType = decl.getType();
            
            //  Check for conditional type alternatives

            StartTagBufferEE startTagBuffer = validationContext.getStartTagBuffer();
            // Type alternatives can only be evaluated when a start tag buffer exists, because the
            // tests run against a skeleton element built from it; without one, the declared type
            // is used.
            if (startTagBuffer != null && decl.hasTypeAlternatives()) {
                try {
                    // This call does the job of evaluating the type alternatives
                    elType = getConditionalType(validationContext, decl);
                } catch (XPathException e) {
                    ValidationFailure ve = new ValidationFailure("Failure during conditional type assignment: " +
                    e.getMessage());
                    failures.add(ve);
                    return null;

                }
            }

            // The blocking set is the union of the declaration's and the type's block values, so a
            // derivation method blocked by either one rejects the xsi:type.
            if (elType != null && governingType != null) {
                // there is an applicable xsi:type: it must be validly derived from the declared type
                int block = decl.getBlock() | elType.getBlock();

                try {
                    config.checkTypeDerivationIsOK(governingType, elType, block);
                    // Once the derivation is accepted, the xsi:type replaces the declared or
                    // conditional type for the rest of this method.
                    elType = governingType;
                } catch (net.sf.saxon.type.SchemaException err) {
                    ValidationFailure ve = new ValidationFailure("The xsi:type is not validly derived from the declared type. " + err.getMessage());
                    ve.setConstraintReference(1, "cvc-elt", "4.3");
                    failures.add(ve);
                    return null;
                }

            }

            // A null element type means the declaration carries no type, so the content is treated
            // as xs:anyType unless a governing type is given.
            if (elType == null) {
                if (governingType == null) {
                    val = new AnyTypeValidator(nextReceiver);
                } else {
                    val = makeValidatorForType(decl, governingType, pipe, nextReceiver, failures);
                    if (!failures.isEmpty()) {
                        return null;
                    }
                }

            } else if (elType instanceof UserComplexType && ((net.sf.saxon.type.ComplexType) elType).isAbstract()) {
                // An abstract complex type is only usable when a governing type stands in for it;
                // here governingType is the xsi:type.
                if (governingType == null) {
                    ValidationFailure ve = new ValidationFailure("Cannot validate content against an abstract type");
                    ve.setConstraintReference(1, "cvc-complex-type", "1");
                    failures.add(ve);
                    return null;
                } else {
                    val = makeValidatorForType(decl, governingType, pipe, nextReceiver, failures);
                    if (!failures.isEmpty()) {
                        return null;
                    }
                }
            } else {
                // governingType is overwritten so that the annotation set below is the type
                // actually used for validation.
                governingType = elType;
                val = makeValidatorForType(decl, elType, pipe, nextReceiver, failures);
                if (!failures.isEmpty()) {
                    return null;
                }
            }
        }
        // Every branch that reaches this point has assigned val, because all failure paths return
        // null earlier.
        assert val != null;
        val.setPipelineConfiguration(pipe);
        val.setContainingElement(elementName.getStructuredQName(), locationId);
        val.setValidationContext(validationContext);
        val.setNillability(nillability);
        val.setElementDeclaration(decl);
        // Elements with no governing type get the Untyped annotation.
        val.setAnnotation(governingType == null ? Untyped.getInstance() : governingType);
        return val;
    }

    /**
     * Get the actual type of the element based on conditional typing.
     *
     * @param validationContext used to identify the controller in the XSLT/XQuery case
     * @param decl the element declaration
     * @return the actual type of the element in accordance with the conditional type alternatives test,
     * or the declared type if none of the alternatives are found to match.
     * @throws XPathException if any dynamic error occurs, e.g. xsi:type not found
     */

    private static SchemaType getConditionalType(ValidationContext validationContext,
                                                 ElementDecl decl) throws XPathException {
        StartTagBufferEE startTagBuffer = validationContext.getStartTagBuffer();
        SchemaType eltype = decl.getType();
        // One skeleton node is built from the buffered start tag and reused as the context item
        // for every alternative's test.
        NodeInfo element = startTagBuffer.createSkeletonElementNode();
        for (TypeAlternative alt : decl.getTypeAlternatives()) {
            XPathExpression exp = alt.getCondition();
            // An alternative with no test always matches; because of the break, any later
            // alternatives are never tried.
            if (exp == null) {
                // the alternative is unconditional and acts as a default
                eltype = alt.getSchemaType();
                break;
            }
            net.sf.saxon.Controller controller = validationContext.getController();


            XPathDynamicContext context = exp.createDynamicContext(controller, element);

            net.sf.saxon.event.PipelineConfiguration pipe = startTagBuffer.getPipelineConfiguration();

            // Establish the dynamic context
            Assertion.setDocumentsAndCollections(controller.getConfiguration(), context);

            // Pass the variables used in the type alternative test

            ValidationParams actualParams = pipe.getParseOptions().getValidationParams();
            Map<StructuredQName, XPathVariable> declaredParams = alt.getParameters();
            // Values from the parse options' validation parameters are bound to the variables
            // declared for this alternative before the test is evaluated.
            ValidationParams.setValidationParams(declaredParams, actualParams, context);

            // Evaluate the test

            try {
                // The test's result is reduced to its effective boolean value; the first
                // alternative whose test is true selects the type.
                if (ExpressionTool.effectiveBooleanValue(exp.iterate(context))) {
                    // The alternative has been found
                    eltype = alt.getSchemaType();
                    break;
                }

            } catch (XPathException err) {

                // A dynamic error in one test counts as a non-match: it is reported as a warning
                // and the loop moves on, so the declared type remains the fallback.
                XPathException warning = new XPathException("Dynamic error occurred during evaluation of Conditional Type Alternative test: " + err.getMessage(), err);
                pipe.getErrorListener().warning(warning);
                continue;
            }

            // continue with the next test;
        }
        return eltype;
    }

    /**
     * Get the child validator
     *
     * @return the ContentValidator for processing the content of the element that is currently being validated.
     */

    protected abstract ContentValidator getChildValidator();

    /**
     * Make a validator for a given complex type
     *
     * @param elementDecl   the element declaration, or null if there is none
     * @param schemaType    the type against which the content is to be validated
     * @param pipe the current pipeline configuration
     * @param nextReceiver  the next receiver in the pipeline
     * @param failures      if an illegal validator is requested, a validation failure should be added to this list.
     *                      If the request was valid, nothing is added.
     * @return the validator, or null if a validation failure was added to {@code failures}
     */

    public static ContentValidator makeValidatorForType(ElementDecl elementDecl, SchemaType schemaType,
                                                        PipelineConfiguration pipe,
                                                        Receiver nextReceiver,
                                                        List<ValidationFailure> failures) throws MissingComponentException {
        ContentValidator val;
        // Simple types are checked before AnyType and complex types, so the cast to ComplexType
        // below only sees complex, non-anyType types.
        if (schemaType instanceof SimpleType && schemaType.getFingerprint() != StandardNames.XS_UNTYPED_ATOMIC) {
            val = new SimpleContentValidator(elementDecl, schemaType, nextReceiver);

        } else if (schemaType instanceof AnyType) {
            val = new AnyTypeValidator(elementDecl, nextReceiver);

        } else if (schemaType.getFingerprint() == StandardNames.XS_UNTYPED_ATOMIC) {
            ValidationFailure ve = new ValidationFailure(
                    "Cannot use xs:untypedAtomic as governing type for validation");
            failures.add(ve);
            return null;
        } else {
            net.sf.saxon.type.ComplexType complexType = (net.sf.saxon.type.ComplexType) schemaType;
            // Simple content is tested before abstractness, so a complex type with simple content
            // gets a SimpleContentValidator even when it is abstract.
            if (complexType.isSimpleContent()) {
                val = new SimpleContentValidator(elementDecl, complexType, nextReceiver);
            } else if (complexType.isAbstract()) {
                ValidationFailure ve = new ValidationFailure("Cannot validate content against an abstract type");
                ve.setConstraintReference(1, "cvc-complex-type", "1");
                failures.add(ve);
                return null;
            } else if (complexType.isEmptyContent()) {
                // The order of checks fixes the validator: empty content is tested before
                // all-group content, and any remaining type gets the general complex content
                // validator.
                val = new EmptyContentValidator((UserComplexType) complexType, nextReceiver);
            } else if (complexType.isAllContent()) {
                val = new AllElementValidator((UserComplexType) complexType, nextReceiver);
            } else {
                val = new ComplexContentValidator(elementDecl, (UserComplexType) complexType, nextReceiver);
            }
        }
        return val;
    }


    /**
     * Handle an end-of-document event
     */

    public void endDocument() throws XPathException {
        reportIfInvalid();
        nextReceiver.endDocument();
    }

    /**
     * Helper method called by subclasses to construct the appropriate child ContentValidator
     * @param decl              ElementDecl object identifying the element declaration in the schema
     * @param locationId        a Location identifier for the expression that created this expression
     * @throws XPathException if reporting a validation failure raises an error
     */
    protected void makeChildValidator(ElementDecl decl,
                    net.sf.saxon.om.StructuredQName elementName, net.sf.saxon.expr.parser.Location locationId, int process) throws XPathException {
        List<ValidationFailure> failures = new ArrayList<ValidationFailure>();
        // The child's governing type comes from the xsi:type recorded in the validation context
        // for the element now starting.
        childValidator = makeValidator(decl, elementName, locationId,
                getValidationContext(),
                getValidationContext().getXSIType(),
                process, getPipelineConfiguration(), getNextReceiver(), failures);
        for (ValidationFailure failure : failures) {
            reportValidationError(failure, false, locationId);
            // After a failure the child validator is replaced by a SkipValidator, so the child's
            // subtree is still passed on, unvalidated, and the pipeline keeps going.
            if (childValidator == null) {
                childValidator = new SkipValidator(getNextReceiver());
                childValidator.setValidationContext(getValidationContext());
            }
        }
        // The constraint checker is shared with the child validator, so identity constraints keep
        // working across nesting levels.
        if (childValidator != null) {
            childValidator.setConstraintChecker(getConstraintChecker());
        }
    }

    /**
     * Report an error if any content is present when xsi:nil is true
     */

    protected void checkNoChildrenWhenNil(net.sf.saxon.expr.parser.Location location) throws XPathException {
        if (nil) {
            reportContentWhenNil("No child elements are allowed when xsi:nil is true", location);
        }
    }

    /**
     * Report an error if any content is present when xsi:nil is true
     */

    protected void checkNoCharactersWhenNil(net.sf.saxon.expr.parser.Location location) throws XPathException {
        if (nil) {
            reportContentWhenNil("No character content is allowed when xsi:nil is true", location);
        }
    }

    private void reportContentWhenNil(String message, net.sf.saxon.expr.parser.Location location) throws XPathException {
        ValidationFailure ve = new ValidationFailure(message);
        // Reported with isError true, so content under a nilled element is reported as a
        // validation error.
        ve.setConstraintReference(1, "cvc-elt", "3.2.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, location);
    }

}
