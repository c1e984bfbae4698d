package com.welromex.ptree;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;

import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * A URIResolver that recognizes the query parameters of document URIs (such as <code>?val=strict</code>
 * or <code>?strip-space=yes</code>) and loads documents whose URI ends in <code>.ptree</code> as stored
 * PTree instances.
 */
public class PTreeURIResolver extends StandardURIResolver {

    /**
     * Create the resolver, with query parameters recognized
     */
    public PTreeURIResolver() {
        setRecognizeQueryParameters(true);
    }

    /**
     * Get a source for a stored PTree document
     *
     * @param href the relative URI, without its query part
     * @param base the base URI against which it is resolved
     * @return a PTreeSource identifying the stored tree
     * @throws XPathException if the URI is invalid
     */
    @Override
    protected Source getPTreeSource(String href, String base) throws XPathException {
        PTreeSource source = new PTreeSource();
        try {
            URI uri = base == null || base.isEmpty() ? new URI(href) : new URI(base).resolve(href);
            source.setSystemId(uri.toString());
        } catch (URISyntaxException e) {
            throw new XPathException("Invalid URI for PTree document: " + href, "FODC0005");
        }
        return source;
    }
}
