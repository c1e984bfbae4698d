package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.trans.ConfigurationReader;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;

/**
 * This class reads a configuration file and returns
 * the Configuration represented by the contents. In addition to the basic capability
 * of the superclass, it handles extension elements declared in the configuration file.
 */

public class ConfigurationReaderPE extends ConfigurationReader {

    public ConfigurationReaderPE() {
        super();
    }

    @Override
    protected void readExtensionElement(/*@NotNull*/ Attributes atts) {
        // Attributes in a namespace are ignored, and an empty namespace or factory value counts as
        // absent.
        String namespace = null;
        String className = null;
        for (int i = 0; i < atts.getLength(); i++) {
            if (atts.getURI(i).isEmpty()) {
                String attName = atts.getLocalName(i);
                String value = atts.getValue(i);
                if ("namespace".equals(attName) && value.length() > 0) {
                    namespace = value;
                }
                if ("factory".equals(attName) && value.length() > 0) {
                    className = value;
                }
            }
        }
        // An extensionElement that lacks either attribute is skipped without any error.
        if (namespace != null && className != null) {
            // The cast assumes the configuration being built is a ProfessionalConfiguration.
            try {
                ((ProfessionalConfiguration)config).setExtensionElementNamespace(namespace, className);
            } catch (XPathException e) {
                // A factory class that cannot be registered is reported through errorClass, with
                // ExtensionElementFactory as the expected type.
                errorClass("extensionElement", null, className, ExtensionElementFactory.class, e);
            }
        }
    }


}
