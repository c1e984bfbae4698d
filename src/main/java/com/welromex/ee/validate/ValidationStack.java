package com.welromex.ee.validate;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.wrapper.VirtualCopy;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * Validates content against element declarations and complex types. It maintains a stack
 * of content validators, one per open element: a validator is pushed when an element starts
 * and popped when the element ends. It also evaluates assertions on complex types and
 * optionally collects validation coverage statistics.
 */

public class ValidationStack extends ValidatingFilter {

    private Stack<ContentValidator> stack = new Stack<ContentValidator>();

    private Stack<Location> locationStack = new Stack<Location>();

    private boolean contentStarted = false;

    private boolean documentStarted = false;

    private Receiver outputReceiver;

    private ContentValidator initialValidator; // overriding validator for the top-level element

    private List<ValidationFailure> xsiValidationErrors;

    private int initialValidationMode;

    private SchemaType initialType; // overriding type for the top-level element

    private boolean isNilled = false;

    // The name of the element expected at the outermost level
    private NodeName topLevelElement = null;

    private AssertionTreeBuilder assertionBuilder;
    private TinyBuilder builder;
    private int builderDepth;

    private Map<SchemaComponent, Integer> statistics;

    /**
     *  Create the validator and initialize it
     */

    public ValidationStack(Receiver next, int validationMode, SchemaType initialType) {
        super(next);
        outputReceiver = next;
        initialValidationMode = validationMode;
        this.initialType = initialType;
        PipelineConfiguration pipe = next.getPipelineConfiguration();
        setPipelineConfiguration(pipe);
        assertionBuilder = (AssertionTreeBuilder)pipe.getComponent(AssertionTreeBuilder.class.getName());
    }

    /**
     * Set the pipeline configuration
     *
     * @param pipe the pipeline configuration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        if (pipe.getController() == null) {
            Controller controller = new Controller(pipe.getConfiguration());
            controller.getExecutable().setSchemaAware(true);
            pipe.setController(controller);
        }
        if (pipe.getParseOptions().getValidationStatisticsRecipient() != null) {
            setKeepStatistics(true);
        }
    }

    /**
     * Set the expected name of the top-level element
     * @param name the expected name of the top-level element
     */

    public void setTopLevelElement(NodeName name) {
        this.topLevelElement = name;
    }

    /**
     * Get the name of the element allowed for top level element. Normally null, unless
     * the top-level element has been explicitly set.
     *
     * @return  the name of the element allowed for the top-level element
     */

    public NodeName getTopLevelElement() {
        return topLevelElement;
    }

