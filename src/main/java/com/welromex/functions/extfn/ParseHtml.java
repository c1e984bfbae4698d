/*
 * Makes the parse use an XML reader loaded by class name instead of the default parser, with DTD
 * and schema validation skipped and no whitespace stripped from elements.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.XMLReader;

/**
 * Class to implement saxon:parse-html(), the extension function which builds
 * a tree from an HTML source using the Tagsoup parser
 *
 */
public class ParseHtml extends Parse {
    
    @Override
    protected void setXMLReader(Configuration config, ParseOptions options) throws XPathException {
        // The instance is created from its class name with a null loader argument; anything that
        // is not an XMLReader is rejected.
        Object parser = config.getInstance("org.ccil.cowan.tagsoup.Parser", null);
        if (!(parser instanceof XMLReader)) {
            throw new XPathException("Loaded org.ccil.cowan.tagsoup.Parser, but it is not an XMLReader");
        }
        options.setXMLReader((XMLReader)parser);
        options.setDTDValidationMode(Validation.SKIP);
        options.setSchemaValidationMode(Validation.SKIP);
        // This replaces the stripping rule that Parse chose before calling this hook.
        options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
    }
   
}
