package com.welromex.ee.schema;

import java.util.Stack;

import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * This interface is implemented by all user-defined components held within a schema
 */
public interface UserSchemaComponent extends SchemaComponent {

    /**
     * Do fixup of this component (resolving references to named components).
     *
     * @param compiler the schema compiler
     * @return true if all references have been resolved
     * @throws net.sf.saxon.type.SchemaException if the component is un-resolvable
     */

    boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check for circularities (used to generate specific error messages and to avoid looping later)
     * @param stack holds components in the structure currently being walked over, to detect circularities
     * @param compiler the schema compiler
     * @throws SchemaException if the component is un-resolvable
     * @throws net.sf.saxon.type.MissingComponentException if this component references a missing component
     */
    void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException, MissingComponentException;

    /**
     * Do validation of this component
     * @param compiler the schema compiler
     * @return true if the component is valid
     * @throws net.sf.saxon.type.SchemaException if the definition is invalid
     */

    boolean validate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Complete processing of this schema component. This operation will have been delegated to (invoked on) another
     * object from within the {@link SchemaCompiler#makeSchemaObjects(java.util.List)}
     * method. When this method is called, the global schema structure will be known to be complete: in particular,
     * it will be known that all references by name have been resolved.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if processing of the component fails
     */
    void elaborate(SchemaCompiler compiler) throws SchemaException;
}
