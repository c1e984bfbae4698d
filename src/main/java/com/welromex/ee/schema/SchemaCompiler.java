package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaDocumentTransformer;
import com.welromex.ee.schema.sdoc.SchemaElement;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XSDSchema;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.expr.instruct.SavedNamespaceContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.ISchemaCompiler;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AnyURIValue;

/**
 * An instance of this class is used to compile (validate) a schema document or a group of schema documents.
 * The caller can either specify an XML Schema document to be read from a specified location, or it can
 * specify a schema document that has already been constructed as a tree.
 */

public class SchemaCompiler implements ISchemaCompiler {

    private EnterpriseConfiguration config;
    private PreparedSchema preparedSchema;
    private int[] occurrenceLimits;

    private SchemaURIResolver schemaURIResolver;
    private ErrorListener listener;
    private HashMap<IdentityConstraintReference, SchemaType> identityConstraintsAwaitingTypeChecking = null;
    private int errorCount = 0;
    /**
     * Language versions are held as 10 for XSD 1.0 and 11 for XSD 1.1; other values are stored
     * unchecked by setLanguageVersion.
     */
    private int xsdlVersion = 10;   // Note: conventionally we use 10/11 to represent 1.0/1.1, not 0/1
    private boolean deferValidation;
    /**
     * Keyed by system ID plus "##" plus target namespace, so one chameleon document read under two
     * namespaces gives two separate entries.
     */
    private HashMap<String, XSDSchema> documentsAlreadyRead = new HashMap<String, XSDSchema>(10);
    /**
     * Holds the system IDs of documents whose reading has started but not finished; it lets a
     * document that includes itself, directly or indirectly, be detected instead of read again.
     */
    private HashSet<String> documentsBeingRead = new HashSet<String>(10);
    private PipelineConfiguration pipelineConfiguration;

    private SchemaDocumentTransformer chameleonTransformer = null;
    private SchemaDocumentTransformer overrideTransformer = null;

    /**
     * Keys are the component type, a space and the EQName; a key is added once, so each missing
     * component is reported only once.
     */
    private Set<String> componentsReportedMissing = new HashSet<String>();

    // The most recently created namespace context, reused when an equal context is requested
    private SavedNamespaceContext latestNamespaceContext;


    /**
     * Create a schema compiler
     * @param config the Saxon EE Configuration
     */

    public SchemaCompiler(EnterpriseConfiguration config) {
        this.config = config;
        this.listener = config.getErrorListener();
        this.schemaURIResolver = config.getSchemaURIResolver();
        // The error listener, resolver and occurrence limits are copied from the configuration
        // now; later changes to the configuration do not reach this compiler, but the setters here
        // can still replace them.
        this.occurrenceLimits = config.getOccurrenceLimits();
    }

    /**
     * Get the Saxon EE configuration
     * @return the Configuration object
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Get the name pool used for allocating item code
     * @return the name pool
     */

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Set the version of the language.
     *
     * @param version the version of the XSD language: the integer 10 (signifying version 1.0)
     *                or 11 (signifying version 1.1)
     */

    public void setLanguageVersion(int version) {
        xsdlVersion = version;
    }

    /**
     * Get the language version for which the schema compiler is to validate
     *
     * @return the version of the XML Schema language: 10 or 11.
     */

    public int getLanguageVersion() {
        return xsdlVersion;
    }

    /**
     * Say that deferred validation mode will (or will not) be used. If deferred validation mode is used, then
     * calls on {@link #readSchema(net.sf.saxon.event.PipelineConfiguration, String, String, String)}, {@link #readMultipleSchemas(net.sf.saxon.event.PipelineConfiguration, String, java.util.Collection, String)}, and
     * {@link #readInlineSchema(net.sf.saxon.om.NodeInfo, String, javax.xml.transform.ErrorListener)}
     * do not immediately validate the schema that is read; instead the schema, or the resulting {@link PreparedSchema},
     * is retained. The schema is validated at the point where {@link #compile()} is called,
     * and the resulting {@link PreparedSchema} is available for retrieval using
     * {@link #getPreparedSchema()}.
     *
     * <p>Calling this method with a false value has no effect unless a previous call of this method with
     * a true value has been used.</p>
     *
     * @param defer set to true if deferred validation is required
     */

