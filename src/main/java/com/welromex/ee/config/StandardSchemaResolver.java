package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardEntityResolver;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.InputSource;

/**
 * This class is the default SchemaURIResolver, used to resolve URIs given in xsi:schemaLocation
 * attributes. It uses the configured URIResolver to resolve the URI. If no URIResolver has been
 * supplied by the application, or it returns null, the system-wide URIResolver is used.
 *
 * <p>This resolver also intercepts the target namespaces for XLink and xpath-functions,
 * and uses pre-bound copies of these schema documents.</p>
 */

public class StandardSchemaResolver implements SchemaURIResolver {

    private EnterpriseConfiguration config;

    /**
     * A zero-length array, shared by every call; it tells the caller there are no documents to
     * load.
     */
    private static final Source[] EMPTY_SOURCE_ARRAY = new StreamSource[0];

    /**
     * This constructor leaves config null. setConfiguration must be called before resolve, or
     * resolve throws NullPointerException.
     */
    public StandardSchemaResolver() {
    }

    public StandardSchemaResolver(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Set the configuration
     *
     * @param config the configuration in use, needed to access system-wide services such
     *               as the URIResolver
     */

    @Override
    public void setConfiguration(Configuration config) {
        // Anything other than an EnterpriseConfiguration fails here with ClassCastException.
        this.config = (EnterpriseConfiguration)config;
    }

    /**
     * Get the configuration
     *
     * @return the configuration
     */

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Resolve a URI into a set of Source objects representing schema documents
     *
     * @param targetNamespace The target namespace of the schema — the namespace for which
     *                        the caller is requesting schema documents
     * @param baseURI         The base URI of the schema doc containing the xs:import or xs:include
     *                        declaration
     * @param locations       The set of URIs specified as the schemaLocation for the import or include
     */
    @Override
    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        if (config == null) {
            throw new NullPointerException("No configuration supplied to schema URI resolver");
        }

        // A namespace that already has a schema is not loaded again unless MULTIPLE_SCHEMA_IMPORTS
        // is enabled.
        if (config.isSchemaAvailable(targetNamespace) &&
                !config.getConfigurationProperty(Feature.MULTIPLE_SCHEMA_IMPORTS)) {
            return EMPTY_SOURCE_ARRAY;
        }

        // Intercept references to well-known schema locations and use our pre-bound copy

        if ("http://www.w3.org/1999/xlink".equals(targetNamespace)) {
            // The bundled copy is used whatever the locations say, and before any user resolver is
            // consulted; the same applies to xpath-functions below.
            InputSource source = StandardEntityResolver.fetch("w3c/xlink/xlink.xsd", config);
            return new Source[]{new SAXSource(source)};
        }

        if ("http://www.w3.org/2005/xpath-functions".equals(targetNamespace)) {
            InputSource source = StandardEntityResolver.fetch("xpath-functions.xsd", config);
            return new Source[]{new SAXSource(source)};

        }

        // Try calling the user-supplied URI resolver
        try {
            URIResolver userResolver = config.getURIResolver();
            // The result has one entry per location, in the same order; empty locations give an
            // empty array. For each location, the system resolver is used when there is no user
            // resolver or it returns null.
            Source[] sources = new Source[locations.length];
            for (int i = 0; i < locations.length; i++) {
                if (userResolver != null) {
                    sources[i] = userResolver.resolve(locations[i], baseURI);
                }
                if (sources[i] == null) {
                    sources[i] = config.getSystemURIResolver().resolve(locations[i], baseURI);

                }
            }
            return sources;
        } catch (TransformerException e) {
            // A TransformerException from either resolver is rethrown as XPathException, and the
            // remaining locations are not resolved.
            throw XPathException.makeXPathException(e);
        }
    }
}
