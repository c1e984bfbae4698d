package com.welromex.ee.schema.sdoc;

import net.sf.saxon.Configuration;
import net.sf.saxon.sxpath.IndependentContext;

/**
 * The static context for the XPath expressions of a schema document: the test of xs:alternative
 * and of xs:assert / xs:assertion. As XSD 1.1 Part 1 section 3.13.2 requires, the in-scope
 * namespaces are those of the schema element (set with <code>setNamespaces</code>), the default
 * element namespace comes from xpathDefaultNamespace, the functions are those of the core function
 * library with the constructor functions of the built-in types, the only collation is the Unicode
 * codepoint collation, and the only variables are the global parameters of the schema. The context
 * is schema-aware, so that a test compiles for the typed values that validation supplies.
 */

public class XPathStaticContext extends IndependentContext {

    /**
     * Create the static context
     *
     * @param config the configuration
     */

    public XPathStaticContext(Configuration config) {
        super(config);
        setSchemaAware(true);
    }
}
