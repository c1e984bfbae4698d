/*
 * Turns a map from schema components to usage counts into a schemaCoverage XML document, written
 * through a StAX stream writer that wraps a Saxon Receiver. A receiver must be supplied, by the
 * constructor or setReceiver, before notifyValidationStatistics runs. Each call writes one whole
 * document, with one component element per map entry, and then closes the writer.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StreamWriterToReceiver;
import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * This class receives statistics on the schema components used during validation, and
 * writes them as a schemaCoverage report to a Receiver
 */

public class StatisticsReporter implements ValidationStatisticsRecipient {

    private XMLStreamWriter writer;

    /**
     * This form leaves the writer null until setReceiver is called.
     */
    public StatisticsReporter() {
    }

    public StatisticsReporter(Receiver receiver) {
        setReceiver(receiver);
    }

    public void setReceiver(Receiver receiver) {
        // Any earlier writer is replaced, so later reports go to this receiver.
        writer = new StreamWriterToReceiver(receiver);
    }

    @Override
    public void notifyValidationStatistics(Map<SchemaComponent, Integer> statistics) throws XPathException {
        if (writer == null) {
            throw new IllegalStateException("No writer has been set");
        }
        try {
            writer.writeStartDocument();
            writer.writeStartElement("schemaCoverage");

            for (Map.Entry<SchemaComponent, Integer> entry : statistics.entrySet()) {
                SchemaComponent component = entry.getKey();
                int count = entry.getValue();
                String kind = null;
                String namespace = null;
                String localname = null;
                // A component that is neither a SchemaType nor an ElementDecl keeps kind,
                // namespace and name as null but still gets a component element.
                if (component instanceof SchemaType) {
                    kind = ((SchemaType) component).isComplexType() ? "complexType" : "simpleType";
                    namespace = ((SchemaType) component).getTargetNamespace();
                    localname = ((SchemaType) component).getName();
                } else if (component instanceof ElementDecl) {
                    kind = "element";
                    namespace = ((ElementDecl) component).getTargetNamespace();
                    localname = ((ElementDecl) component).getName();
                }
                writer.writeEmptyElement("component");
                writer.writeAttribute("kind", kind);
                writer.writeAttribute("namespace", namespace);
                writer.writeAttribute("name", localname);
                // The count is written as a decimal string, so 7 becomes "7".
                writer.writeAttribute("count", count + "");
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            // Stream errors are rethrown as XPathException, the only checked exception this method
            // declares.
            throw new XPathException("Failure to write to statistics report file", e);
        }
    }

}
