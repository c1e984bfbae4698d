/*
 * Implements saxon:validate, which checks a document, element or attribute node against the loaded
 * schema and reports the outcome as a map instead of throwing. The optional second argument is a
 * map of options (buildTree, type, processContents, expandDefaults), and the optional third is a
 * map of validation parameters. These settings go into a ParseOptions whose invalidity handler
 * adds every reported failure to a shared list, tagging it with the element currently being
 * copied. Document and element inputs are copied through a validator, while attributes are checked
 * directly against a simple type or an attribute declaration. The collected failures and the
 * optional validated node are then packed into the returned map.
 */
package com.welromex.ee.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Implement saxon:validate - not arbitrary validation, but validation of a tree, subtree,
 * or single attribute, invoking the validator programmatically.
 * <p>This function returns a map that contains a validation report.</p>
 */

public class ValidateFn extends SystemFunction {

    /**
     * Call the underlying implementation of the function
     *
     * @param context   the XPath dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the function
     */
    @Override
    public ZeroOrOne<MapItem> call(XPathContext context, Sequence[] arguments) throws XPathException {

        // Holds every failure, both those from the invalidity handler and those added directly on
        // the attribute path; final because the anonymous handler captures it.
        final List<Invalidity> errorList = new ArrayList<Invalidity>(5);

        SchemaType schemaType = null;
        int validation = Validation.STRICT;
        boolean expand = true;
        boolean buildTree = true;
        // Only an explicit buildTree option turns this on, so with no options a valid input
        // returns its node but an invalid one returns only "valid" and "errors".
        boolean returnTreeOnFailure = false;
        NodeInfo resultNode = null;
        final Configuration config = context.getConfiguration();

        NodeInfo input = (NodeInfo) arguments[0].head();
        // An empty first argument yields an empty sequence rather than a report map.
        if (input == null) {
            return ZeroOrOne.empty();
        }

        if (arguments.length >= 2) {
            MapItem options = (MapItem) arguments[1].head();
            Sequence<?> val = options.get(new StringValue("buildTree"));
            // An empty buildTree value (head() is null) keeps the default of true.
            if (val != null && val.head() != null) {
                if (val instanceof BooleanValue) {
                    buildTree = ((BooleanValue) val).getBooleanValue();
                    returnTreeOnFailure = buildTree;
                } else {
                    throw new XPathException("buildTree must be true() or false() or ()");
                }
            }
            val = options.get(new StringValue("type"));
            if (val != null) {
                if (val instanceof QNameValue) {
                    // A QName that names no schema type raises XPTY0004 rather than validating
                    // without a type.
                    schemaType = config.getSchemaType(((QNameValue) val).getStructuredQName());
                    if (schemaType == null) {
                        throw new XPathException("Unknown type " + val, "XPTY0004");
                    }
                } else {
                    throw new XPathException("'type' option in second argument of saxon:validate() must be a QName", "XPTY0004");
                }
            }
            val = options.get(new StringValue("processContents"));
            if (val != null) {
                if (val instanceof StringValue) {
                    String s = ((StringValue) val).getStringValue();
                    // Only "strict" and "lax" are accepted; any other string, such as "skip",
                    // raises an error.
                    switch (s) {
                        case "strict":
                            validation = Validation.STRICT;
                            break;
                        case "lax":
                            validation = Validation.LAX;
                            break;
                        default:
                            throw new XPathException("processContents must be 'strict' or 'lax'");
                    }
                } else {
                    throw new XPathException("'processContents' option in second argument of saxon:validate() must be a string", "XPTY0004");
                }
            }
            val = options.get(new StringValue("expandDefaults"));
            if (val != null) {
                if (val instanceof BooleanValue) {
                    expand = ((BooleanValue) val).getBooleanValue();
                } else {
                    throw new XPathException("expandDefaults must be true() or false()");
                }
            }
        }

        ValidationParams params;
        if (arguments.length >= 3) {
            MapItem rawParams = (MapItem) arguments[2].head();
            params = new ValidationParams();
            // A string key is turned into a QName with no namespace, so the key "limit" and the
            // QName Q{}limit name the same parameter; the values are stored as given.
            for (KeyValuePair pair : rawParams.keyValuePairs()) {
                QNameValue qKey;
                AtomicValue key = pair.key;
                if (key instanceof QNameValue) {
                    qKey = (QNameValue) key;
                } else if (key instanceof StringValue) {
                    qKey = new QNameValue("", "", key.getStringValue());
                } else {
                    throw new XPathException("key value in third argument to saxon:validate must be a string or QName");
                }
                params.put(qKey.getStructuredQName(), pair.value);
            }
        } else {
            params = new ValidationParams();
        }

        final ParseOptions options = new ParseOptions();
        options.setValidationParams(params);
        options.setSchemaValidationMode(validation);
        options.setTopLevelType(schemaType);
        options.setExpandAttributeDefaults(expand);
        // Asks the validator to keep going after a failure, so the report can list several errors
        // instead of only the first.
        options.setContinueAfterValidationErrors(true);
        // A one-element list used as a mutable holder for the element being copied, shared by the
        // copy listener below and the invalidity handler.
        final List<NodeInfo> currentErrorNode = new ArrayList<NodeInfo>(1);
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setParseOptions(options);
        pipe.setXPathContext(context);
        // Track the element currently being copied, so that errors can be attributed to it
        pipe.setComponent(CopyInformee.class.getName(), new CopyInformee<Object>() {
            public Object notifyElementNode(NodeInfo element) {
                currentErrorNode.clear();
                currentErrorNode.add(element);
                return null;
            }
        });
        // When an element is known, each failure gets that element as its locator, path and
        // invalid node before it is recorded; otherwise it is recorded as reported.
        options.setInvalidityHandler(new InvalidityHandler() {
            public void startReporting(String systemId) {
            }

            public void reportInvalidity(Invalidity failure) {
                if (!currentErrorNode.isEmpty()) {
                    ((ValidationFailure) failure).setSourceLocator(currentErrorNode.get(0));
                    ((ValidationFailure) failure).setPath(AbsolutePath.pathToNode(currentErrorNode.get(0)));
                    ((ValidationFailure) failure).setInvalidNode(currentErrorNode.get(0));
                }
                errorList.add(failure);
            }

            // The handler returns no value of its own; the report map is built from errorList
            // after validation.
            public Sequence<?> endReporting() {
                return null;
            }
        });


        // Documents and elements are validated by copying them through a validating receiver;
        // attributes are checked without any copy.
        switch (input.getNodeKind()) {
            case Type.DOCUMENT: {
                // With buildTree the validated copy is kept by a SequenceOutputter and its first
                // item becomes the result node; without it the events go to a Sink and nothing is
                // kept.
                Receiver out = buildTree ? new SequenceOutputter(pipe) : new Sink(pipe);
                Receiver val = config.getDocumentValidator(out, input.getBaseURI(), options, null);
                val.setPipelineConfiguration(out.getPipelineConfiguration());
                val.setSystemId(input.getBaseURI());
                input.copy(val, CopyOptions.ALL_NAMESPACES, ExplicitLocation.UNKNOWN_LOCATION);
                resultNode = buildTree ? (NodeInfo) ((SequenceOutputter) out).getFirstItem() : null;
                break;
            }
            case Type.ELEMENT: {
                SequenceReceiver out = buildTree ? new SequenceOutputter(pipe) : new Sink(pipe);
                // Setting the top-level element name makes the validator check the copy against
                // the declaration for the input element's own name.
                options.setTopLevelElement(NameOfNode.makeName(input).getStructuredQName());
                Receiver val = config.getElementValidator(out, options, ExplicitLocation.UNKNOWN_LOCATION);
                val.setPipelineConfiguration(out.getPipelineConfiguration());
                val.setSystemId(input.getBaseURI());
                input.copy(val, CopyOptions.ALL_NAMESPACES, ExplicitLocation.UNKNOWN_LOCATION);
                resultNode = buildTree ? (NodeInfo) ((SequenceOutputter) out).getFirstItem() : null;
                break;
            }
            case Type.ATTRIBUTE: {
                // UNTYPED_ATOMIC stays the annotation unless a simple type is given or an
                // attribute declaration supplies one.
                SimpleType simpleType = BuiltInAtomicType.UNTYPED_ATOMIC;
                // With a simple "type" option the string value is checked against that type alone,
                // and a mismatch is recorded with code XTTE1540 and the attribute's path.
                if (schemaType instanceof SimpleType) {
                    simpleType = (SimpleType) schemaType;
                    ValidationFailure err = simpleType.validateContent(
                            input.getStringValue(), DummyNamespaceResolver.getInstance(),
                            context.getConfiguration().getConversionRules());
                    if (err != null) {
                        ValidationFailure ve = new ValidationFailure(
                                "Attribute value " + Err.wrap(input.getStringValue(), Err.VALUE) + " does not match the required type "
                                        + schemaType.getDescription() + ". "
                                        + err.getMessage());
                        ve.setErrorCode("XTTE1540");
                        ve.setSchemaType(schemaType);
                        ve.setPath(AbsolutePath.pathToNode(input));
                        errorList.add(ve);
                    }
                } else if (validation == Validation.STRICT || validation == Validation.LAX) {
                    try {

                        simpleType = config.validateAttribute(NameOfNode.makeName(input).getStructuredQName(),
                                input.getStringValue(), validation);

                    } catch (ValidationException e) {
                        ValidationFailure vf = e.getValidationFailure();
                        vf.setInvalidNode(input);
                        errorList.add(vf);
                    }
                } else {
                    resultNode = input;
                    break;
                }
                // The result attribute is a parentless copy carrying the chosen annotation; after
                // a failed check against a "type" option it still carries that type, while after a
                // failed declaration lookup it keeps UNTYPED_ATOMIC.
                if (buildTree) {
                    Orphan result = new Orphan(config);
                    result.setNodeKind(Type.ATTRIBUTE);
                    result.setNodeName(NameOfNode.makeName(input));
                    result.setStringValue(input.getStringValue());
                    result.setTypeAnnotation(simpleType);
                    resultNode = result;
                } else {
                    resultNode = null;
                }
                break;
            }
            default:
                throw new XPathException("Input to saxon:validate must be a document, element, or attribute node", "XPTY0004");

        }
        // A valid input gives {valid: true} plus "node" when buildTree is on; an invalid one gives
        // valid false, "errors", and "node" only when buildTree was set explicitly.
        DictionaryMap result = new DictionaryMap();
        if (errorList.isEmpty()) {
            if (buildTree) {
                result.initialPut("node", resultNode);
            }
            result.initialPut("valid", BooleanValue.TRUE);
            return new ZeroOrOne<MapItem>(result);
        } else {
            result.initialPut("valid", BooleanValue.FALSE);
            if (returnTreeOnFailure) {
                result.initialPut("node", resultNode);
            }
            // Each failure becomes its own map holding only the fields that are present; -1 and
            // null from the failure mean absent, so for example a failure with no line number has
            // no "line" key.
            List<MapItem> errors = new ArrayList<MapItem>(errorList.size());
            for (Invalidity te : errorList) {
                // The cast expects every recorded Invalidity to be a ValidationFailure.
                ValidationFailure v = (ValidationFailure) te;
                DictionaryMap im = new DictionaryMap();
                if (v.getErrorCodeQName() != null) {
                    im.initialPut("code", new QNameValue(v.getErrorCodeQName(), BuiltInAtomicType.QNAME));
                }
                im.initialPut("message", new StringValue(v.getMessage()));
                if (v.getSchemaPart() != -1) {
                    im.initialPut("specPart", new Int64Value(v.getSchemaPart()));
                }
                if (v.getConstraintName() != null) {
                    im.initialPut("constraint", new StringValue(v.getConstraintName()));
                }
                if (v.getConstraintClauseNumber() != null) {
                    im.initialPut("clause", new StringValue(v.getConstraintClauseNumber()));
                }
                if (v.getLineNumber() != -1) {
                    im.initialPut("line", new Int64Value(v.getLineNumber()));
                }
                if (v.getColumnNumber() != -1) {
                    im.initialPut("column", new Int64Value(v.getColumnNumber()));
                }
                if (v.getSystemId() != null) {
                    im.initialPut("systemId", new StringValue(v.getSystemId()));
                }
                if (v.getPublicId() != null) {
                    im.initialPut("publicId", new StringValue(v.getPublicId()));
                }
                if (v.getInvalidNode() != null) {
                    im.initialPut("node", v.getInvalidNode());
                }
                if (v.getPath() != null) {
                    // The path is reported in the form that uses namespace URIs instead of
                    // prefixes.
                    im.initialPut("path", new StringValue(v.getPath().getPathUsingUris()));
                }
                errors.add(im);
            }
            // The error maps keep the order in which failures were recorded.
            result.initialPut("errors", SequenceExtent.makeSequenceExtent(errors));
            return  new ZeroOrOne<MapItem>(result);
        }
    }
}