    public void setDeferredValidationMode(boolean defer) {
        deferValidation = defer;
    }

    /**
     * Ask whether deferred validation mode is being used. If so, calls on {@link #readSchema(net.sf.saxon.event.PipelineConfiguration, String, String, String)}
     * and similar methods do not themselves validate the schema, but defer this to the point where
     * {@link #compile()} is called.
     * @return the current setting, true if deferred validation mode is being used.
     * @see #setDeferredValidationMode(boolean)
     */

    public boolean isDeferredValidationMode() {
        return deferValidation;
    }

    /**
     * Set the {@link PreparedSchema} into which the components of the schema(s) being processed
     * will be compiled. This method is for special purposes only, and is used only when a "compiled schema"
     * is being loaded (one that was previously serialized in SCM format).
     *
     * @param schema the PreparedSchema in which all the schema components will be defined.
     */

    public void setPreparedSchema(PreparedSchema schema) {
        this.preparedSchema = schema;
    }

    /**
     * Get the current {@link PreparedSchema} that has been constructed by compiling one or more schema
     * documents. In deferred validation mode this holds the components retained so far, which are
     * validated by a call on {@link #compile()}.
     *
     * @return the PreparedSchema, if any, or null if there is none.
     */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    /**
     * Get the current error listener. If no ErrorListener has been registered,
     * a new StandardErrorListener using the Configuration's logger is created and returned.
     *
     * @return the registered ErrorListener
     */

    public ErrorListener getErrorListener() {
        // Built lazily, so that compiling with no listener registered still reports to the
        // configuration's logger; later calls reuse the same listener.
        if (listener == null) {
            listener = new StandardErrorListener();
            ((StandardErrorListener)listener).setLogger(config.getLogger());
        }
        return listener;
    }

    /**
     * Set a new ErrorListener.
     *
     * @param listener the ErrorListener that handles any errors reported during schema validation
     */

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Get the number of errors reported
     * @return the number of errors found so far
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Set the minimum and maximum limits for occurrence indicators in the schema.
     * This applies to "{n,m}" in regular expressions, and to minOccurs and
     * maxOccurs in the schema for element and attribute occurrences.
     * @param min the minimum permitted value for the minimum occurrence limit on
     *            a particle
     * @param max the minimum permitted value for the maximum occurrence limit on
     *            a particle
     * @throws IllegalArgumentException if min &lt; 1 or max &lt;= min
     */

    public void setOccurrenceLimits(int min, int max) {
        // Enforces 1 <= min < max; for example (1, 1) and (0, 100) are rejected, while (1, 2) is
        // accepted.
        if (min < 1 || min >= max) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        // A fresh array, so the array returned earlier by getOccurrenceLimits is left unchanged.
        occurrenceLimits = new int[]{min, max};
    }

    /**
     * Get the minimum and maximum limits for occurrence indicators for element and
     * attribute particles.
     * @return a two-element array, where element [0] contains the minimum occurrence
     * indicator and element [1] contains the maximum.
     */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Method used internally to record that a schema document is in the process of being read, to
     * prevent infinite recursive loops
     * @param systemId the URI of the schema document being read
     */

    public void setBeingRead(String systemId) {
        documentsBeingRead.add(systemId);
    }

    /**
     * Test whether a schema document is currently being read
     * @param systemId the URI of the schema document, provided it was available
     * @return true if the document with this URI is currently being read
     */

    public boolean isBeingRead(String systemId) {
        return documentsBeingRead.contains(systemId);
    }

    /**
     * Method used internally to indicate that reading a schema document is now complete
     *
     * @param systemId the base URI of the document that has been read
     * @param doc      the corresponding XSD Schema object - used to check we don't read the same document twice
     */

    public void markAsRead(String systemId, XSDSchema doc) {
        documentsBeingRead.remove(systemId);
        // The key must be built the same way as in getExistingSchemaDocument; for example "a.xsd"
        // with namespace "urn:x" gives "a.xsd##urn:x", and a null namespace gives "a.xsd##null".
        documentsAlreadyRead.put(systemId + "##" + doc.getTargetNamespace(), doc);
    }

