package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:list element in a schema document. The item type is named by the itemType attribute or
 * defined by an xs:simpleType child.
 */

public class XSDList extends SchemaElement {

    private SimpleTypeDefinition typeDefinition;

    /**
     * Read the attributes and make the enclosing simple type a list type
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "itemType"});
        processId();
        typeDefinition.setDerivationMethodName("list");
        String itemType = atts.getValue("", "itemType");
        if (itemType != null) {
            try {
                typeDefinition.setItemTypeReference(new TypeReference(getFingerprint(itemType, 0), getConfiguration(), this));
            } catch (SchemaException e) {
                error(e.getMessage());
            }
        }
    }

    /**
     * Check the content: an optional annotation and an optional simpleType, which must be present
     * if and only if there is no itemType attribute
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
        boolean hasSimpleType = getChildElement(XSDSimpleType.class) != null;
        boolean hasItemType = getAttributeValue("", "itemType") != null;
        if (hasSimpleType && hasItemType) {
            mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
        } else if (!hasSimpleType && !hasItemType) {
            error("An xs:list element must have either an itemType attribute or an xs:simpleType child");
        }
    }

    private static final int[][] stateTerms = {{578, 621}, {621}, {}};
    private static final int[][] stateTargets = {{1, 2}, {2}, {}};

    @Override
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Take the item type from an inline xs:simpleType child
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        XSDSimpleType child = getChildElement(XSDSimpleType.class);
        if (child != null && getAttributeValue("", "itemType") == null) {
            SimpleTypeDefinition itemType = child.getSimpleTypeDefinition();
            typeDefinition.setItemTypeReference(makeInlineTypeReference(itemType, child));
        }
    }
}
