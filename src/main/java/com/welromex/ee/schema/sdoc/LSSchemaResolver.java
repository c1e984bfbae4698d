package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.ee.jaxp.URIResourceResolver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.ls.LSResourceResolver;

/**
 * A SchemaURIResolver that delegates to a JAXP {@link LSResourceResolver}, as supplied to
 * <code>SchemaFactory.setResourceResolver</code>. Each schema location is passed to the
 * LSResourceResolver with the resource type of XML Schema; where it returns null, the
 * configuration's standard schema resolver is used.
 */

public class LSSchemaResolver implements SchemaURIResolver {

    private LSResourceResolver resolver;
    private EnterpriseConfiguration config;

    /**
     * Create the resolver
     *
     * @param resolver the JAXP resource resolver
     * @param config   the configuration
     */

    public LSSchemaResolver(LSResourceResolver resolver, EnterpriseConfiguration config) {
        this.resolver = resolver;
        this.config = config;
    }

    /**
     * Set the configuration
     *
     * @param config the configuration
     */

    @Override
    public void setConfiguration(Configuration config) {
        this.config = (EnterpriseConfiguration) config;
    }

    /**
     * Resolve schema locations into sources, through the LSResourceResolver
     *
     * @param targetNamespace the target namespace sought, or null
     * @param baseURI         the base URI of the referring schema document
     * @param locations       the schema locations
     * @return one source for each location that could be resolved
     * @throws XPathException if the fallback resolver fails
     */

    @Override
    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        List<Source> sources = new ArrayList<Source>(locations.length);
        List<String> unresolved = new ArrayList<String>();
        for (String location : locations) {
            Source source = URIResourceResolver.makeSource(
                    resolver.resolveResource(NamespaceConstant.SCHEMA, targetNamespace, null, location, baseURI));
            if (source == null) {
                unresolved.add(location);
                continue;
            }
            if (source.getSystemId() == null) {
                source.setSystemId(location);
            }
            sources.add(source);
        }
        if (!unresolved.isEmpty() || locations.length == 0) {
            Source[] others = new StandardSchemaResolver(config).resolve(
                    targetNamespace, baseURI, unresolved.toArray(new String[0]));
            for (Source s : others) {
                sources.add(s);
            }
        }
        return sources.toArray(new Source[0]);
    }
}
