package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:complexContent element in a complex type: its xs:extension or xs:restriction child
 * supplies the base type and the content.
 */

public class XSDComplexContent extends SchemaElement {

    /**
     * Read the attributes; a mixed attribute here overrides that of the complex type
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "mixed"});
        processId();
        String mixed = atts.getValue("", "mixed");
        if (mixed != null && getParent() instanceof XSDComplexType) {
            ((XSDComplexType) getParent()).getComplexType().setMixed(processBoolean("mixed", mixed));
        }
    }

    /**
     * Check the content: an optional annotation followed by xs:restriction or xs:extension
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    // 578 annotation, 616 restriction, 593 extension
    private static final int[][] stateTerms = {{578, 616, 593}, {616, 593}, {}};
    private static final int[][] stateTargets = {{1, 2, 2}, {2, 2}, {}};

    @Override
    protected boolean isFinalState(int state) {
        return state == 2;
    }
}
