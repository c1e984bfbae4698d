package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;

/**
 * This class represents a reference to an element declaration, attribute declaration,
 * or schema component. Such a reference is initially unresolved; it becomes bound
 * to an actual schema component when an ElementDecl, AttributeDecl, or SchemaComponent is
 * referenced from an AttributeUse, ElementParticle, or IdentityConstraint.
 *
 * <p>There are two kinds of ElementReference or AttributeReference: these are local elements
 * or attributes that reference a top-level element declaration, and element particles or
 * attribute uses that reference an element declaration or attribute declaration
 * in a global group or attribute group.</p>
 */

public class SimpleComponentReference extends SchemaStructure implements ComponentReference {

    // the QName of the target element or attribute

    private StructuredQName targetComponentName = null;
    /**
     * -1 marks the fingerprint as not yet allocated; getTargetFingerprint fills it on first use.
     */
    private int targetFingerprint = -1;

    /**
     * Once set, tryToResolve does nothing more, so a failed lookup is never retried.
     */
    private boolean dangling = false;    // true if the target cannot be resolved

    // the element or attribute declaration at the target of the reference

    protected SchemaComponent target;

    /**
     * Must be 801 or 802 for resolution; any other value makes tryToResolve throw
     * IllegalStateException.
     */
    protected int symbolSpace;

    /**
     * Allow subclasses access to the no-arg constructor
     */

    protected SimpleComponentReference() {
    }

    /**
     * This constructor is used when creating a reference to an element declaration
     * or attribute declaration in the form of a local element or local attribute
     * that references the element or attribute by name.
     *
     * @param name   the name of the element/attribute declaration being referenced
     * @param config the configuration
     */

    public SimpleComponentReference(int symbolSpace, StructuredQName name,
                                    EnterpriseConfiguration config) {
        this.setConfiguration(config);
        this.symbolSpace = symbolSpace;
        // The fingerprint is not allocated here; it is computed lazily from this name.
        setTargetComponentName(name);
    }

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Provide the name of the element/attribute declaration being referenced
     */

    public void setTargetComponentName(StructuredQName name) {
        this.targetComponentName = name;
    }

    /**
     * Get the name of the element/attribute declaration being referenced
     *
     * @return the name of the target component
     */

    public StructuredQName getTargetComponentName() {
        return targetComponentName;
    }

    public int getTargetFingerprint() {
        // Allocated once from the configuration's name pool and cached; needs the configuration
        // and target name set first.
        if (targetFingerprint == -1) {
            NamePool pool = getConfiguration().getNamePool();
            targetFingerprint = pool.allocateFingerprint(targetComponentName.getURI(), targetComponentName.getLocalPart());
        }
        return targetFingerprint;
    }

    /**
     * Get the symbol space of the component reference
     */

    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * Get the referenced target - that is, the global element or attribute declaration
     * to which this reference refers.
     *
     * @return the referenced target component
     */

    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            // Asking for an unresolved target fails rather than returning null.
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Set the referenced target.
     *
     * @param target the referenced target component (an element declaration or attribute declaration)
     */

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }


    /**
     * Looks first in the schema being compiled, then in the super schema; if neither has the
     * target the reference is marked dangling.
     */
    public void tryToResolve(SchemaCompiler compiler) {
        if (!dangling) {
            if (target == null) {
                // A target already set by setTarget is kept and no lookup is made.
                tryToResolve(compiler.getPreparedSchema());
            }
            if (target == null) {
                tryToResolve(compiler.getConfiguration().getSuperSchema());
            }
            if (target == null) {
                dangling = true;
            }
        }
    }

    /**
     * Overwrites target with the lookup result, which may be null when the name is absent from
     * this schema.
     */
    private void tryToResolve(PreparedSchema schema) {
        switch (symbolSpace) {
            case 801: // element declarations
                target = schema.getElementDecl(getTargetComponentName());
                return;
            case 802: // attribute declarations
                target = schema.getAttributeDecl(getTargetComponentName());
                return;
            default:
                throw new IllegalStateException();
        }
    }
    /**
     * Test whether the reference is dangling (unresolvable)
     *
     */


    public boolean isDangling() {
        return dangling;
    }


}
