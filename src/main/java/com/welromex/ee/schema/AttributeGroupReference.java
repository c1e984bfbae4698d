package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;

/**
 * A reference by name to an attribute group definition: an xs:attributeGroup ref="..." within a
 * complex type or another attribute group, or the defaultAttributes of a schema document.
 */
public class AttributeGroupReference extends SchemaStructure implements ComponentReference {

    private final StructuredQName targetName;
    private AttributeGroupDecl target;
    private boolean dangling = false;

    /**
     * Create a reference
     *
     * @param config     the configuration
     * @param targetName the name of the attribute group referred to
     */

    public AttributeGroupReference(EnterpriseConfiguration config, StructuredQName targetName) {
        setConfiguration(config);
        this.targetName = targetName;
    }

    public StructuredQName getTargetComponentName() {
        return targetName;
    }

    /**
     * Get the symbol space of attribute group definitions
     *
     * @return 805
     */

    public int getSymbolSpace() {
        return 805;
    }

    public boolean isResolved() {
        return target != null;
    }

    public boolean isDangling() {
        return dangling;
    }

    /**
     * Set the attribute group referred to
     *
     * @param group the attribute group
     */

    public void setTarget(AttributeGroupDecl group) {
        target = group;
    }

    /**
     * Get the attribute group referred to
     *
     * @return the attribute group
     * @throws MissingComponentException if the reference has not been resolved
     */

    public AttributeGroupDecl getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Look the attribute group up in the schema being compiled, then in the schemas already loaded
     *
     * @param compiler the schema compiler
     */

    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null && !dangling) {
            if (compiler.getPreparedSchema() != null) {
                target = compiler.getPreparedSchema().getAttributeGroup(targetName);
            }
            if (target == null) {
                target = getConfiguration().getSuperSchema().getAttributeGroup(targetName);
            }
            dangling = target == null;
        }
    }
}