    /**
     * Notify an unparsed entity URI. The event is passed on to the next receiver in the
     * pipeline, and also to the constraint checker if there is one.
     *
     * @param name     The name of the unparsed entity
     * @param systemID The system identifier of the unparsed entity
     * @param publicID The public identifier of the unparsed entity
     */

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        super.setUnparsedEntity(name, systemID, publicID);
        ConstraintChecker cc = getConstraintChecker();
        if (cc != null) {
            cc.setUnparsedEntity(name, systemID, publicID);
        }
    }

    /**
     * Say whether the current element is nilled (the nil property in XSI)
     * @param isNilled true if nilled
     */

    public void setIsNilled(boolean isNilled) {
        this.isNilled = isNilled;
    }

    /**
     * Supply any errors found in the XSI attributes, to be reported when the next element starts.
     * @param errors the list of XSI validation errors
     */

    public void setXsiValidationErrors(List<ValidationFailure> errors) {
        this.xsiValidationErrors = errors;
    }

    /**
     * Start the validation stack for an element node
     */

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // Saved now because endElement pops it to locate assertion failures, and the supplied
        // location may not stay valid after this call returns.
        locationStack.push(location.saveLocation());
        SchemaType xsiType = getValidationContext().getXSIType();
        if (isNilled) {
            properties |= 0x10; // nilled element
        }
        PipelineConfiguration pipe = getPipelineConfiguration();
        try {
            int fp = elemName.obtainFingerprint(getNamePool());
            // An empty stack means this is the outermost element, so no parent validator exists
            // and the initial validator must be chosen here.
            if (stack.isEmpty()) {
                ContentValidator initial;
                // An override validator is used only when the instance gives no xsi:type; an
                // xsi:type always forces the validator to be chosen afresh.
                if (initialValidator != null && xsiType == null) {
                    initial = initialValidator;
                } else {
                    // this is the outermost element of the document
                    if (topLevelElement != null) {
                        if (!topLevelElement.equals(elemName)) {
                            String required = Err.wrap(topLevelElement.getDisplayName(), Err.ELEMENT);
                            String actual = Err.wrap(elemName.getDisplayName(), Err.ELEMENT);
                            // Both names can display alike if they share a local name and prefix
                            // but differ in namespace URI; the EQName form then shows the URIs so
                            // the message is not "a, required a".
                            if (required.equals(actual)) {
                                required = topLevelElement.getStructuredQName().getEQName();
                                actual = elemName.getStructuredQName().getEQName();
                            }
                            ValidationFailure ve = new ValidationFailure(
                                    "Top-level element name is " + actual + ", required name is " + required);
                            reportValidationError(ve, false, location);
                        }
                    }
                    Receiver initialReceiver = getNextReceiver();
                    List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
                    if (xsiType != null) {
                        // the source document defines the required type
                        if (initialReceiver instanceof EmptyContentValidator ||
                                initialReceiver instanceof AnyTypeValidator ||
                                initialReceiver instanceof LaxValidator) {
                            // A lax, empty or any-type receiver places no limit on the type, so a
                            // validator is built straight from the xsi:type.
                            initial = ContentValidator.makeValidatorForType(null, xsiType, pipe, outputReceiver, failures);
                        } else if (initialReceiver instanceof SimpleContentValidator) {
                            SchemaType type = ((SimpleContentValidator) initialReceiver).getSchemaType();
                            try {
                                // The xsi:type must derive from the type already chosen for the
                                // receiver; a SchemaException here aborts validation as an
                                // XPathException.
                                getConfiguration().checkTypeDerivationIsOK(
                                        xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((SimpleContentValidator) initialReceiver).setSchemaType(xsiType);
                            initial = (ContentValidator) getNextReceiver();
                        } else if (initialReceiver instanceof ComplexContentValidator) {
                            SchemaType type = ((ComplexContentValidator) initialReceiver).getSchemaType();
                            try {
                                getConfiguration().checkTypeDerivationIsOK(
                                        xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((ComplexContentValidator) initialReceiver).setSchemaType((UserComplexType) xsiType);
                            initial = (ContentValidator) getNextReceiver();
                        } else {
                            // Looks up the global element declaration by fingerprint;
                            // makeValidator gets the xsi:type too, so the instance type can
                            // override the declared one.
                            ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fp);
                            initial = ContentValidator.makeValidator(
                                    decl, elemName.getStructuredQName(), location, getValidationContext(), xsiType, initialValidationMode, pipe, outputReceiver, failures);
                        }
                    } else {
                        // A receiver that is already a ContentValidator was set up by the caller
                        // and is used as-is.
                        if (initialReceiver instanceof ContentValidator) {
                            initial = (ContentValidator) getNextReceiver();
                        } else {
                            if (initialType != null) {
                                initial = ContentValidator.makeValidatorForType(null, initialType, pipe, outputReceiver, failures);
                            } else {
                                ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fp);
                                initial = ContentValidator.makeValidator(
                                        decl, elemName.getStructuredQName(), location, getValidationContext(), null,
                                        initialValidationMode, pipe, outputReceiver, failures);
                            }
                        }
                    }
                    // Only the first failure from building the validator is reported. The element
                    // is then checked with a LaxValidator so the rest of the document can still be
                    // processed.
                    if (!failures.isEmpty()) {
                        reportValidationError(failures.get(0), false, location);
                        initial = new LaxValidator(getNextReceiver());
                    }
                    assert(initial != null);
                    initial.setValidationContext(getValidationContext());
                }

                SchemaType annotation = initial.getAnnotation();
                initial.setConstraintChecker(getConstraintChecker());
                if (isNilled) {
                    properties |= 0x10; // nilled element
                }
                // xsiValidationErrors is read with no null check, so setXsiValidationErrors must
                // be called before each startElement. Errors are not reported under a
                // SkipValidator, since that subtree is not validated.
                if (!(initial instanceof SkipValidator) && !xsiValidationErrors.isEmpty()) {
                    for (ValidationFailure err : xsiValidationErrors) {
                        reportValidationError(err, false, location);
                    }
                }
                SchemaType type = initial.getSchemaType();
                if (initial instanceof SimpleContentValidator && type.isIdType()) {
                    pipe.getErrorListener().warning(
                        new XPathException("During validation, using an ID element at the outermost level has no effect"));
                }
                ConstraintChecker constraintChecker = getConstraintChecker();
                if (constraintChecker != null) {
                    ElementDecl element = initial.getElementDeclaration();
                    if (element != null) {
                        constraintChecker.setElementDeclaration(element);
                    }
                }
                // The outermost start tag goes straight to outputReceiver with the annotation from
                // the initial validator; nested elements go through their parent validator
                // instead.
                outputReceiver.startElement(elemName, annotation, location, properties);

                // If the outermost type has assertions, its whole subtree is copied into a tree so
                // the assertions can be tested as XPath against real nodes.
                if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                    builder = new TinyBuilder(pipe);
                    builder.setStatistics(pipe.getConfiguration().getTreeStatistics().ASSERTION_TREE_STATISTICS);
                    builder.setLineNumbering(true);
                    builder.open();
                    builder.startElement(elemName, typeCode, location, properties);
                    // The in-scope namespaces from the start tag are copied to the tree so
                    // prefixes inside the assertions and content resolve as they do in the source.
                    NamespaceResolver nr = getValidationContext().getStartTagBuffer();
                    Iterator<String> iter = nr.iteratePrefixes();
                    while (iter.hasNext()) {
                        String prefix = iter.next();
                        String uri = nr.getURIForPrefix(prefix, true);
                        builder.namespace(new NamespaceBinding(prefix, uri), 0);
                    }
                    // Set to 0 here; the increment at the end of this method makes it 1 for the
                    // element that opened the tree.
                    builderDepth = 0;
                    assertionBuilder.activate(builder);
                }
                if (statistics != null) {
                    incrementStatistics(initial.getElementDeclaration());
                    incrementStatistics(initial.getSchemaType());
                }
                stack.push(initial);
            } else {
                // A child start tag ends the parent's attribute list, so the parent's startContent
                // must be run before the child is passed on.
                if (!contentStarted) {
                    startContent();
                }

                ContentValidator parent = stack.peek();

                parent.startElement(elemName, typeCode, location, properties);
                // The parent decides the child's validator while it handles the child's start tag,
                // so this must come after parent.startElement.
                ContentValidator child = parent.getChildValidator();
                child.setValidationContext(getValidationContext());
                child.setUnderlyingReceiver(outputReceiver);
                if (statistics != null) {
                    incrementStatistics(child.getElementDeclaration());
                    incrementStatistics(child.getSchemaType());
                }
                // Later events go to the child validator until its endElement restores the parent.
                setUnderlyingReceiver(child);
                stack.push(child);
                // The child has only just started, so its attributes may still follow.
                contentStarted = false;
                // report any errors found in the XSI attributes
                if (!(child instanceof SkipValidator) && !xsiValidationErrors.isEmpty()) {
                    for (ValidationFailure err : xsiValidationErrors) {
                        reportValidationError(err, false, location);
                    }
                }
                // Only one tree is built at a time. When an outer element already owns the tree,
                // nested asserting elements are tested on parts of that tree, so no new builder is
                // started.
                if (builder == null) {
                    SchemaType type = child.getSchemaType();
                    if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                        builder = new TinyBuilder(pipe);
                        builder.setStatistics(pipe.getConfiguration().getTreeStatistics().ASSERTION_TREE_STATISTICS);
                        builder.open();
                        builder.startElement(elemName, typeCode, location, properties);
                        NamespaceResolver nr = getValidationContext().getStartTagBuffer();
                        Iterator<String> iter = nr.iteratePrefixes();
                        while (iter.hasNext()) {
                            String prefix = iter.next();
                            String uri = nr.getURIForPrefix(prefix, true);
                            builder.namespace(new NamespaceBinding(prefix, uri), 0);
                        }
                        builderDepth = 0;
                        assertionBuilder.activate(builder);
                    }
                }
            }
            // Counts open elements inside the tree, so endElement can tell when the element that
            // started it closes.
            if (builder != null) {
                builderDepth++;
            }
        } catch (ValidationException ve) {
            // Each failure is reported once even if the exception is caught and rethrown at
            // several levels.
            if (!ve.hasBeenReported()) {
                reportValidationError(ve.getValidationFailure(), true, location);
                ve.setHasBeenReported(true);
            }
            // In recovery mode the error stays reported and processing goes on; if not, the
            // exception ends validation.
            if (!pipe.isRecoverFromValidationErrors()) {
                throw ve;
            }
        }
    }

    /**
     * Set an overriding validator for the outermost element
     * @param validator the content validator to be used at validation-depth 0
     */

    public void setInitialValidator(ContentValidator validator) {
        initialValidator = validator;
    }

    /**
     * Notify an attribute. The attribute must not contain namespace declarations.
     *
     * @param nameCode   The name of the attribute
     * @param typeCode   The type annotation of the attribute node
     * @param value      The value of the attribute
     * @param locationId The location of the attribute node (which in the case of attributes is always the same
     *                   as the location of the element to which they belong). Used
     *                   to construct type error messages
     * @param properties bit-significant properties of the attribute node
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties)
            throws XPathException {
        // Attributes always belong to the element on top of the stack, since a child element first
        // needs startContent.
        ContentValidator parent = stack.peek();
        parent.setStartTagBuffer(getStartTagBuffer());
        parent.attribute(nameCode, typeCode, value, locationId, properties);
        if (statistics != null && parent instanceof AttributeValidator) {
            // Only an AttributeValidator can say which simple type the attribute was just checked
            // against; a null type is not counted.
            SimpleType type = ((AttributeValidator)parent).getMostRecentAttributeType();
            if (type != null) {
                incrementStatistics(type);
            }
        }
    }

    /**
     * Notify the start of the content, that is, the completion of all attributes and namespaces.
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public final void startContent() throws XPathException {
        // Set before forwarding, so a nested call back into this object does not run startContent
        // a second time.
        contentStarted = true;
        ContentValidator parent = stack.peek();
        parent.startContent();
    }

    /**
     * Character data
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        if (!contentStarted) {
            startContent();
        }
        ContentValidator parent = stack.peek();
        parent.characters(chars, locationId, properties);
    }

    /**
     * Notify the end of an element
     */

    @Override
    public void endElement() throws XPathException {
        Location location = locationStack.pop();
        if (!contentStarted) {
            startContent();
        }
        // The validator must see its end tag before the assertion test, so content errors come
        // before assertion errors.
        ContentValidator validator = stack.pop();
        validator.endElement();

        // code for assertions
        if (builder != null) {
            // Decrement before the test: a depth of 0 means this element is the root of the tree
            // and is tested as it is.
            builderDepth--;
            SchemaType type = validator.getSchemaType();
            if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                NodeInfo root = builder.getLastCompletedElement();
                if (builderDepth != 0) {
                    // A nested element is wrapped as a virtual copy so the assertion sees it as
                    // its own root, not as part of the outer tree.
                    root = VirtualCopy.makeVirtualCopy(root);
                }
                testAssertions(root, (UserComplexType)type, location);
            }
            // The tree is closed and the builder released only when the element that started it
            // ends; a new asserting element may then start a fresh one.
            if (builderDepth == 0) {
                builder.close();
                assertionBuilder.deactivate();
                builder = null;
            }
        }

        if (!stack.isEmpty()) {
            setUnderlyingReceiver(stack.peek());
        } else {
            // we've reached the end
            setUnderlyingReceiver(outputReceiver);
            // An empty stack means the outermost element has closed. Inside a document,
            // endDocument reports instead, once the receivers further on have finished it.
            if (!documentStarted) {
                reportIfInvalid();
            }
        }
    }

    /**
     * Start of document
     */

    @Override
    public void startDocument(int properties) throws XPathException {
        documentStarted = true;
        nextReceiver.startDocument(properties);
    }

    /**
     * End of document
     */

    @Override
    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
        // Runs after endDocument has been forwarded, so the receivers further on finish the
        // document before any overall failure is reported.
        reportIfInvalid();
        if (statistics != null) {
            getPipelineConfiguration().getParseOptions()
                    .getValidationStatisticsRecipient()
                    .notifyValidationStatistics(statistics);
        }
    }



    private void testAssertions(NodeInfo root, UserComplexType type, Location location) throws XPathException {
        Set<Assertion> assertions = type.getAssertions();

        AtomicSequence value = null;
        // For simple content, the typed value is computed once and passed to every assertion. A
        // namespace resolver is built only when the type needs one, such as QName content.
        if (type.isSimpleContent()) {
            CharSequence s = root.getStringValueCS();
            SimpleType st = type.getSimpleContentType();
            NamespaceResolver ns = st.isNamespaceSensitive() ? new InscopeNamespaceResolver(root) : null;
            value = st.getTypedValue(s, ns, getConfiguration().getConversionRules());
        }
        for (Assertion assertion : assertions) {
            List<NodeInfo> offendingItems = assertion.testComplex(root, value, getValidationContext());
            // An empty list means the assertion held; otherwise one error is raised for each
            // failed assertion.
            if (!offendingItems.isEmpty()) {
                String message = "Element " + root.getDisplayName() + " does not satisfy assertion";
                if (assertion.getMessage() != null) {
                    message += ". " + assertion.getMessage();
                } else {
                    // With no custom message, the assertion's test text is used, with whitespace
                    // collapsed so it fits on one line.
                    message += " " + Whitespace.collapseWhitespace(assertion.getConditionText());
                }
                ValidationFailure error = new ValidationFailure(message);
                error.setLocator(location);
                error.setConstraintReference(1, "sec-cvc-assertion", "0");
                for (NodeInfo item : offendingItems) {
                    // The element itself is already named in the message and location, so only
                    // other nodes are added as offending nodes.
                    if (!item.equals(root)) {
                        error.addOffendingNode(item);
                    }
                }
                reportValidationError(error, true, location);
            }
        }
    }

    private void incrementStatistics(SchemaComponent component) {
        // The first use of a component stores 1; each later use adds 1. An element validated
        // without a declaration (by a wildcard or laxly) has none to count.
        if (component != null) {
            statistics.merge(component, 1, (a,b) -> a + b);
        }
    }

    /**
     * Switching on discards any counts gathered so far; switching off stops all counting, since
     * every call site checks statistics for null.
     */
    public void setKeepStatistics(boolean keep) {
        if (keep) {
            statistics = new HashMap<SchemaComponent, Integer>();
        } else {
            statistics = null;
        }

    }

    /**
     * Get the validation statistics
     *
     * @return the statistics if any.
     */

    public Map<SchemaComponent, Integer> getCoverageStatistics() {
        return statistics;
    }

}
