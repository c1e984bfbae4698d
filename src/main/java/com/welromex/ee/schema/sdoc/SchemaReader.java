package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AllElementsSpaceStrippingRule;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * Reads a schema document into a tree of {@link SchemaElement} nodes and processes it, so that the
 * components it declares are held by the {@link SingleNamespaceSchema} of its xs:schema element.
 * The document passes through a {@link VersionControlFilter}, which drops the elements that the
 * <code>vc:</code> attributes exclude for the XSD version in use. Included, imported, redefined and
 * overridden schema documents are located with the pipeline's SchemaURIResolver (see
 * {@link #getSources}) and read in turn while the referring document is processed.
 */

public class SchemaReader {

    private SchemaReader() {
    }

    /**
     * Locate the schema document at a schema location
     *
     * @param baseURI                 the base URI against which the location is resolved
     * @param schemaLocation          the location of the schema document
     * @param pipe                    the pipeline configuration
     * @param expectedTargetNamespace the target namespace sought, or null
     * @return the source of the schema document, or null if none is available
     * @throws SchemaException if the resolver fails
     */

    public static Source getSource(String baseURI, String schemaLocation, PipelineConfiguration pipe,
                                   String expectedTargetNamespace) throws SchemaException {
        Source[] sources = getSources(baseURI, new String[]{schemaLocation}, pipe, expectedTargetNamespace);
        return sources.length == 0 ? null : sources[0];
    }

    /**
     * Locate the schema documents at a set of schema locations, using the SchemaURIResolver of the
     * pipeline (the one its creator set), or else that of the configuration
     *
     * @param baseURI                 the base URI against which the locations are resolved
     * @param schemaLocations         the locations of the schema documents
     * @param pipe                    the pipeline configuration
     * @param expectedTargetNamespace the target namespace sought, or null
     * @return the sources of the schema documents; empty if none is available
     * @throws SchemaException if the resolver fails
     */

    public static Source[] getSources(String baseURI, String[] schemaLocations, PipelineConfiguration pipe,
                                      String expectedTargetNamespace) throws SchemaException {
        SchemaURIResolver resolver = pipe.getSchemaURIResolver();
        if (resolver == null) {
            resolver = ((EnterpriseConfiguration) pipe.getConfiguration()).getSchemaURIResolver();
        }
        try {
            Source[] sources = resolver.resolve(expectedTargetNamespace, baseURI, schemaLocations);
            return sources == null ? new Source[0] : sources;
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Read and process a schema document. The components it declares (and those of the documents
     * it includes, imports, redefines or overrides) are gathered in the schema of its xs:schema
     * element; the caller validates them with {@link SchemaCompiler#validate(SchemaDocument)}.
     * A compiled schema (SCM) document is returned unprocessed.
     *
     * @param source   the schema document; this may be a NodeInfo for an inline schema
     * @param compiler the schema compiler
     * @param pipe     the pipeline configuration
     * @param referrer the xs:include, xs:import, xs:redefine or xs:override element that refers to
     *                 this document, or null for a document read in its own right
     * @return the schema document
     * @throws SchemaException if the document cannot be read or is not a schema document
     */

    public static SchemaDocument read(Source source, SchemaCompiler compiler, PipelineConfiguration pipe,
                                      SchemaElement referrer) throws SchemaException {
        if (compiler.getPipelineConfiguration() == null) {
            compiler.setPipelineConfiguration(pipe);
        }
        LinkedTreeBuilder builder = new LinkedTreeBuilder(pipe);
        builder.setNodeFactory(NODE_FACTORY);
        builder.setLineNumbering(true);
        builder.setSystemId(source.getSystemId());
        VersionControlFilter filter = new VersionControlFilter(compiler, builder);
        StartTagBuffer startTag = new StartTagBuffer(filter);
        filter.setStartTagBuffer(startTag);
        ParseOptions options = new ParseOptions(pipe.getParseOptions());
        options.setLineNumbering(true);
        options.setSchemaValidationMode(Validation.SKIP);
        // whitespace between the elements of a schema document is not content
        options.setSpaceStrippingRule(AllElementsSpaceStrippingRule.getInstance());
        try {
            Sender.send(source, startTag, options);
        } catch (XPathException e) {
            Throwable cause = e.getException();
            if (cause instanceof IOException) {
                throw new SchemaException("Cannot read schema document " + source.getSystemId() + ": " + cause.getMessage(), cause);
            }
            throw new SchemaException(e);
        }
        DocumentImpl doc = (DocumentImpl) builder.getCurrentRoot();
        builder.reset();
        SchemaDocument schemaDocument = new SchemaDocument(doc);
        if (schemaDocument.isCompiledSchemaDocument()) {
            return schemaDocument;
        }
        XSDSchema schema = schemaDocument.getXSDSchema();
        if (schema == null) {
            ElementImpl root = doc.getDocumentElement();
            throw new SchemaException("The outermost element of a schema document must be xs:schema; found " +
                    (root == null ? "no element" : root.getDisplayName()), root == null ? null : root.saveLocation());
        }
        process(schema, compiler, referrer, source.getSystemId());
        return schemaDocument;
    }

    /**
     * Process the tree of a schema document: prepare the attributes of every element, validate the
     * elements, then link the components of child elements into those of their parents
     */

    private static void process(XSDSchema schema, SchemaCompiler compiler, SchemaElement referrer, String systemId)
            throws SchemaException {
        String targetNamespace = schema.getAttributeValue("", "targetNamespace");
        if (targetNamespace == null) {
            targetNamespace = referrer == null || referrer instanceof XSDImport ? "" : referrer.getXSDSchema().getTargetNamespace();
        }
        schema.setSchemaCompiler(compiler);
        schema.setReferrer(referrer);
        schema.setSchema(new SingleNamespaceSchema(compiler.getConfiguration(), targetNamespace));
        if (systemId != null) {
            compiler.setBeingRead(systemId);
        }
        prepareSubtree(schema);
        schema.validateSubtree(compiler);
        postValidateSubtree(schema, compiler);
        if (systemId != null) {
            compiler.markAsRead(systemId, schema);
        }
    }

    private static void prepareSubtree(SchemaElement element) throws SchemaException {
        element.prepareAttributes();
        AxisIterator kids = element.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof SchemaElement) {
                prepareSubtree((SchemaElement) child);
            }
        }
    }

    private static void postValidateSubtree(SchemaElement element, SchemaCompiler compiler) throws SchemaException {
        if (element instanceof UnknownElement) {
            return;
        }
        AxisIterator kids = element.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof SchemaElement) {
                postValidateSubtree((SchemaElement) child, compiler);
            }
        }
        element.postValidate(compiler);
    }

    /**
     * Make the schema element object for an element of a schema document
     *
     * @param parent the parent node
     * @param name   the element name
     * @return a new, uninitialised element
     */

    private static SchemaElement makeSchemaElement(NodeInfo parent, NodeName name) {
        if (parent instanceof UnknownElement) {
            // the content of xs:appinfo, xs:documentation and unrecognized elements is not schema
            // content, except a saxon:param (a schema parameter) in the xs:appinfo of an annotation
            // of xs:schema
            UnknownElement appinfo = (UnknownElement) parent;
            if (name.hasURI(NamespaceConstant.SAXON) && name.getLocalPart().equals("param") &&
                    appinfo.getLocalPart().equals("appinfo") && appinfo.getParent() instanceof XSDAnnotation &&
                    appinfo.getParent().getParent() instanceof XSDSchema) {
                return new XSDParam();
            }
            return new UnknownElement();
        }
        if (name.hasURI(NamespaceConstant.SAXON) && name.getLocalPart().equals("preprocess")) {
            return new XSDFacet();
        }
        if (!name.hasURI(NamespaceConstant.SCHEMA)) {
            return new UnknownElement();
        }
        switch (name.getLocalPart()) {
            case "all":
            case "choice":
            case "sequence":
                return new XSDCompositor();
            case "alternative":
                return new XSDAlternative();
            case "annotation":
                return new XSDAnnotation();
            case "any":
                return new XSDAny();
            case "anyAttribute":
                return new XSDAnyAttribute();
            case "assert":
            case "assertion":
                return new XSDAssert();
            case "attribute":
                return new XSDAttribute();
            case "attributeGroup":
                return new XSDAttributeGroup();
            case "complexContent":
                return new XSDComplexContent();
            case "complexType":
                return new XSDComplexType();
            case "defaultOpenContent":
                return new XSDDefaultOpenContent();
            case "element":
                return new XSDElement();
            case "enumeration":
            case "explicitTimezone":
            case "fractionDigits":
            case "length":
            case "maxExclusive":
            case "maxInclusive":
            case "maxLength":
            case "minExclusive":
            case "minInclusive":
            case "minLength":
            case "pattern":
            case "totalDigits":
            case "whiteSpace":
                return new XSDFacet();
            case "extension":
                return new XSDExtension();
            case "field":
            case "selector":
                return new XSDFieldOrSelector();
            case "group":
                return new XSDGroup();
            case "import":
                return new XSDImport();
            case "include":
                return new XSDInclude();
            case "key":
            case "keyref":
            case "unique":
                return new XSDIdentityConstraint();
            case "list":
                return new XSDList();
            case "notation":
                return new XSDNotation();
            case "openContent":
                return new XSDOpenContent();
            case "override":
                return new XSDOverride();
            case "redefine":
                return new XSDRedefine();
            case "restriction":
                return new XSDRestriction();
            case "schema":
                return new XSDSchema();
            case "simpleContent":
                return new XSDSimpleContent();
            case "simpleType":
                return new XSDSimpleType();
            case "union":
                return new XSDUnion();
            default:
                // includes xs:appinfo and xs:documentation, whose content is not examined
                return new UnknownElement();
        }
    }

    /**
     * The node factory that builds schema documents as trees of SchemaElement nodes
     */

    private static final NodeFactory NODE_FACTORY = new NodeFactory() {
        @Override
        public ElementImpl makeElementNode(NodeInfo parent, NodeName name, SchemaType type, boolean isNilled,
                                           AttributeCollectionImpl attributes, NamespaceBinding[] namespaces,
                                           int namespacesUsed, PipelineConfiguration pipe, Location location,
                                           int sequenceNumber) {
            SchemaElement element = makeSchemaElement(parent, name);
            element.setNamespaceDeclarations(namespaces, namespacesUsed);
            element.initialise(name, type, attributes, parent, sequenceNumber);
            element.setLocation(location.getSystemId(), location.getLineNumber(), location.getColumnNumber());
            return element;
        }

        @Override
        public TextImpl makeTextNode(NodeInfo parent, CharSequence content) {
            return new TextImpl(content.toString());
        }
    };
}
