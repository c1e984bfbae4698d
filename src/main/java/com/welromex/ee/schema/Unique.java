package com.welromex.ee.schema;

/**
 * An xs:unique identity constraint: within the scope of the element that carries it, the combined
 * field values of the selected nodes that have a value for every field must be unique.
 */
public class Unique extends IdentityConstraint {

    /**
     * Get a description of the kind of constraint, for use in diagnostics and in the exported
     * component model
     *
     * @return "unique"
     */

    public String getConstraintCategory() {
        return "unique";
    }
}
