package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaException;

/**
 * Element representation for an XML Schema annotation element.
 */
public class XSDAnnotation extends SchemaElement {

    public XSDAnnotation() {
    }

    /**
     * Check the names and values of the attributes
     *
     * @throws net.sf.saxon.type.SchemaException
     *          if invalid
     */
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = new String[]{"id"};
        allowAttributes(atts, allowed);
        processId();

    }

    /**
     * Validate this element
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // iterate over the child axis
        AxisIterator iter = iterateAxis((byte) 3);
        NodeImpl child;
        while ((child = (NodeImpl) iter.next()) != null) {
            int fp = child.getFingerprint();
            // Only the two allowed child elements may appear; anything else, including another
            // annotation, is reported as illegal.
            if (fp != StandardNames.XS_APPINFO && fp != StandardNames.XS_DOCUMENTATION) {
                illegalElement(child);
            }
        }
    }

}
