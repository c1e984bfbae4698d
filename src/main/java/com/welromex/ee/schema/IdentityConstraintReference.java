package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;

/**
 * A component reference to an IdentityConstraint, which is used to connect together the three kinds of identity constraint
 * (unique, key, and keyref) that in the construction model are represented as distinct objects.
 */

public class IdentityConstraintReference extends SchemaStructure implements ComponentReference {
    private StructuredQName targetQName;
    private boolean dangling;
    private IdentityConstraint target;
    /**
     * Holds one of the kind codes documented on getExpectedKindOfConstraint; setTarget overwrites
     * it with the actual kind of the target.
     */
    private int expectedKind;

    public IdentityConstraintReference() {
    }

    public IdentityConstraintReference(StructuredQName targetQName, int kind, EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        this.targetQName = targetQName;
        expectedKind = kind;
        // The locator is optional; when it is null the reference keeps whatever location it
        // already had.
        if (locator != null) {
            setLocator(locator);
        }
    }

    /**
     * Get the kind of identity constraint referenced by this component reference
     *
     * @return the expected kind of constraint: 599 (key), 600 (keyref), or 625 (unique)
     */

    public int getExpectedKindOfConstraint() {
        return expectedKind;
    }

    public boolean isResolved() {
        return target != null;
    }

    public boolean isDangling() {
        return dangling;
    }

    public void setTarget(IdentityConstraint target) {
        this.target = target;
        // The name and kind are taken from the target, so a resolved reference always reports the
        // target's own name.
        targetQName = target.getConstraintName();
        if (target instanceof Key) {
            expectedKind = 599;
        } else if (target instanceof Unique) {
            expectedKind = 625;
        } else if (target instanceof KeyRef) {
            expectedKind = 600;
        }
    }

    public StructuredQName getTargetComponentName() {
        return targetQName;
    }

    public int getSymbolSpace() {
        // Identity constraints use their own symbol space, so a key can share a name with a type
        // or element without a clash.
        return 807;
    }

    public IdentityConstraint getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    public void tryToResolve(SchemaCompiler compiler) {
        // Once marked dangling, the reference is never looked up again, so a constraint added
        // later will not be found through this object.
        if (!dangling) {
            if (target == null) {
                // The schema being compiled is searched before the configuration's super schema,
                // so a local declaration wins over an existing one with the same name.
                target = compiler.getPreparedSchema().getIdentityConstraint(getTargetComponentName());
            }
            if (target == null) {
                target = getConfiguration().getSuperSchema().getIdentityConstraint(getTargetComponentName());
            }
            if (target == null) {
                dangling = true;
            }
        }
    }



}
