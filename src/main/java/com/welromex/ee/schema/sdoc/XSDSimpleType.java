package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:simpleType element in a schema document: a named simple type at the top level, or an
 * anonymous one within an element, attribute, list, union, restriction or alternative.
 */

public class XSDSimpleType extends SchemaElement {

    private SimpleTypeDefinition typeDefinition;

    private static final int FINAL_ALLOWED =
            SchemaType.DERIVATION_RESTRICTION | SchemaType.DERIVATION_LIST | SchemaType.DERIVATION_UNION;

    /**
     * Read the attributes and create the simple type definition
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        boolean topLevel = isTopLevel(true);
        if (topLevel) {
            allowAttributes(atts, new String[]{"id", "name", "final"});
        } else {
            allowAttributes(atts, new String[]{"id"});
        }
        processId();
        typeDefinition = new SimpleTypeDefinition(getConfiguration());
        typeDefinition.setLocator(this);
        typeDefinition.setSchemaDocumentURI(getSystemId());
        nameTypeDefinition(typeDefinition, atts.getValue("", "name"), topLevel, "xs:simpleType");
        String finalAtt = atts.getValue("", "final");
        if (finalAtt != null) {
            typeDefinition.setFinalProhibitions(parseFinalOrBlock("final", finalAtt, FINAL_ALLOWED));
        } else {
            typeDefinition.setFinalProhibitions(getXSDSchema().getFinalDefault() & FINAL_ALLOWED);
        }
    }

    /**
     * Check the content: an optional annotation followed by one of restriction, list or union
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    private static final int[][] stateTerms = {{578, 616, 602, 624}, {616, 602, 624}, {}};
    private static final int[][] stateTargets = {{1, 2, 2, 2}, {2, 2, 2}, {}};

    @Override
    protected boolean isFinalState(int state) {
        return state == 2;
    }

    /**
     * Get the simple type definition built from this element
     *
     * @return the simple type definition
     * @throws SchemaException if the definition has not been created
     */

    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        if (typeDefinition == null) {
            throw new SchemaException("The simple type definition has not been prepared", saveLocation());
        }
        return typeDefinition;
    }
}
