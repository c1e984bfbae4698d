package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;

/**
 * This class represents an action that inserts an attribute node into
 * an existing element node. It is an error if the element already has an
 * attribute with the same name.
 */

public class InsertAttributeAction extends PendingUpdateAction {

    private NodeInfo element;
    NodeName name;
    SimpleType typeCode;
    CharSequence value;
    int properties;

    public InsertAttributeAction(NodeInfo element, NodeName name, SimpleType typeCode,
                                 CharSequence value, int properties) {
        this.element = element;
        // The name is normalised by fixNodeName once, at construction; getAttributeName returns
        // that normalised form.
        this.name = fixNodeName(name);
        this.typeCode = typeCode;
        this.value = value;
        this.properties = properties;
    }

    /**
     * Apply this pending update action
     */

    @Override
    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        // The mutability check happens at apply time rather than in the constructor, so a bad
        // target fails only when the list is applied.
        if (!(element instanceof MutableNodeInfo)) {
            throw new XPathException("Attempting to update a non-updateable element");
        }
        // The duplicate check is against the element as it stands at apply time, so an attribute
        // added earlier in the same list also triggers XUDY0021.
        if (element.getAttributeValue(name.getURI(), name.getLocalPart()) != null) {
            throw new XPathException(
                    "Attempt to insert an attribute " + name.getDisplayName() +
                            " that is already present on the target element", "XUDY0021");
        }
        // The root is recorded before the attribute is added; if addAttribute throws, the tree is
        // still listed as affected.
        affectedRootSet.add(element.getRoot());
        ((MutableNodeInfo) element).addAttribute(name, typeCode, value, properties);
        ((MutableNodeInfo) element).removeTypeAnnotation();
    }

    /**
     * Get the target node
     */

    @Override
    public NodeInfo getTargetNode() {
        return element;
    }

    public NodeName getAttributeName() {
        return name;
    }

    public SimpleType getNewTypeCode() {
        return typeCode;
    }

    public CharSequence getNewStringValue() {
        return value;
    }

    /**
     * Get the phase in which this update action must be performed.
     *
     * @return the phase in which the action should be performed (always 2)
     */

    @Override
    public int getApplyPhase() {
        return 2;
    }
}
