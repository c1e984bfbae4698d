package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorListener;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Whitespace;

/**
 * Filter that processes the xsi:type, xsi:nil, xsi:schemaLocation, and xsi:noNamespaceSchemaLocation attributes of
 * an element node, and loads schemas as necessary.
 */
public class XSIAttributeHandler extends ValidatingFilter {

    /**
     * Namespace URIs of every element and attribute passed so far, with "" for no namespace. A
     * schema location for a namespace already in this set is reported as arriving too late.
     */
    private HashSet<String> namespacesEncountered;
    /**
     * For each target namespace (with "" for no namespace), the absolute URI of the last schema
     * document requested. Repeating the same namespace and location pair skips both the reload and
     * the ordering check.
     */
    private HashMap<String, URI> schemaDocumentsRead;
    /**
     * When false, xsi:schemaLocation and xsi:noNamespaceSchemaLocation are ignored, but xsi:type
     * and xsi:nil are still processed.
     */
    private boolean useXsiSchemaLocation = true;
    /**
     * Holds the errors for the current element only. The same list object is cleared at each
     * startElement and handed to the ValidationStack.
     */
    private List<ValidationFailure> xsiValidationErrors = new ArrayList<>(4);

    /**
     * Create a XSIAttributeHandler
     *
     * @param out the next receiver in the filter chain
     */

    public XSIAttributeHandler(ValidationStack out) {
        super(out);
        namespacesEncountered = new HashSet<>(10);
        schemaDocumentsRead = new HashMap<>(10);
        // Initial value; setPipelineConfiguration refreshes it whenever the pipeline is replaced.
        useXsiSchemaLocation = getPipelineConfiguration().getParseOptions().isUseXsiSchemaLocation();
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        useXsiSchemaLocation = pipe.getParseOptions().isUseXsiSchemaLocation();
    }

    /**
     * Start of an element.
     *
     * @param nameCode   the name of the element.
     * @param typeCode   the type annotation of the element.
     * @param location   provides information such as line number and system ID.
     * @param properties bit-significant properties of the element node. If there are no relevant
     *                   properties, zero is supplied. The definitions of the bits are in class {@link ReceiverOptions}
     * @throws net.sf.saxon.trans.XPathException
     *          if processing fails
     */

    @Override
    public void startElement(NodeName nameCode, SchemaType typeCode,
                                Location location, int properties) throws XPathException {
        SchemaType xsiType = null;
        boolean nilled = false;
        // Errors from a previous element must not carry over.
        xsiValidationErrors.clear();

        StartTagBufferEE startTagBuffer = getStartTagBuffer();
        // A single check avoids four attribute lookups on elements without xsi attributes.
        if (startTagBuffer.hasAttributeInNamespace(NamespaceConstant.SCHEMA_INSTANCE)) {
            String value;
            // Schema locations are processed before xsi:type, so a type defined in a schema loaded
            // here can already be resolved.
            if (useXsiSchemaLocation) {
                value = startTagBuffer.getAttribute(NamespaceConstant.SCHEMA_INSTANCE, "noNamespaceSchemaLocation");
                if (value != null) {
                    processXsiNoNamespaceSchemaLocation(location, value);
                }
                value = startTagBuffer.getAttribute(NamespaceConstant.SCHEMA_INSTANCE, "schemaLocation");
                if (value != null) {
                    processXsiSchemaLocation(value, location);
                }
            }
            value = startTagBuffer.getAttribute(NamespaceConstant.SCHEMA_INSTANCE, "type");
            if (value != null) {
                xsiType = processXsiType(value);
            }
            value = startTagBuffer.getAttribute(NamespaceConstant.SCHEMA_INSTANCE, "nil");
            if (value != null) {
                nilled = processXsiNil(value);
            }
        }

        // These are set before startElement is forwarded, so the stack has them when it processes
        // this element.
        if (nextReceiver instanceof ValidationStack) {
            ((ValidationStack) nextReceiver).setValidationContext(getValidationContext());
            ((ValidationStack) nextReceiver).setIsNilled(nilled);
            ((ValidationStack) nextReceiver).setXsiValidationErrors(xsiValidationErrors);
        }

        // The element's namespace is recorded only after its own schema location attributes are
        // handled. An element naming its own namespace in xsi:schemaLocation is therefore not
        // reported as late.
        namespacesEncountered.add(nameCode.getURI());
        if (xsiType != null) {
            // The xsi:type override lasts only for the downstream startElement call.
            getValidationContext().setXSIType(xsiType);
        }

        nextReceiver.startElement(nameCode, typeCode, location, properties);

        if (xsiType != null) {
            // The override is cleared so it does not apply to following elements.
            getValidationContext().setXSIType(null);
        }

    }

    /**
     * Process an xsi:schemaLocation attribute
     *
     * @param value      the value of the attribute
     * @param locationId an id indicating the location of the containing element for
     *                   use in reporting errors
     * @throws net.sf.saxon.trans.XPathException
     *          if fatal errors occur or are reported
     */

