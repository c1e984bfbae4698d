package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * Class to handle an element in a schema document that is not recognized.
 * It takes no action during preparation or validation.
 */


public class UnknownElement extends SchemaElement {

    /**
     * Attributes of an unrecognized element are not examined.
     */
    @Override
    public void prepareAttributes() throws SchemaException {

    }

    /**
     * Its children are not validated either.
     */
    @Override
    public void validateSubtree(SchemaCompiler compiler) {
        // no action
    }

    @Override
    public void validate(SchemaCompiler compiler) {
        // No action.
    }


}
