package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;

/**
 * Replaces one attribute of an element by zero or more new attributes, all applied to the same
 * element.
 */
public class ReplaceAttributeAction extends PendingUpdateAction {

    private NodeInfo element;
    private NodeInfo oldAttribute;
    AttributeCollection newAttributes;

    public ReplaceAttributeAction(NodeInfo element,
                                  NodeInfo oldAttribute,
                                  AttributeCollection newAttributes) {
        this.element = element;
        this.oldAttribute = oldAttribute;
        this.newAttributes = newAttributes;
    }

    /**
     * Apply the pending update
     *
     * @param context the dynamic evaluation context
     * @param affectedRootSet a set into which all documents affected by the update are added
     */

    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        // Only mutable trees can be updated; any other element fails before anything is changed.
        if (!(element instanceof MutableNodeInfo)) {
            throw new XPathException("Attempting to update a non-updateable element");
        }
        affectedRootSet.add(element.getRoot());
        ((MutableNodeInfo)element).removeAttribute(oldAttribute);
        // The old attribute has already been removed at this point, so a replacement with the same
        // name passes the duplicate check below.
        int len = newAttributes.getLength();
        for (int i=0; i<len; i++) {
            NodeName name = newAttributes.getNodeName(i);
            SimpleType typeCode = newAttributes.getTypeAnnotation(i);
            CharSequence value = newAttributes.getValue(i);
            int properties = newAttributes.getProperties(i);
            // The check runs against the element as updated so far. A name repeated within
            // newAttributes is rejected, as is a name already present on the element.
            if (element.getAttributeValue(name.getURI(), name.getLocalPart()) != null) {
                throw new XPathException("Attempting to add an attribute that already exists");
            }
            ((MutableNodeInfo)element).addAttribute(name, typeCode, value, properties);
        }
        ((MutableNodeInfo)element).removeTypeAnnotation();
    }

    /**
     * For diagnostics (EXPLAIN function), get the target node of the action. May be null.
     */

    public NodeInfo getTargetNode() {
        return element;
    }

    public NodeInfo getOldAttribute() {
        return oldAttribute;
    }

    public AttributeCollection getNewAttributes() {
        return newAttributes;
    }

    /**
    * Get the relative order in which this action should be applied compared with other actions.
    */
    public int getApplyPhase() {
        // This is the same phase as ReplaceNodeAction.
        return 3;
    }
}
