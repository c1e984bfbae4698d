/*
 * Serializes one node to a string, with output properties from one of three sources: a named
 * xsl:output declaration in the enclosing stylesheet package, a bare method name when the function
 * is not inside a stylesheet, or an inline xsl:output element node. A serializer receiver is built
 * from those properties over a StringWriter, and the node is copied into it with its namespaces
 * and type annotations. The buffered text is then returned.
 */
package com.welromex.functions.extfn;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

public class Serialize extends SystemFunction {

    @Override
    public StringValue call(XPathContext context, Sequence[] arguments) throws XPathException {

        NodeInfo node = (NodeInfo)arguments[0].head();
        // An empty first argument yields a zero-length string rather than an empty sequence.
        if (node == null) {
            return StringValue.EMPTY_STRING;
        }
        Properties props = null;
        SerializationProperties outputProps;
        Item secondArg = arguments[1].head();
        if (secondArg instanceof StringValue) {
            String lexicalName = secondArg.getStringValue();
            PackageData pack = getRetainedStaticContext().getPackageData();
            // Inside a stylesheet package the string is a QName naming an xsl:output declaration.
            // Elsewhere the string is used directly as the serialization method, such as "xml" or
            // "html".
            if (pack instanceof StylesheetPackage) {
                StructuredQName qName;
                try {
                    // The lexical name is resolved against the namespaces of the function's
                    // retained static context, so any prefix must be in scope where the call was
                    // written.
                    qName = StructuredQName.fromLexicalQName(lexicalName, false, true, getRetainedStaticContext());
                } catch (XPathException e) {
                    throw new XPathException("Invalid output format name " + lexicalName + ". " + e.getMessage());
                }
                props = ((StylesheetPackage) pack).getNamedOutputProperties(qName);
                // A name with no matching declaration is an error rather than a fallback to
                // default properties.
                if (props == null) {
                    throw new XPathException("Unknown output format " + lexicalName);
                }
                outputProps = new SerializationProperties(props);
            } else {
                outputProps = new SerializationProperties();
                outputProps.setProperty("method", lexicalName);
            }
        } else if (secondArg instanceof NodeInfo &&
                ((NodeInfo) secondArg).getNodeKind() == Type.ELEMENT &&
                ((NodeInfo) secondArg).getURI().equals(NamespaceConstant.XSLT) &&
                ((NodeInfo) secondArg).getLocalPart().equals("output")) {
            props = new Properties();
            // The attributes of the xsl:output element are read into props, which then seed the
            // serialization properties just as a named declaration does.
            ResultDocument.processXslOutputElement((NodeInfo) secondArg, props, context);
            outputProps = new SerializationProperties(props);
        } else {
            // This branch also handles an empty second argument, because a null item matches
            // neither instanceof test.
            throw new XPathException("The second argument of saxon:serialize must either be a string literal, or an xsl:output element");
        }

        StringWriter result = new StringWriter();
        XPathContext minorContext = context.newMinorContext();
        SerializerFactory sf = context.getConfiguration().getSerializerFactory();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setXPathContext(context);
        // The receiver writes into result, so the returned string holds whatever the serializer
        // produced for this one node.
        Receiver out = sf.getReceiver(new StreamResult(result), outputProps, pipe);
        minorContext.setReceiver(out);
        // The receiver must be opened before the copy and closed after it, so that the serializer
        // completes its output into result before toString is called.
        out.open();
        node.copy(out, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, ExplicitLocation.UNKNOWN_LOCATION);
        out.close();
        return new StringValue(result.toString());
    }
}
