package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.Unique;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:key, xs:unique or xs:keyref element in a schema document: the definition of an identity
 * constraint (name attribute), or in XSD 1.1 a reference to one defined elsewhere (ref attribute).
 */

public class XSDIdentityConstraint extends SchemaElement {

    private IdentityConstraint constraint;
    private IdentityConstraintReference reference;

    /**
     * Read the attributes and create the identity constraint
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        boolean isKeyRef = getLocalPart().equals("keyref");
        allowAttributes(atts, isKeyRef ? new String[]{"id", "name", "ref", "refer"} : new String[]{"id", "name", "ref"});
        processId();
        checkMutuallyExclusiveAttributes("name", "ref");
        String name = atts.getValue("", "name");
        String ref = atts.getValue("", "ref");
        int kind = getFingerprint();
        if (ref != null) {
            try {
                reference = new IdentityConstraintReference(getComponentName(ref, 0), kind, getConfiguration(), this);
            } catch (SchemaException e) {
                error(e.getMessage());
            }
            return;
        }
        if (name == null) {
            error("An identity constraint must have either a name or a ref attribute");
            return;
        }
        name = processName(name);
        StructuredQName qName = new StructuredQName("", getXSDSchema().getTargetNamespace(), name);
        if (isKeyRef) {
            String refer = atts.getValue("", "refer");
            if (refer == null) {
                error("The refer attribute of xs:keyref is required");
                return;
            }
            try {
                constraint = new KeyRef(getConfiguration(), getComponentName(refer, 0));
            } catch (SchemaException e) {
                error(e.getMessage());
                return;
            }
        } else {
            constraint = getLocalPart().equals("key") ? new Key() : new Unique();
            constraint.setConfiguration(getConfiguration());
        }
        constraint.setLocator(this);
        constraint.setSchemaDocumentURI(getSystemId());
        constraint.setConstraintName(qName);
        reference = new IdentityConstraintReference(qName, kind, getConfiguration(), this);
        reference.setTarget(constraint);
    }

    /**
     * Check the content: annotation?, (selector, field+), where selector and fields are absent
     * for a reference
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (getAttributeValue("", "ref") != null) {
            if (compiler.getLanguageVersion() != 11) {
                error("The ref attribute of " + getDisplayName() + " requires XSD 1.1 to be enabled");
            }
            checkContentModel(new int[][]{{578}, {}}, new int[][]{{1}, {}}, false);
        } else {
            checkContentModel(stateTerms, stateTargets, false);
        }
    }

    // 578 annotation, 618 selector, 594 field
    private static final int[][] stateTerms = {{578, 618}, {618}, {594}, {594}};
    private static final int[][] stateTargets = {{1, 2}, {2}, {3}, {3}};

    @Override
    protected boolean isFinalState(int state) {
        return getAttributeValue("", "ref") != null || state == 3;
    }

    /**
     * Take the selector and fields from the child elements, and register the constraint in the schema
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (constraint == null) {
            return;
        }
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSDFieldOrSelector) {
                Object component = ((XSDFieldOrSelector) child).getFieldOrSelector();
                if (component instanceof IdentitySelector) {
                    constraint.setSelector((IdentitySelector) component);
                } else if (component instanceof IdentityField) {
                    constraint.addField((IdentityField) component);
                }
            }
        }
        if (getSchema().getIdentityConstraint(constraint.getConstraintName()) != null) {
            duplicate("identity constraint", constraint.getConstraintName().getDisplayName());
        } else {
            getSchema().addIdentityConstraint(constraint);
        }
    }

    /**
     * Get the reference to the identity constraint defined or referenced by this element, which
     * the containing element declaration holds
     *
     * @return the reference, or null if the element is in error
     */

    public IdentityConstraintReference getReference() {
        return reference;
    }
}
