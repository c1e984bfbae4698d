package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * This abstract class represents a part of the structure of a schema document.
 * The location information held by this object points to that part
 * of the document whose structure is represented by this object: for example,
 * the &lt;xs:element name="sheet"&gt; element.
 */

public abstract class SchemaStructure implements Location {

    /**
     * The system ID and line number come from setLocator or the setters below; they point at the
     * schema document element this structure was built from.
     */
    private String systemId;
    private int lineNumber;
    /**
     * Holds a node path when built from a NodeInfo; hasSameLocation falls back to it when line
     * numbers are negative.
     */
    private String generatedId;
    private String schemaDocumentURI;

    // the status of the fixup phase for this component

    private SchemaComponent.ValidationStatus fixupStatus = SchemaComponent.ValidationStatus.UNVALIDATED;

    // the validation status of the component

    private SchemaComponent.ValidationStatus validationStatus = SchemaComponent.ValidationStatus.UNVALIDATED;

    // the configuration

    private EnterpriseConfiguration config;

    /**
     * Level of redefinition
     */

    private int redefinitionLevel = 0;

    public String getSystemId() {
        return systemId;
    }

    /**
     * Get the public ID of the entity containing the construct
     */
    
    public String getPublicId() {
        // Public IDs are not recorded, so this is always null.
        return null;
    }

    /**
     * Get the line number of the construct within its entity
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Get the column number of the construct within its entity
     *
     * @return always return -1, indicating unknown
     */
    public int getColumnNumber() {
        // Column numbers are not recorded; hasSameLocation therefore compares lines only, since -1
        // always equals -1.
        return -1;
    }

    /**
     * Get a Location object that can be saved and reloaded
     * subsequently.
     */
    public Location saveLocation() {
        // The object itself holds only fixed location fields, so it is returned rather than
        // copied.
        return this;
    }

    /**
     * Set the locator
     * @param locator the location information
     */

