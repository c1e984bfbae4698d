package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A keyref within an identity constraint, with reference to its target key or unique element.
 */

public class KeyRef extends IdentityConstraint implements ComponentReference {

    private StructuredQName targetQName;
    private IdentityConstraint target;
    private boolean dangling = false;

    public KeyRef() {
    }

    /**
     * Constructor with configuration and target component name
     *
     * @param config the configuration
     * @param refer  the name of the key/unique constraint that this keyref refers to
     */

    public KeyRef(EnterpriseConfiguration config, StructuredQName refer) {
        setConfiguration(config);
        setTargetComponentName(refer);
    }

    /**
     * Get a description of the kind of constraint, for use in diagnostics
     * @return  "keyref"
     */

    public String getConstraintCategory() {
        return "keyref";
    }

    /**
     * Get the name of the target component
     * @return the qualified name
     */

    public StructuredQName getTargetComponentName() {
        return targetQName;
    }

    public void setTargetComponentName(StructuredQName target) {
        targetQName = target;
    }

    /**
     * @param key the key to which this keyref refers
     */

    public void setTargetKey(IdentityConstraint key) {
        // Sets the target directly without a lookup and without changing the dangling flag.
        target = key;
    }

    @Override
    public void tryToResolve(SchemaCompiler compiler) {
        // Unlike IdentityConstraintReference, a lookup always replaces the current target even if
        // one is already set.
        if (!dangling) {
            target = compiler.getPreparedSchema().getIdentityConstraint(getTargetComponentName());
            if (target == null) {
                target = compiler.getConfiguration().getSuperSchema().getIdentityConstraint(getTargetComponentName());
            }
            if (target == null) {
                dangling = true;
            }
        }
    }

    public boolean isResolved() {
        return target != null;
    }

    public boolean isDangling() {
        return dangling;
    }

    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    public int getSymbolSpace() {
        return 807;
    }

    /**
     * Fixup an identity constraint
     *
     * @param compiler the schema compiler
     * @return false if validation fails
     * @throws net.sf.saxon.type.SchemaException
     *          if reference fix up exception occurs
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == ValidationStatus.UNVALIDATED) {
            setFixupStatus(ValidationStatus.VALIDATING);
            // Marking the status VALIDATING before resolving makes the check below skip the work
            // if fixup is entered again during resolution.
            IdentityConstraint k = (IdentityConstraint) PreparedSchema.validateReference(this, compiler, false);
            if (k == null) {
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            } else if (k instanceof KeyRef) {
                compiler.error("The key reference " + Err.wrap(getTargetComponentName().getDisplayName()) + " refers to a key reference, not to a key or unique constraint", this);
                // The target is cleared so isResolved reports false for this invalid reference.
                target = null;
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }
            // The target is fixed up too, so it is ready before this keyref is used.
            k.fixup(compiler);
        }
        setFixupStatus(ValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Check an identity constraint for validity.
     *
     * @param compiler the schema compiler
     * @return true if the reference is valid
     * @throws net.sf.saxon.type.SchemaException
     *          if reference validation exception occurs
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Later errors are reported even if the common checks fail, so every problem is listed in
        // one pass.
        boolean result = super.validate(compiler);
        // Re-attempt resolution, because the target key may have become available since fixup
        tryToResolve(compiler);
        if (target == null) {
            compiler.error("Identity constraint " + Err.wrap(getTargetComponentName().getDisplayName()) + " is referenced, but has not been declared", this);
            result = false;
        } else if (target instanceof KeyRef) {
            compiler.error("The key reference " + Err.wrap(getTargetComponentName().getDisplayName()) + " refers to a key reference, not to a key or unique constraint", this);
            result = false;
        } else {
            // Values are compared position by position, so a keyref with 2 fields can only
            // reference a key with exactly 2.
            int fieldsWantedInKey = target.getFields().size();
            int fieldsLeft = getFields().size();
            if (fieldsLeft != fieldsWantedInKey) {
                compiler.error("The key reference " + Err.wrap(getTargetComponentName().getDisplayName()) +
                        " has a different number of fields from the identity constraint that it references", this);
                result = false;
            }
        }
        return result;
    }

}
