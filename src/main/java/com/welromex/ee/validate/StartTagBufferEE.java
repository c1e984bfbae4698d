package com.welromex.ee.validate;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.Statistics;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * An extension of the StartTagBuffer that maintains the inheritable attributes
 * for the current element and its ancestors. It can also create an element node
 * representing the start tag (element plus namespaces plus attributes, including
 * inherited attributes).
 */

/*@NotThreadSafe*/
public class StartTagBufferEE extends StartTagBuffer {

    /**
     * One entry per open element, pushed in startElement and popped in endElement, so the stack
     * depth always matches the element nesting depth.
     */
    private Stack<AttributeCollection> stack = new Stack<AttributeCollection>();
    /**
     * Set once the first inheritable attribute is seen and never reset, so it can still be false
     * after a skeleton node has been built only when no inheritable attribute has ever been
     * reported.
     */
    private boolean empty = true;
    private NodeInfo elementNode;

    public StartTagBufferEE(Receiver next) {
        super(next);
    }

    @Override
    public void startElement(NodeName nameCode, SchemaType typeCode, Location location, int properties) throws XPathException {
        // Each element starts with the shared empty collection; a real collection is allocated
        // only if an inheritable attribute arrives for it.
        stack.push(AttributeCollectionImpl.EMPTY_ATTRIBUTE_COLLECTION);
        // Clears the cached skeleton so createSkeletonElementNode builds one for the new element.
        elementNode = null;
        super.startElement(nameCode, typeCode, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        stack.pop();
        super.endElement();
    }


    /**
     * Report inheritable attribute
     */

    public void notifyInheritableAttribute(NodeName nameCode, String value, Location location, int properties) {
        // Inheritable attributes attach to the innermost open element, so this must follow its
        // startElement.
        AttributeCollection atts = stack.peek();
        // The shared empty collection must not be modified, so replace it with
        // a new mutable collection to hold the attribute.
        if (atts == AttributeCollectionImpl.EMPTY_ATTRIBUTE_COLLECTION) {
            stack.pop();
            atts = new AttributeCollectionImpl(getConfiguration());
            stack.push(atts);
        }
        ((AttributeCollectionImpl) atts).addAttribute(
                nameCode, BuiltInAtomicType.UNTYPED_ATOMIC, value, location, properties);
        empty = false;
    }

    /**
     * Gather the inherited attributes
     *
     * @param atts the collection to which inherited attributes not already present are added
     */

    public void gatherInheritedAttributes(AttributeCollectionImpl atts) {
        // Walking from innermost to outermost means the nearest ancestor wins when several declare
        // the same attribute, because later duplicates are skipped by findByNodeName.
        for (int i = stack.size() - 1; i >= 0; i--) {
            AttributeCollection ac = stack.get(i);
            for (int j = 0; j < ac.getLength(); j++) {
                NodeName nc = ac.getNodeName(j);
                // Attributes already present, including the element's own, take precedence over
                // inherited ones.
                if (atts.findByNodeName(nc) == -1) {
                    atts.addAttribute(nc, BuiltInAtomicType.UNTYPED_ATOMIC, ac.getValue(j), ac.getLocation(j), ac.getProperties(j));
                }
            }
        }
    }

    public boolean hasInheritedAttributes() {
        return !empty;
    }

    /**
     * Create an untyped element node that represents the start tag of the current element,
     * with its namespaces and attributes (including any inherited attributes) but no children.
     * The node is cached until the next startElement event.
     *
     * @return the constructed element node.
     * @throws net.sf.saxon.trans.XPathException if a failure occurs
     */
    public NodeInfo createSkeletonElementNode() throws XPathException {
        if (elementNode == null) {
            int len = bufferedAttributes.getLength();
            TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
            builder.setSystemId(systemId);
            // Capacity hints: for example, 3 attributes and 1 namespace give room for 5 attributes
            // and 3 namespaces.
            Statistics stats = new Statistics(2, len + 2, namespacesSize + 2, 16);
            builder.setStatistics(stats);
            builder.open();
            builder.startElement(elementNameCode, Untyped.getInstance(), ExplicitLocation.UNKNOWN_LOCATION, 0);

            // add all the buffered namespaces
            for (int i = 0; i < namespacesSize; i++) {
                builder.namespace(namespaces[i], 0);
            }

            // add all the buffered attributes
            AttributeCollectionImpl allAttributes = bufferedAttributes;
            // The buffered collection is copied, or a new one made, so gathering inherited
            // attributes never adds them to the real start tag.
            if (hasInheritedAttributes()) {
                if (bufferedAttributes.getLength() == 0) {
                    allAttributes = new AttributeCollectionImpl(getConfiguration());
                } else {
                    allAttributes = AttributeCollectionImpl.copy(bufferedAttributes);
                }
                gatherInheritedAttributes(allAttributes);
            }

            for (int i = 0; i < allAttributes.getLength(); i++) {
                builder.attribute(allAttributes.getNodeName(i), BuiltInAtomicType.UNTYPED_ATOMIC,
                        allAttributes.getValue(i), ExplicitLocation.UNKNOWN_LOCATION, 0);
            }

            builder.startContent();
            builder.endElement();

            // the element has no children
            elementNode = builder.getCurrentRoot();
        }
        return elementNode;
    }

}
