package com.welromex.ee.jaxp;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;

/**
 * A URIResolver that asks a JAXP LSResourceResolver (as set on a SchemaFactory) for the resources that
 * the host resolves through its URIResolver, and returns null to leave unresolved URIs to the default.
 */
public class URIResourceResolver implements URIResolver {

    private final LSResourceResolver resolver;

    /**
     * Create the resolver
     *
     * @param resolver the LSResourceResolver to ask
     */
    public URIResourceResolver(LSResourceResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Get the LSResourceResolver that this resolver asks
     *
     * @return the LSResourceResolver
     */
    public LSResourceResolver getLSResourceResolver() {
        return resolver;
    }

    @Override
    public Source resolve(String href, String base) {
        LSInput input = resolver.resolveResource(XMLConstants.XML_DTD_NS_URI, null, null, href, base);
        return makeSource(input);
    }

    /**
     * Turn an LSInput into a Source, taking the first of its character stream, byte stream, string data
     * and system identifier that is present
     *
     * @param input the input, or null
     * @return the source, or null if the input is null or empty
     */
    public static Source makeSource(LSInput input) {
        if (input == null) {
            return null;
        }
        InputSource is;
        if (input.getCharacterStream() != null) {
            is = new InputSource(input.getCharacterStream());
        } else if (input.getByteStream() != null) {
            is = new InputSource(input.getByteStream());
            is.setEncoding(input.getEncoding());
        } else if (input.getStringData() != null) {
            is = new InputSource(new java.io.StringReader(input.getStringData()));
        } else if (input.getSystemId() != null) {
            return new StreamSource(input.getSystemId());
        } else {
            return null;
        }
        is.setSystemId(input.getSystemId());
        is.setPublicId(input.getPublicId());
        return new SAXSource(is);
    }
}
