package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xsltextn.ExtensionElementFactory;

import java.net.URISyntaxException;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.trans.ConfigurationReader;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class reads a configuration file and returns
 * the Configuration represented by the contents. In addition to the basic capability
 * of the superclass, it handles extension elements declared in the configuration file.
 */

public class ConfigurationReaderPE extends ConfigurationReader {

    private Locator locator;

    public ConfigurationReaderPE() {
        super();
    }

    /**
     * The host reader makes the configuration for edition "PE" or "EE" from class names that this
     * library does not have; for those editions the root element is read without its edition, and
     * the configuration made from it is replaced by this library's one, keeping its label, name
     * pool, document numbering and class loader; the licence file that the element names is handed
     * on to it.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        String edition = config == null && "configuration".equals(localName) ? atts.getValue("", "edition") : null;
        if (!"PE".equals(edition) && !"EE".equals(edition)) {
            super.startElement(uri, localName, qName, atts);
            return;
        }
        AttributesImpl rest = new AttributesImpl(atts);
        rest.removeAttribute(rest.getIndex("", "edition"));
        super.startElement(uri, localName, qName, rest);
        Configuration base = config;
        ClassLoader loader = base.getDynamicLoader().getClassLoader();
        config = Configuration.makeLicensedConfiguration(loader, "PE".equals(edition)
                ? ProfessionalConfiguration.class.getName() : "com.welromex.config.EnterpriseConfiguration");
        config.getDynamicLoader().setClassLoader(loader);
        config.setNamePool(base.getNamePool());
        config.setDocumentNumberAllocator(base.getDocumentNumberAllocator());
        config.setLabel(base.getLabel());
        String licenseFile = atts.getValue("", "licenseFileLocation");
        if (licenseFile != null) {
            try {
                String location = ResolveURI.makeAbsolute(licenseFile, locator.getSystemId()).toString();
                config.setConfigurationProperty(Feature.LICENSE_FILE_LOCATION, location);
            } catch (URISyntaxException e) {
                error(new XPathException(e));
            }
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        super.setDocumentLocator(locator);
        this.locator = locator;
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
