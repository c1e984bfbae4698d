package com.welromex.serialize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Attribute sorter: buffers the attributes of each element and passes them on in the order
 * that the serialization property {@code saxon:attribute-order} asks for. The property is a
 * whitespace-separated list of attribute names in Clark notation, in which "*" may appear once:
 * the attributes named before "*" come first, in the order listed, those named after it come
 * last, and all other attributes come in between, sorted by namespace URI and then by local
 * name (the order of canonical XML). Without "*", the attributes named come first. All other
 * events pass through unchanged.
 */

public class AttributeSorter extends ProxyReceiver {

    private static final int UNLISTED = 1_000_000;

    private Map<String, Integer> ranks = new HashMap<>();
    private List<PendingAttribute> attributes = new ArrayList<>();

    private final Comparator<PendingAttribute> order = (a, b) -> {
        int c = Integer.compare(rank(a.name), rank(b.name));
        if (c == 0) {
            c = a.name.getURI().compareTo(b.name.getURI());
        }
        if (c == 0) {
            c = a.name.getLocalPart().compareTo(b.name.getLocalPart());
        }
        return c;
    };

    /**
     * Create an attribute sorter
     *
     * @param next the receiver to which the sorted attributes are passed
     */

    public AttributeSorter(Receiver next) {
        super(next);
    }

    /**
     * Read the requested attribute order from the serialization properties
     *
     * @param props the serialization properties; {@code saxon:attribute-order} may be absent, in
     *              which case all attributes are sorted by namespace URI and local name
     */

    public void setOutputProperties(Properties props) {
        ranks.clear();
        String list = props.getProperty(SaxonOutputKeys.ATTRIBUTE_ORDER);
        if (list == null) {
            return;
        }
        int position = 0;
        StringTokenizer tokens = new StringTokenizer(list, " \t\r\n");
        while (tokens.hasMoreTokens()) {
            String name = tokens.nextToken();
            if (name.startsWith("{}")) {
                name = name.substring(2);
            }
            if (name.equals("*")) {
                position = UNLISTED + 1;
            } else if (!ranks.containsKey(name)) {
                ranks.put(name, position++);
            }
        }
    }

    private int rank(NodeName name) {
        Integer r = ranks.get(name.getStructuredQName().getClarkName());
        return r == null ? UNLISTED : r;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        attributes.clear();
        super.startElement(elemName, type, location, properties);
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        attributes.add(new PendingAttribute(attName, typeCode, value.toString(), location, properties));
    }

    @Override
    public void startContent() throws XPathException {
        attributes.sort(order);
        for (PendingAttribute a : attributes) {
            nextReceiver.attribute(a.name, a.type, a.value, a.location, a.properties);
        }
        attributes.clear();
        super.startContent();
    }

    private static class PendingAttribute {
        final NodeName name;
        final SimpleType type;
        final String value;
        final Location location;
        final int properties;

        PendingAttribute(NodeName name, SimpleType type, String value, Location location, int properties) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.location = location;
            this.properties = properties;
        }
    }
}