    /**
     * Ask whether a schema document with a given URI has already been read
     *
     * @param systemId the URI of the schema document
     * @param targetNamespace the namespace that imports the schema document; or the original targetNamespace in the case of chameleon documents
     * @return null if the document has not been read; return the document if it has been read
     */

    public XSDSchema getExistingSchemaDocument(String systemId, String targetNamespace) {
        return documentsAlreadyRead.get(systemId + "##" + targetNamespace);
    }

    /**
     * Get a PipelineConfiguration
     *
     * @return the PipelineConfiguration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    /**
     * Set the pipeline configuration to be used by this SchemaCompiler
     *
     * @param pipe the PipelineConfiguration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

    /**
     * Get the SchemaURIResolver used by this SchemaCompiler
     *
     * @return the schema URI resolver
     */

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    /**
     * Read and validate a schema document, or load a "compiled schema" contained in
     * an SCM file.
     *
     * <p>Note that if we are in deferred validation mode, then this returns without doing any
     * validation; the schema document is validated when the {@link #compile()} method is called.</p>
     *
     * @param pipe                  pipeline configuration (error handling etc)
     * @param baseURI               the base URI of the document containing a schema location hint
     * @param schemaLocation        the schema location URI
     * @param expectedTargetNamespace the namespace of the schema document to be read: null for none.
     * @return the targetNamespace of the schema document that has been read.
     * @throws SchemaException      if any problems occur (including: the schema is invalid, or
     *                              there is a connection failure, or the specified namespace is different from the
     *                              namespace of the schema document found at that location).
     */

