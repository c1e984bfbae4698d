package com.welromex.serialize;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.sort.GenericSorter;
import net.sf.saxon.expr.sort.Sortable;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
* Namespace sorter: buffers the namespace declarations of each element and
 * passes them to the output sorted alphabetically by prefix; all other events
 * are passed through unchanged.
 */

public class NamespaceSorter extends ProxyReceiver implements Sortable {

    // Buffered namespace bindings for sorting:
    private List<NamespaceBinding> namespaces = new ArrayList<NamespaceBinding>();

    /**
     * Constructor
     * @param next Destination Receiver to receive sorted namespace declarations
     */

    public NamespaceSorter(Receiver next) {
        super(next);
    }

    /**
     * startElement
     */

    public void startElement(NodeName elemName, SchemaType typeCode,
                             Location location, int properties) throws XPathException {
        // Clears the buffer left over from the previous element, so that declarations are never
        // carried over from one element to the next.
        namespaces.clear();
        super.startElement(elemName, typeCode, location, properties);
    }

    /**
     * Handle a namespace declaration/undeclaration.
     */

    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        // Declarations are only buffered here and are not passed on; they reach the next receiver
        // in startContent, after all of them for this element have been collected.
        for (NamespaceBinding n : namespaceBindings) {
            namespaces.add(n);
        }
    }

    /**
     * Output the buffered namespace declarations in sorted order
     */

    public void startContent() throws XPathException {
        // Sorting needs at least two entries. The sort range is the half-open interval from 0 to
        // size.
        if (namespaces.size() > 1) {
            GenericSorter.quickSort(0, namespaces.size(), this);
        }
        for (NamespaceBinding n : namespaces) {
            // Each binding is passed on one at a time, in sorted order, before startContent is
            // forwarded, so the output still sees every declaration before the element content.
            nextReceiver.namespace(n, 0);
        }
        super.startContent();
    }

    // methods of the Sortable interface:

    /**
     * Compare two namespace bindings by prefix
     */

    public int compare(int a, int b) {
        String p1 = namespaces.get(a).getPrefix();
        String p2 = namespaces.get(b).getPrefix();
        // Plain String ordering by UTF-16 code unit. The empty default-namespace prefix sorts
        // before any named prefix.
        return p1.compareTo(p2);
    }

    /**
     * Swap two namespace bindings
     */

    public void swap(int a, int b) {
        NamespaceBinding temp = namespaces.get(a);
        namespaces.set(a, namespaces.get(b));
        namespaces.set(b, temp);
    }


}
