package com.welromex.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.StaticQueryContext;

/**
 * The static context for compiling queries in a licensed configuration. Queries compiled through
 * it are parsed with the configuration's XQuery parser, which adds the higher-order function
 * syntax (see {@link XQueryParserExtensionPE}); the Enterprise subclass adds schema awareness,
 * streaming and separately compiled library modules.
 */
public class StaticQueryContextPE extends StaticQueryContext {

    /**
     * Create a static query context with default settings
     *
     * @param config the configuration
     */
    public StaticQueryContextPE(Configuration config) {
        super(config);
    }

    /**
     * Create a static query context
     *
     * @param config the configuration
     * @param initialize true to copy the settings of the configuration's default static query
     *                   context
     */
    public StaticQueryContextPE(Configuration config, boolean initialize) {
        super(config, initialize);
    }
}