    private void processXsiSchemaLocation(String value, Location locationId) throws XPathException {
        // Tokens alternate between namespace and location. A null targetNS means the next token is
        // a namespace.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        String targetNS = null;

        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            if (targetNS == null) {
                targetNS = tok;
            } else {
                // See whether the same (namespace, schemaLocation) pair has been encountered previously,
                // at this location in the instance document or elsewhere

                boolean ignore;
                try {
                    // Relative locations are resolved against the document's system ID, so
                    // different relative spellings of one schema compare equal. The map always
                    // keeps the latest location for the namespace.
                    URI abs = ResolveURI.makeAbsolute(tok, getSystemId());
                    ignore = abs.equals(schemaDocumentsRead.get(targetNS));
                    schemaDocumentsRead.put(targetNS, abs);
                } catch (URISyntaxException err) {
                    // A location that cannot be resolved cannot be compared, so it is treated as
                    // new and loaded from the raw token.
                    ignore = false;
                }

                if (!ignore) {
                    // Report an error if the namespace has appeared earlier in the same instance document,
                    // but not if the schemaLocation has been read before
                    if (namespacesEncountered.contains(targetNS)) {
                        // The ordering error is raised only when the XSD version is not 11. The
                        // schema is loaded in either case.
                        if (getConfiguration().getXsdVersion()!=11) {
                            String message = "xsi:schemaLocation namespace " + Err.wrap(targetNS) +
                                    " has already appeared earlier in the instance document";
                            ValidationFailure ve = new ValidationFailure(message);
                            ve.setConstraintReference(1, "schema-loc", "4");
                            reportValidationError(ve, false, locationId);
                        }
                    }
                    loadSchema(tok, targetNS);
                }
                targetNS = null;
            }
        }
        // With an odd token count, the trailing namespace has no location. It is reported and is
        // neither loaded nor sealed.
        if (targetNS != null) {
            String message = "xsi:schemaLocation must contain an even number of URIs";
            ValidationFailure ve = new ValidationFailure(message);
            reportValidationError(ve, false, locationId);
        }

        // Seal each namespace named in the attribute. It would be better if there was some indication
        // that we actually found the schema this time round.
        // Note: this deliberately reparses the xsi:schemaLocation attribute.

        tokenizer = new StringTokenizer(value, " \t\n\r", false);
        targetNS = null;

