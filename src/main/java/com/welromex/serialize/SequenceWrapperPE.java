package com.welromex.serialize;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.query.SequenceWrapper;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Untyped;

/**
 * The sequence wrapper used for wrapped sequence output ({@code saxon:wrap-result-sequence}):
 * as the host's wrapper, each item of the result is written inside a {@code result:*} element,
 * but a map or an array is written inside {@code result:map} or {@code result:array} as its
 * adaptive serialization, for example {@code map{"a":1}} or {@code [1,(2,3)]}.
 */

public class SequenceWrapperPE extends SequenceWrapper {

    /**
     * Create a sequence wrapper
     *
     * @param destination the receiver to which the wrapped sequence is written
     */

    public SequenceWrapperPE(Receiver destination) {
        super(destination);
    }

    /**
     * Output an item of the sequence
     *
     * @param item            the item
     * @param locationId      the location of the instruction that produced it
     * @param copyNamespaces  options for copying the namespaces of a node
     */

    @Override
    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        if (item instanceof MapItem || item instanceof ArrayItem) {
            Receiver out = getDestination();
            String local = item instanceof MapItem ? "map" : "array";
            out.startElement(new FingerprintedQName("result", RESULT_NS, local), Untyped.getInstance(), locationId, 0);
            out.startContent();
            out.characters(adaptive(item), locationId, 0);
            out.endElement();
        } else {
            super.append(item, locationId, copyNamespaces);
        }
    }

    private String adaptive(Item item) throws XPathException {
        StringWriter sw = new StringWriter();
        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "adaptive");
        Receiver r = getConfiguration().getSerializerFactory().getReceiver(
                new StreamResult(sw), new SerializationProperties(props));
        r.open();
        r.append(item);
        r.close();
        return sw.toString();
    }
}