    public String readSchema(PipelineConfiguration pipe,
                             String baseURI,
                             String schemaLocation,
                             /*@Nullable*/ String expectedTargetNamespace)
            throws SchemaException {

        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, expectedTargetNamespace);
        if (source == null) {
            throw new SchemaException("No schema could be loaded at location " + schemaLocation);
        }
        SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);
        // An SCM file holds components that were already validated, so they are imported directly
        // and the target namespace check is skipped; the expected namespace is returned as given.
        if (schemadoc.isCompiledSchemaDocument()) {
            // the schema was already compiled: import its components into the configuration
            try {
                getConfiguration().importComponents(schemadoc.getDocument().getRootNode());
                return expectedTargetNamespace;
            } catch (XPathException e) {
                throw new SchemaException(e);
            }
        } else {
            return processSchemaDocument(schemadoc, schemaLocation, expectedTargetNamespace);
        }
    }

    private String processSchemaDocument(SchemaDocument schemadoc,
                                         String schemaLocation,
                                         String expectedTargetNamespace)
            throws SchemaException {

        // This guard matters for readInlineSchema, which passes the document here without checking
        // for SCM first.
        if (schemadoc.isCompiledSchemaDocument()) {
            return expectedTargetNamespace;
        }
        String targetNamespace = schemadoc.getTargetNamespace();
        if (expectedTargetNamespace != null && !expectedTargetNamespace.equals(targetNamespace)) {
            SchemaException err = new SchemaException(
                    "Schema " + (schemaLocation == null ? "" : ("at location " + schemaLocation + " ")) +
                            "has target namespace \"" + targetNamespace
                            + "\" but requested namespace was \"" + expectedTargetNamespace + '"');
            // XTSE0215 is attached only for inline schemas, which is the only path that passes a
            // null location.
            if (schemaLocation == null) {
                err.setErrorCode("XTSE0215");
            }
            throw err;
        }

        PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
        // In deferred mode the components are merged into what was retained before and checked
        // later by compile(); otherwise they are validated now and preparedSchema is cleared, so
        // nothing stays behind for the next read.
        if (deferValidation) {
            retainSchemaComponents(ps);
        } else {
            preparedSchema = ps;
            validate(schemadoc);
            // Cleared so that a later read in immediate mode does not see components left over
            // from this document.
            preparedSchema = null;
        }
        // Now copy the global variables
        Collection<GlobalParam> globalParams = schemadoc.getXSDSchema().getGlobalParams();
        // Global parameters are added to ps after validation; in deferred mode ps may already have
        // been merged, so the parameters go on ps, not on the merged result.
        for (GlobalParam param : globalParams) {
            ps.addGlobalParam(param);
        }
        return targetNamespace;
    }

    /**
     * Retain the components of a schema without validating it.
     *
     * @param ps the PreparedSchema holding the schema components
     * @throws SchemaException if merging the newly added components into the previously
     *                         retained components causes a failure.
     */

    private void retainSchemaComponents(PreparedSchema ps) throws SchemaException {
        // The first retained schema is kept as it is; later ones are merged in one at a time, and
        // merge may throw when components clash.
        if (preparedSchema == null) {
            preparedSchema = ps;
        } else {
            preparedSchema = PreparedSchema.merge(preparedSchema, ps);
        }
    }


    /**
     * Read and validate a group of schema documents. Compiled (SCM) schemas are not accepted.
     *
     * @param pipe                    pipeline configuration (error handling etc)
     * @param baseURI                 the base URI of the document containing a schema location hint
     * @param schemaLocations         contains a sequence of schema locations
     * @param expectedTargetNamespace the expected target namespace of every schema document read: null for none.
     * @throws SchemaException        if any problems occur (including: schema invalid, connection failure,
     *                                namespace different from that requested)
     */

    public void readMultipleSchemas(PipelineConfiguration pipe,
                                    String baseURI,
                                    Collection<String> schemaLocations,
                                    /*@Nullable*/ String expectedTargetNamespace)
            throws SchemaException {
        // The collection is copied into an array so that locations[i] lines up with sources[i] in
        // error messages. This holds only when getSources returns one source for each location.
        String[] locations = new String[schemaLocations.size()];
        int loc = 0;
        for (String schemaLocation : schemaLocations) {
            locations[loc++] = schemaLocation;
        }
        Source[] sources = SchemaReader.getSources(baseURI, locations, pipe, expectedTargetNamespace);
        if (sources.length == 0) {
            return;     // nothing we could load, but it's not an error
        }
        // Set true once any document is read and is not SCM, even if its namespace check then
        // fails; that failure is still thrown through lastException.
        boolean success = false;
        SchemaException lastException = null;
        PreparedSchema mergedSchema = null;
        for (int i = 0; i < sources.length; i++) {
            try {
                Source source = sources[i];
                SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);
                if (schemadoc.isCompiledSchemaDocument()) {
                    throw new SchemaException("Only source schema documents (not SCM compiled schemas) are accepted here");
                }
                success = true;
                PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
                // The document is merged before its namespace is checked, but a namespace mismatch
                // is kept in lastException, so a wrong merge is never validated or retained.
                if (mergedSchema == null) {
                    mergedSchema = ps;
                } else {
                    mergedSchema = PreparedSchema.merge(mergedSchema, ps);
                }
                String targetNamespace = schemadoc.getTargetNamespace();
                if (expectedTargetNamespace != null && !expectedTargetNamespace.equals(targetNamespace)) {
                    throw new SchemaException("Schema at " + locations[i] + " has target namespace \"" + targetNamespace
                            + "\" but requested namespace was \"" + expectedTargetNamespace + '"');
                }
            } catch (SchemaException e) {
                // I/O failures are reported as warnings; other failures are kept
                if (e.getException() instanceof IOException) {
                    pipe.getErrorListener().warning(e);
                } else {
                    lastException = e;
                }
            }
        }
        // Only the last non-I/O failure is thrown, and earlier ones are lost; any such failure
        // takes priority over the success flag.
        if (lastException != null) {
            // report the last failure that was not an I/O problem
            throw lastException;
        }
        // Reached only when every source failed with an I/O cause.
        if (!success) {
            // every schema document failed with an I/O problem
            throw new SchemaException("No valid schema was found");
        }

        if (deferValidation) {
            retainSchemaComponents(mergedSchema);
        } else {
            preparedSchema = mergedSchema;
            compile();
            preparedSchema = null;
        }
    }


    /**
     * Read an inline schema
     *
     * @param root the root node of the schema
     * @param expectedTargetNamespace the expected namespace of the schema document; null for none
     * @param errorListener may be null if the caller wants to use the default error listener
     * @throws SchemaException if any errors are reported by the schema processor during
     *                         preparation or validation of the schema
     * @return the (actual) targetNamespace of the schema document that has been read
     */

    public String readInlineSchema(NodeInfo root,
                                   /*@Nullable*/ String expectedTargetNamespace,
                                   /*@Nullable*/ ErrorListener errorListener)
            throws SchemaException {

        // The chosen listener is also installed on the compiler, so it stays in effect after this
        // call returns.
        ErrorListener listener = (errorListener == null ? getErrorListener() : errorListener);
        setErrorListener(listener);

        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(listener);
        // 52 is the host language code passed to the pipeline; this is the only place in this
        // class where it is set.
        pipe.setHostLanguage(52);
        SchemaDocument schemadoc = SchemaReader.read(root, this, pipe, null);
        return processSchemaDocument(schemadoc, null, expectedTargetNamespace);
    }

    /**
     * Process the current schema after loading all participating schema documents; validate the schema
     * and prepare a runtime representation for validating instance documents.
     *
     * @throws SchemaException if any errors are reported by the schema processor during
     *                         pre-processing or validation of the schema
     */

    public void compile() throws SchemaException {
        // Throws a NullPointerException if no schema has been read or set yet, including after an
        // immediate-mode read, which clears preparedSchema.
        boolean valid = preparedSchema.validate(this);
        if (!valid) {
            throw new SchemaException("The schema is invalid");
        }
    }

    /**
     * Validates a single source document and returns its PreparedSchema; the preparedSchema field
     * is null again on return, though it stays set if an exception is thrown.
     */
    public PreparedSchema validate(SchemaDocument doc) throws SchemaException {
        if (doc.isCompiledSchemaDocument()) {
            throw new SchemaException("Only source schema documents (not SCM compiled schemas) are accepted here");
        }
        XSDSchema schemaRoot = doc.getXSDSchema();
        preparedSchema = schemaRoot.getSchema();
        int errors = schemaRoot.getErrorCount();
        // Errors already counted while the document was read stop processing here, before
        // compile() runs.
        if (errors > 0) {
            String msg = (errors == 1 ? "One error was" : errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }
        for (GlobalParam param : schemaRoot.getGlobalParams()) {
            preparedSchema.addGlobalParam(param);
        }
        // compile() works on the preparedSchema field, which is why that field is assigned above
        // and only cleared afterwards.
        compile();
        PreparedSchema ps = preparedSchema;
        preparedSchema = null;
        return ps;
    }

    /**
     * Prepare reporting of missing component. To avoid multiple reports,
     * a request is returned true if it has not been previously reported, false if
     * it has been registered before
     *
     * @param componentType The type of component
     * @param componentName  Name of the component
     * @return true if the missing component has not been reported before
     */
    public boolean reportMissingComponent(String componentType, StructuredQName componentName) {

        String key = componentType + " " + componentName.getEQName();
        return componentsReportedMissing.add(key);
    }

    public void error(String message, Location locator) throws SchemaException {
        ErrorListener errorListener = getErrorListener();
        SchemaException exception = new SchemaException(message, locator);
        // getErrorListener never returns null, so this fallback cannot be taken.
        if (errorListener == null) {
            errorListener = config.getErrorListener();
        }
        // Counted before the listener is called, so the error is included in getErrorCount even
        // when the listener throws.
        errorCount++;
        try {
            errorListener.fatalError(exception);
        } catch (TransformerException err) {
            // A SchemaException thrown by the listener is rethrown unchanged; any other
            // TransformerException is wrapped.
            if (err instanceof SchemaException) {
                throw (SchemaException) err;
            } else {
                throw new SchemaException(err);
            }
        }
    }


    public void warning(String message, Location locator) {
        // The override transformation tags its output with the system ID of override.xsl. The
        // location is replaced so warnings do not point to that internal stylesheet; -1 means no
        // line and no column.
        if (locator.getSystemId() != null && locator.getSystemId().endsWith("override.xsl")) {
            // Report a neutral location rather than the internal override stylesheet
            locator = new ExplicitLocation("schema_document_resulting_from_override_processing", -1, -1);
        }
        SchemaException exception = new SchemaException(message, locator);
        try {
            getErrorListener().warning(exception);
        } catch (TransformerException e) {
            // a warning that cannot be reported is ignored
        }
    }

    /**
     * Register an identity constraint whose type checking is deferred until the
     * full schema is available.
     *
     * @param constraint the identity constraint to be type checked later
     * @param contextItemType the context item type to use for the type check
     */

    public void addPendingTypeCheck(IdentityConstraintReference constraint, SchemaType contextItemType) {
        if (identityConstraintsAwaitingTypeChecking == null) {
            identityConstraintsAwaitingTypeChecking =
                    new HashMap<IdentityConstraintReference, SchemaType>(20);
        }
        identityConstraintsAwaitingTypeChecking.put(constraint, contextItemType);
    }

    /**
     * Do type checking of identity constraints, now that the full schema is available.
     */

    public void typeCheckIdentityConstraints() throws SchemaException {
        // typecheck any identity constraints that were not type checked when parsed
        try {
            // Each pending check runs once, and the map is cleared on success. If one check fails,
            // the map is kept and the checks run again on the next call.
            if (identityConstraintsAwaitingTypeChecking != null) {
                for (Map.Entry<IdentityConstraintReference,SchemaType> e :
                        identityConstraintsAwaitingTypeChecking.entrySet()) {
                    // The reference is resolved only now, when the whole schema is available, so
                    // its target can be found.
                    IdentityConstraint constraint = e.getKey().getTarget();
                    SchemaType contextItemType = e.getValue();
                    constraint.typeCheck(this, contextItemType);
                }
                identityConstraintsAwaitingTypeChecking = null;
            }
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Method to perform the "chameleon" transformation, that is, the transformation of a schema document
     * that has no target namespace to take on the referring target namespace
     *
     * @param input      the schema document to be transformed
     * @param referrer the importing element - not necessarily in the same document - from which
     *                   we get the namespace of the importing document.
     * @return the transformed document
     */

    public SchemaDocument doChameleonTransformation(NodeInfo input, SchemaElement referrer)
            throws SchemaException {
        // Created on first use and then reused for every chameleon include.
        if (chameleonTransformer == null) {
            chameleonTransformer = new SchemaDocumentTransformer(config, "chameleon.xsl");
        }
        // This map is filled but never passed to the transformer; only parameterSet reaches it.
        HashMap<StructuredQName, Sequence> params = new HashMap<StructuredQName, Sequence>();
        params.put(new StructuredQName("", "", "newTargetNamespace"),
                   new AnyURIValue(referrer.getXSDSchema().getTargetNamespace()));
        GlobalParameterSet parameterSet = new GlobalParameterSet();
        // The included document takes the target namespace of the schema containing the referrer,
        // which need not be the referrer's own document.
        parameterSet.put(new StructuredQName("", "", "newTargetNamespace"),
                   new AnyURIValue(referrer.getXSDSchema().getTargetNamespace()));
        TreeInfo doc = chameleonTransformer
                .transform(this, pipelineConfiguration, referrer, input, parameterSet);
        return new SchemaDocument(doc);
    }

    /**
     * Method to apply schema document-level transformation respecting the override element
     *
     * @param input      the schema document to be transformed
     * @param referrer the overriding element, passed to the transformation as a parameter
     * @return the transformed document
     */

    public SchemaDocument doOverrideTransformation(NodeInfo input, SchemaElement referrer)
            throws SchemaException {
        // Created on first use and then reused for every override.
        if (overrideTransformer == null) {
            overrideTransformer = new SchemaDocumentTransformer(config, "override.xsl");
        }
        GlobalParameterSet params = new GlobalParameterSet();
        params.put(new StructuredQName("", "", "overrideElement"), referrer);
        TreeInfo doc = overrideTransformer.transform(this, pipelineConfiguration, referrer, input, params);
        return new SchemaDocument(doc);
    }

    public NamespaceResolver makeNamespaceResolver(NodeInfo node) {
        SavedNamespaceContext nc = new SavedNamespaceContext(
                NamespaceIterator.iterateNamespaces(node));
        // When the new context equals the cached one, the cached object is returned and the new
        // one is dropped.
        if ( ! nc.equals(latestNamespaceContext)) {
            latestNamespaceContext = nc;
        }
        return latestNamespaceContext;
    }
}
