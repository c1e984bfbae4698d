package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:extension element within xs:simpleContent or xs:complexContent: the complex type is
 * derived by extension from the base type, adding the attributes (and, for complex content, the
 * content model) written here.
 */

public class XSDExtension extends SchemaElement {

    /**
     * Read the attributes and set the base type of the complex type
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"base", "id"});
        processId();
        XSDComplexType ct = getContainingComplexType();
        String base = atts.getValue("", "base");
        if (ct == null) {
            return;
        }
        if (base == null) {
            error("The base attribute of xs:extension is required");
            return;
        }
        int fp;
        try {
            fp = getFingerprint(base, 0);
        } catch (SchemaException e) {
            error(e.getMessage());
            return;
        }
        ct.getComplexType().setBaseTypeReference(new TypeReference(fp, getConfiguration(), this));
        ct.getComplexType().setDerivationMethod(SchemaType.DERIVATION_EXTENSION);
        if (getParent() instanceof XSDSimpleContent) {
            // the content type is that of the base type: a simple type, or the simple content of a complex type
            ct.getSimpleContentDefinition().setBaseTypeReference(new TypeReference(fp, getConfiguration(), this));
        }
    }

    /**
     * Check the content, which depends on whether the extension is of simple or complex content
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (getParent() instanceof XSDSimpleContent) {
            checkContentModel(SIMPLE_TERMS, SIMPLE_TARGETS, false);
        } else {
            checkContentModel(COMPLEX_TERMS, COMPLEX_TARGETS, false);
        }
    }

    // 578 annotation, 584 attribute, 585 attributeGroup, 580 anyAttribute, 582 assert
    static final int[][] SIMPLE_TERMS = {{578, 584, 585, 580, 582}, {584, 585, 580, 582}, {582}};
    static final int[][] SIMPLE_TARGETS = {{1, 1, 1, 2, 2}, {1, 1, 2, 2}, {2}};
    // and 612 openContent, 596 group, 576 all, 586 choice, 619 sequence
    static final int[][] COMPLEX_TERMS = {
            {578, 612, 596, 576, 586, 619, 584, 585, 580, 582},
            {612, 596, 576, 586, 619, 584, 585, 580, 582},
            {596, 576, 586, 619, 584, 585, 580, 582},
            {584, 585, 580, 582},
            {582}};
    static final int[][] COMPLEX_TARGETS = {
            {1, 2, 3, 3, 3, 3, 3, 3, 4, 4},
            {2, 3, 3, 3, 3, 3, 3, 4, 4},
            {3, 3, 3, 3, 3, 3, 4, 4},
            {3, 3, 4, 4},
            {4}};

    @Override
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Add the content written here to the complex type
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        XSDComplexType ct = getContainingComplexType();
        if (ct != null) {
            ct.addContent(this);
        }
    }
}
