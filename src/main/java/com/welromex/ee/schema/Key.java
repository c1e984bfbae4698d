package com.welromex.ee.schema;

/**
 * An xs:key identity constraint: within the scope of the element that carries it, every node the
 * selector selects must have a value for each field, and the combined field values must be unique.
 */
public class Key extends IdentityConstraint {

    /**
     * Get a description of the kind of constraint, for use in diagnostics and in the exported
     * component model
     *
     * @return "key"
     */

    public String getConstraintCategory() {
        return "key";
    }
}
