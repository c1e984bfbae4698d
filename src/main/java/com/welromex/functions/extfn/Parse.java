/*
 * Parses the string value of the first argument as XML and returns the root node of the new tree.
 * The string is wrapped in a SAX source, sent through parse options into a builder from the
 * controller, and the root is then read back from that builder. Space stripping comes from the
 * enclosing stylesheet package if there is one, and otherwise only ignorable whitespace is
 * stripped. setXMLReader is a hook called after the default options are set; here it does nothing,
 * so the configuration's default parser is used.
 */
package com.welromex.functions.extfn;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.IgnorableSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.AtomicValue;

import org.xml.sax.InputSource;

/**
 * Implements a function that parses a string as XML and returns the root of the
 * resulting tree. The subclass ParseHtml implements parse-html().
 */

public class Parse extends SystemFunction {

    /*@Nullable*/
    @Override
    public NodeInfo call(XPathContext context, Sequence[] arguments) throws XPathException {
        final Controller controller = context.getController();
        final Configuration config = controller.getConfiguration();
        final AtomicValue content = (AtomicValue) (arguments[0].head());
        StringReader stringReader = new StringReader(content.getStringValue());
        InputSource inputSource = new InputSource(stringReader);
        // The static base URI of this call serves as the system ID on both the InputSource and the
        // Source.
        inputSource.setSystemId(getStaticBaseUriString());
        Source source = new SAXSource(inputSource);
        source.setSystemId(getStaticBaseUriString());
        
        Builder builder = controller.makeBuilder();
        // A tiny-tree builder records statistics specific to this function.
        if (builder instanceof TinyBuilder) {
            ((TinyBuilder) builder).setStatistics(config.getTreeStatistics().FN_PARSE_STATISTICS);
        }
        Receiver receiver = builder;
        ParseOptions options = new ParseOptions();
        PackageData packageData = getRetainedStaticContext().getPackageData();
        if (packageData instanceof StylesheetPackage) {
            options.setSpaceStrippingRule(((StylesheetPackage)packageData).getSpaceStrippingRule());
            if (((StylesheetPackage)packageData).isStripsTypeAnnotations()) {
                // From here on the receiver is an annotation stripper that feeds the builder, so
                // the root must still be taken from the builder itself.
                receiver = config.getAnnotationStripper(receiver);
            }
        } else {
            options.setSpaceStrippingRule(IgnorableSpaceStrippingRule.getInstance());
        }
        options.setErrorListener(context.getConfiguration().getErrorListener());
        // This runs after the stripping rule and error listener are set, so a subclass can
        // override either of them.
        setXMLReader(config, options);
        // The receiver, which may be the stripper, shares the builder's pipeline configuration.
        receiver.setPipelineConfiguration(builder.getPipelineConfiguration());
        Sender.send(source, receiver, options);
        
        // The root is read before reset, which clears the builder's state.
        NodeInfo node = builder.getCurrentRoot();
        builder.reset();
        return node;
    }

    protected void setXMLReader(Configuration config, ParseOptions options) throws XPathException {
        // no action (let saxon find a parser)
    }


}
