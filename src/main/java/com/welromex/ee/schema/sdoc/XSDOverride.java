package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An XSD 1.1 xs:override element in a schema document. The overridden document is transformed as
 * XSD 1.1 Part 1 section 4.2.5 defines, so that its components of the same kind and name as the
 * children of this element are replaced by them, and the transformed document is then read as if
 * it were included.
 */

public class XSDOverride extends SchemaElement {

    private XSDSchema overriddenDocument;

    /**
     * Read the attributes, then read and transform the overridden schema document
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        Source source = locateReplacedDocument("xs:override");
        if (source == null) {
            return;
        }
        String location = getAttributeValue("", "schemaLocation");
        SchemaCompiler compiler = getSchemaCompiler();
        PipelineConfiguration pipe = compiler.getPipelineConfiguration();
        NodeInfo document;
        try {
            document = getConfiguration().buildDocumentTree(source).getRootNode();
        } catch (XPathException e) {
            throw new SchemaException("Cannot read schema document " + location + ": " + e.getMessage(), e);
        }
        SchemaDocument transformed = compiler.doOverrideTransformation(document, this);
        SchemaDocument result = SchemaReader.read(transformed.getDocument().getRootNode(), compiler, pipe, this);
        overriddenDocument = result.getXSDSchema();
        checkReferencedDocument(overriddenDocument, location);
    }

    /**
     * Check the content: any number of annotation, simpleType, complexType, group, attributeGroup,
     * element, attribute and notation elements
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (compiler.getLanguageVersion() != 11) {
            error("xs:override requires XSD 1.1 to be enabled");
        }
        checkContentModel(stateTerms, stateTargets, false);
    }

    // 578 annotation, 621 simpleType, 588 complexType, 596 group, 585 attributeGroup, 591 element,
    // 584 attribute, 611 notation
    private static final int[][] stateTerms = {{578, 621, 588, 596, 585, 591, 584, 611}};
    private static final int[][] stateTargets = {{0, 0, 0, 0, 0, 0, 0, 0}};

    /**
     * Take over the components of the transformed document
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (overriddenDocument != null) {
            overriddenDocument.getSchema().copyTo(getSchema(), compiler);
        }
    }
}