        // Sealing happens only after every pair in the attribute has been loaded, so several
        // locations for one namespace in the same attribute can all be read first. Namespaces
        // whose loading was skipped are sealed too.
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            if (targetNS == null) {
                targetNS = tok;
            } else {
                getConfiguration().sealNamespace(targetNS);
                targetNS = null;
            }
        }
    }

    /**
     * Process an xsi:noNamespaceSchemaLocation attribute
     *
     * @param value      the value of the attribute
     * @param locationId an id indicating the location of the containing element for
     *                   use in reporting errors
     * @throws net.sf.saxon.trans.XPathException
     *          if fatal errors occur or are reported
     */

    private void processXsiNoNamespaceSchemaLocation(Location locationId, String value) throws XPathException {
        boolean ignore;
        try {
            URI abs = ResolveURI.makeAbsolute(value, getSystemId());
            // The "" key matches what nameCode.getURI() returns for unqualified names.
            ignore = abs.equals(schemaDocumentsRead.get(""));
            schemaDocumentsRead.put("", abs);
        } catch (URISyntaxException err) {
            ignore = false;
        }

        if (!ignore) {
            // Unlike xsi:schemaLocation, this ordering error is reported whatever the XSD version.
            if (namespacesEncountered.contains("")) {
                String message = "xsi:noNamespaceSchemaLocation cannot appear after the first " +
                        "no-namespace element or attribute";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "schema-loc", "4");
                reportValidationError(ve, false, locationId);
            }
            loadSchema(value, "");
        }

    }


    /**
     * Process the xsi:nil attribute
     *
     * @param value the attribute value
     * @return true if the attribute value is "1" or "true"
     */

    private boolean processXsiNil(String value) {
        // The value is parsed as xs:boolean. For example, "1" and "true" give true, while "yes"
        // records an error and the element is treated as not nilled.
        final ConversionResult result = StringConverter.StringToBoolean.INSTANCE.convertString(value);
        if (result instanceof ValidationFailure) {
            String message = "The value of xsi:nil must be a boolean";
            ValidationFailure ve = new ValidationFailure(message);
            xsiValidationErrors.add(ve);
        }
        // Any result other than TRUE, including a failure, yields false.
        return result == BooleanValue.TRUE;
    }

    /**
     * Process the xsi:type attribute
     *
     * @param value the attribute value, a lexical QName
     * @return the schema type identified by the attribute value, or null if it is not recognized or valid
     */

    private SchemaType processXsiType(String value) {
        Configuration config = getConfiguration();
        try {
            // Prefixes are resolved against the namespaces in scope on the current start tag.
            StructuredQName qName = StructuredQName.fromLexicalQName(value, true, false, getStartTagBuffer());
            SchemaType type = config.getSchemaType(qName);
            // Errors are not thrown here. They are collected for the ValidationStack, and null
            // leaves no xsi:type set for the element.
            if (type == null) {
                String message = "Unknown type " + Err.wrap(value) + " specified in xsi:type attribute";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "4.2");
                xsiValidationErrors.add(ve);
                return null;
            }
            if (type instanceof ComplexType && ((ComplexType) type).isAbstract()) {
                String message = "Type " + Err.wrap(value) + " specified in xsi:type attribute is abstract";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-type", "2");
                xsiValidationErrors.add(ve);
                return null;
            }
            return type;
        } catch (XPathException de) {
            String message = "Invalid QName " + Err.wrap(value) + " specified in xsi:type attribute: " + de.getMessage();
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "4.1");
            xsiValidationErrors.add(ve);
            return null;
        }
    }

    /**
     * Output an attribute node. Attributes in the xsi namespace are given the type annotation
     * of their built-in type before being passed to the next receiver
     *
     * @param nameCode   the attribute name
     * @param typeCode   the type annotation of the attribute
     * @param value      The string value of the attribute node
     * @param locationId the location of the attribute in the original source document
     * @param properties Bit-significant properties of the attribute node, for example
     *                   whether it is the result of schema defaulting
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs or is reported
     */

    @Override
    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value,
                             Location locationId, int properties) throws XPathException {
        String uri = nameCode.getURI();
        // Only the four recognised xsi attributes are re-annotated. Other names in the xsi
        // namespace keep the supplied annotation.
        if (uri.equals(NamespaceConstant.SCHEMA_INSTANCE)) {
            int fp = nameCode.obtainFingerprint(getNamePool());
            if (fp == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
                typeCode = BuiltInAtomicType.ANY_URI;
            } else if (fp == StandardNames.XSI_SCHEMA_LOCATION) {
                typeCode = BuiltInListType.ANY_URIS;
            } else if (fp == StandardNames.XSI_TYPE) {
                typeCode = BuiltInAtomicType.QNAME;
            } else if (fp == StandardNames.XSI_NIL) {
                typeCode = BuiltInAtomicType.BOOLEAN;
            }
        }
        // Attribute namespaces count as well, so an unqualified attribute makes a later
        // xsi:noNamespaceSchemaLocation an ordering error.
        namespacesEncountered.add(uri);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * End of the document.
     */

    @Override
    public void endDocument() throws XPathException {
        super.endDocument();
        // Accumulated invalidity is reported only after downstream end-of-document processing.
        reportIfInvalid();
    }

    /**
     * Decide whether to load a schema, and load it if so
     *
     * @param value     the value of the xsi:schemaLocation or xsi:noNamespaceSchemaLocation attribute
     * @param targetNS  the target namespace
     * @throws XPathException if the schema cannot be loaded and the failure cannot be downgraded to a warning
     */

    private void loadSchema(String value, String targetNS) throws XPathException {
        // Any status other than 1 or 2 skips loading silently, with no error.
        int status = ((EnterpriseConfiguration)getConfiguration()).getNamespaceStatus(targetNS);
        // only namespaces with status 1 or 2 may have schemas loaded
        if (status == 1 || status == 2) {
            String href = Whitespace.trim(value);
            String base = getSystemId();
            PipelineConfiguration pipe = null;
            try {
                // The schema is read through a copy of the pipeline, so the error listener set
                // below applies only to this read.
                pipe = new PipelineConfiguration(getPipelineConfiguration());
                InvalidityHandler handler = getValidationContext().getInvalidityHandler();
                // Schema errors go to the same listener as validation errors when the handler
                // wraps one.
                if (handler instanceof InvalidityHandlerWrappingErrorListener) {
                    ErrorListener listener = ((InvalidityHandlerWrappingErrorListener)handler).getErrorListener();
                    pipe.setErrorListener(listener);
                }
                EnterpriseConfiguration config = (EnterpriseConfiguration) pipe.getConfiguration();
                config.readSchema(pipe, base, href, targetNS);
            } catch (SchemaException e) {
                // On failure the super-schema is validated again and the failure becomes a
                // warning, so validation continues without this schema. Only if that second
                // validation fails is an exception thrown.
                try {
                    pipe = new PipelineConfiguration(getPipelineConfiguration());
                    EnterpriseConfiguration config = (EnterpriseConfiguration) pipe.getConfiguration();
                    SchemaCompiler compiler = config.newSchemaCompiler();
                    compiler.setPreparedSchema(config.getSuperSchema());
                    config.getSuperSchema().validate(compiler);

                    ErrorListener el = pipe.getErrorListener();
                    // The recovery policy is changed only when it is 0, so an existing non-zero
                    // policy is kept.
                    if (el instanceof StandardErrorListener && ((StandardErrorListener)el).getRecoveryPolicy() == 0) {
                        // Make sure the failure is reported as a warning
                        ((StandardErrorListener) el).setRecoveryPolicy(1);
                    }
                    pipe.getErrorListener().warning(e);
                    pipe.getErrorListener().warning(
                            new SchemaException("Validation will continue without the schema at " + value));

                } catch (SchemaException err) {
                    // The original loading exception is thrown, not the one from the second
                    // validation.
                    throw XPathException.makeXPathException(e);
                }
            }
        }

    }

}