    public void setLocator(SourceLocator locator) {
        // A null locator leaves the previous location untouched.
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
            // Only a NodeInfo locator yields a generated ID; any other locator leaves generatedId
            // as it was.
            if (locator instanceof NodeInfo) {
                generatedId = Navigator.getPath((NodeInfo) locator);
            }
        }
    }

    public void setSystemId(String uri) {
        this.systemId = uri;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setSchemaDocumentURI(String systemId) {
        this.schemaDocumentURI = systemId;
    }

    public String getSchemaDocumentURI() {
        return schemaDocumentURI;
    }

    public void setGeneratedId(String id) {
        generatedId = id;
    }

    public String getGeneratedId() {
        return generatedId;
    }

    /**
     * Get the validation status.
     * @return the current validation status
     */

    public SchemaComponent.ValidationStatus getValidationStatus() {
        return validationStatus;
    }

    /**
     * Test if validation is needed
     * @return true if validation is needed
     */

    public boolean isValidationNeeded() {
        // Only UNVALIDATED needs validation; any other status, including INVALID, means the
        // component has already been visited.
        return validationStatus == SchemaComponent.ValidationStatus.UNVALIDATED;
    }

    /**
     * Set the validation status.
     */

    public void setValidationStatus(SchemaComponent.ValidationStatus status) {
        this.validationStatus = status;
    }

    /**
     * Get the status of the "fixup" phase
     * @return the current fixup status
     */

    public SchemaComponent.ValidationStatus getFixupStatus() {
        return fixupStatus;
    }

    /**
     * Set the status of the "fixup" phase
     * @param status the new fixup status
     */

    public void setFixupStatus(SchemaComponent.ValidationStatus status) {
        this.fixupStatus = status;
    }

    /**
     * Begin the validation of a component. A component already validated, or being validated (so
     * that a recursive definition ends), gives true, and one found invalid gives false. Otherwise
     * its references are fixed up first if asked (a failed fixup makes it invalid), and it is
     * marked as being validated.
     *
     * @param compiler   the schema compiler
     * @param fixupFirst true if the references must be fixed up before validation
     * @return the outcome to give at once, or null if the validation is to go on
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    protected Boolean beginValidation(SchemaCompiler compiler, boolean fixupFirst) throws SchemaException {
        switch (getValidationStatus()) {
            case VALIDATED:
            case VALIDATING:
                return Boolean.TRUE;
            case INVALID:
                return Boolean.FALSE;
            default:
                break;
        }
        if (fixupFirst && !fixup(compiler)) {
            setValidationStatus(SchemaComponent.ValidationStatus.INVALID);
            return Boolean.FALSE;
        }
        setValidationStatus(SchemaComponent.ValidationStatus.VALIDATING);
        return null;
    }


    /**
     * Set the level of redefinition. 0 means not redefined (the normal case),
     * 1 means redefined for the first time, 2 means redefined for the second time.
     */

    public void setRedefinitionLevel(int level) {
        this.redefinitionLevel = level;
    }

    /**
     * Get the level of redefinition. 0 means not redefined (the normal case),
     * 1 means redefined for the first time, 2 means redefined for the second time.
     */

    public int getRedefinitionLevel() {
        return redefinitionLevel;
    }

    /**
     * Set Configuration
     * @param config the configuration
     */

    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get Configuration
     * @return the configuration
     */


    public EnterpriseConfiguration getConfiguration() {
        return config;
    }


    /**
     * Look for circular definitions. This is done before any fixup or validation takes place,
     * to avoid infinite loops later. This method may be overridden in subclasses.
     * @param stack contains a list of components the current component refers to, recursively.
     * If the component refers (directly or indirectly) to itself, this is a circularity.
     * We use a stack because it's necessary to detect the actual components involved
     * in the cycle.
     * @param compiler provides access to the PreparedSchema, which contains the set of all elements,
     * types, and so on.
     * @throws SchemaException if a circularity is found, or if another condition is found that
     * makes the schema invalid.
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {

    }

    /**
     * Resolve references to user-defined schema components. This method is used to check validity of
     * the references to components; static type information is not available at this stage.
     * In particular, it is necessary to resolve pointers to components (and check that the target
     * components are valid) in order to check whether cycles exist.
     * @param compiler contains a reference to the prepared schema
     * @return true if all references were resolved successfully; false otherwise
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // The default has no references to resolve, so it always reports success; subclasses with
        // references override it.
        return true;
    }

    /**
     * Check and elaborate the structure. This method is intended to be overridden in particular subclasses.
     * This method is called once the structure of the schema document is known to be valid; static types
     * may not be available; but references to other components such as types and elements can be assumed
     * to have been resolved and to point to valid components.
     * Elaboration primarily consists of checking for errors and inheriting values through nesting
     * structures.
     * @param compiler contains a reference to the prepared schema
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {

    }

    /**
     * Builds the property record for an XPath expression as a one-argument function keyed by
     * property name; unknown keys give an empty sequence.
     */
    protected static Function makeXPathExpressionPropertyRecord(final String conditionText, final NamespaceResolver nsResolver, final String baseURI) {
        Callable cl = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

                // Only the first item of the argument is read, as the property name.
                String key = arguments[0].head().getStringValue();

                switch (key) {
                    case "expression":
                        return new StringValue(conditionText);
                    case "namespace bindings":
                        List<Function> bindings = new ArrayList<Function>();
                        // One binding record is built per prefix the resolver reports, in its
                        // iteration order.
                        Iterator<String> prefixes = nsResolver.iteratePrefixes();
                        while (prefixes.hasNext()) {
                            // Captured as final so each inner callable keeps its own prefix after
                            // the loop moves on.
                            final String prefix = prefixes.next();
                            Callable cl = new Callable() {
                                public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                                    String key = arguments[0].head().getStringValue();
                                    switch (key) {
                                        case "prefix":
                                            return new StringValue(prefix);
                                        case "namespace":
                                            // The false flag asks for the URI without applying a
                                            // default namespace.
                                            return new AnyURIValue(nsResolver.getURIForPrefix(prefix, false));
                                        default:
                                            return EmptySequence.getInstance();
                                    }
                                }
                            };
                            Function binding = new CallableFunction(1, cl, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
                            bindings.add(binding);
                        }
                        return SequenceExtent.makeSequenceExtent(bindings);
                    case "default namespace":
                        // The empty prefix with true asks for the default namespace binding.
                        return new AnyURIValue(nsResolver.getURIForPrefix("", true));
                    case "base URI":
                        return new AnyURIValue(baseURI);
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, cl, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Test whether this construct has the same location as another construct. This method specifically
     * compares the file details, line number, and column number. It is used when detecting duplicate global
     * attribute declarations; it must not be used for other purposes.
     */

    public boolean hasSameLocation(SchemaStructure other) {
        // Differing system IDs settle the answer before any line comparison.
        if (!UserDefinedType.isSameURI(getSystemId(), other.getSystemId())) {
            return false;
        }
        // A negative line number means the line is unknown; then the two match only if both carry
        // equal, non-null generated IDs.
        if (getLineNumber() < 0 || other.getLineNumber() < 0) {
            return (generatedId != null && other.generatedId != null &&
                    generatedId.equals(other.generatedId));
        }

        // Column numbers are always -1 here, so in effect this compares line numbers.
        return getLineNumber() == other.getLineNumber() && getColumnNumber() == other.getColumnNumber();
    }


}
