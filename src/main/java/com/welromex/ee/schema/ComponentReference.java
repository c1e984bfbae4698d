package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;

/**
 * Interface implemented by references to schema components, which are resolved during the fixup phase
 */

public interface ComponentReference extends Location {
    /**
     * Get the configuration
     * @return the configuration
     */
    EnterpriseConfiguration getConfiguration();

    /**
     * Try to resolve the name of the component referred to, by looking it up in the schema.
     * If the component cannot be found, do nothing
     * @param compiler the schema compiler
     */

    void tryToResolve(SchemaCompiler compiler);

    /**
     * Ask if the component reference has been successfully resolved, that is, if the component
     * has been retrieved
     * @return true if the component has already been retrieved, otherwise false
     */
    boolean isResolved();

    /**
     * Ask if this is a "dangling" reference, meaning a reference to a component
     * that cannot be found
     *
     * @return true if the component reference has already been resolved and found to be a dangling
     *         reference
     */

    boolean isDangling();

    /**
     * Return the target of the reference
     * @return the component to which this is a reference
     * @exception net.sf.saxon.type.MissingComponentException:
     *         Attempt to resolve a dangling reference
     */
    SchemaComponent getTarget() throws MissingComponentException;

    /**
     * Get the name of the component referred to
     *
     * @return the name of the target component
     */
    StructuredQName getTargetComponentName();

    /**
     * The symbol space identifies the kind of component the target name is resolved against.
     * Element particles and attribute uses set different values.
     */
    int getSymbolSpace();
}
