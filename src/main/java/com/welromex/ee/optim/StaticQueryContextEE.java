package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.expr.QueryLibraryImpl;
import com.welromex.expr.StaticQueryContextPE;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryReader;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;

/**
 * A StaticQueryContext is used during compilation (parsing) of a query.
 * It maintains information about the compile-time environment.
 *
 * This is a subclass of the basic implementation provided in Saxon-PE. It adds support
 * for schema-aware and streaming queries.
 */

public class StaticQueryContextEE extends StaticQueryContextPE {

    /**
     * Library modules are stored by module namespace; the map is synchronized, and compiling a
     * second library with the same namespace replaces the first entry.
     */
    private Map<String, QueryLibrary> compiledLibraries = Collections.synchronizedMap(new HashMap<String, QueryLibrary>());
    private boolean schemaAware;
    private boolean streaming;

    /**
     * Create a StaticQueryContext
     *
     * @param config the Saxon configuration
     */

    public StaticQueryContextEE(Configuration config) {
        super(config);
    }

    /**
     * Create a StaticQueryContext
     * @param config    the Saxon configuration
     * @param initialize passed on to the superclass constructor
     */

    public StaticQueryContextEE(EnterpriseConfiguration config, boolean initialize) {
        super(config, initialize);
    }

    /**
     * Initialize the StaticQueryContext with the contents of some other StaticQueryContext
     *
     * @param other the other StaticQueryContext
     */

    public void copyFrom(StaticQueryContext other) {
        super.copyFrom(other);
        // The EE flags are copied only from another EE context; from any other context they keep
        // their current values.
        if (other instanceof StaticQueryContextEE) {
            schemaAware = ((StaticQueryContextEE) other).schemaAware;
            streaming = ((StaticQueryContextEE)other).streaming;
        }
    }

    /**
     * Say whether the query is explicitly schema-aware, that is, whether it is allowed to contain
     * "import schema" declarations
     *
     * @param aware true if the query is schema-aware
     */

    public void setSchemaAware(boolean aware) {
        if (aware) {
            // The licence check comes before the flag is set, so if it throws the context is not
            // marked schema-aware; turning the feature off needs no licence.
            getConfiguration().checkLicensedFeature(Configuration.LicenseFeature.ENTERPRISE_XQUERY,
                                                    "schema-awareness", -1);
        }
        this.schemaAware = aware;
    }

    /**
     * Determine whether the query is explicitly schema-aware, that is, whether it is allowed to contain
     * "import schema" declarations
     *
     * @return true if schema-aware
     */

    public boolean isSchemaAware() {
        return schemaAware;
    }

    /**
     * Say whether streaming is to be enabled. When streaming is enabled, the required
     * context item type is set to a document node.
     *
     * @param option true if streaming is enabled
     */

    public void setStreaming(boolean option) {
        if (option) {
            getConfiguration().checkLicensedFeature(Configuration.LicenseFeature.ENTERPRISE_XQUERY,
                                                    "streaming", -1);
            // Streaming queries need a document node as the context item, so the required type is
            // narrowed when streaming is switched on.
            setRequiredContextItemType(NodeKindTest.DOCUMENT);
        }
        streaming = option;
    }

    /**
     * Determine whether streaming is to be enabled.
     *
     * @return true if streaming is enabled
     */

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Compile a query library from a supplied query string.
     * @param query the query string, which must be a library module
     * @throws XPathException if static errors are found in the query module
     */

    public void compileLibrary(String query) throws XPathException {
        Configuration config = getConfiguration();
        Executable exec = makeExecutable();
        FunctionLibraryList lib = new FunctionLibraryList();
        lib.addFunctionLibrary(new ExecutableFunctionLibrary(config));
        exec.setFunctionLibrary(lib);
        // A parser for XQuery syntax is created, with updating enabled when this context is
        // updating.
        XQueryParser qp = (XQueryParser) config.newExpressionParser("XQ", isUpdating(), 31);
        if (getCodeInjector() != null) {
            qp.setCodeInjector(getCodeInjector());
        }
        QueryLibrary topModule = new QueryLibraryImpl(this);
        // The executable and the module refer to each other, so both links are set before parsing.
        exec.setTopLevelPackage(topModule.getPackageData());
        topModule.setExecutable(exec);
        topModule.setIsMainModule(false);

        // This throws on a static error, in which case the library is never added to
        // compiledLibraries.
        qp.parseLibraryModule(query, topModule);

        // Function calls and variable references to things declared later in the module can only
        // be resolved after the whole module has been parsed.
        topModule.bindUnboundFunctionCalls();
        topModule.bindUnboundVariables();
        // The library is registered before the executable's fixup, so it can be found even if a
        // later step throws.
        compiledLibraries.put(topModule.getModuleNamespace(), topModule);

        exec.fixupQueryModules(topModule);
        exec.addQueryLibraryModule(topModule);

    }

    /**
     * Compile a query library from a supplied Reader
     *
     * @param source the query string, which must be a library module
     * @throws net.sf.saxon.trans.XPathException if static errors are found in the query module
     * @throws IOException if the query cannot be read
     */

    public void compileLibrary(Reader source) throws XPathException, IOException {
        // The reader is read in 4096-character chunks until read returns -1 at end of input; the
        // reader is not closed here.
        char[] chars = new char[4096];
        StringBuffer sb = new StringBuffer(4096);
        while (true) {
            int n = source.read(chars);
            if (n <= 0) {
                break;
            }
            sb.append(chars, 0, n);
        }
        compileLibrary(sb.toString());
    }


    /**
     * Compile a query library from a supplied InputStream
     *
     * @param source the input stream supplying the query, which must be a library module
     * @param encoding the encoding of the query
     * @throws XPathException if static errors are found in the query module
     * @throws IOException if the query cannot be read
     */

    public void compileLibrary(InputStream source, String encoding) throws XPathException, IOException {
        // The encoding and the configuration's character checker are passed to QueryReader, which
        // decodes and validates the text.
        String q = QueryReader.readInputStream(source, encoding, getConfiguration().getValidCharacterChecker());
        compileLibrary(q);
    }

    /**
     * Get a compiled library previously compiled using compileLibrary
     */

    public QueryLibrary getCompiledLibrary(String namespace) {
        // Returns null if no library with this namespace has been compiled.
        return compiledLibraries.get(namespace);
    }

    /**
     * Get a collection of all the library modules that have been compiled
     *
     * @return the compiled library modules
     */

    public Collection<QueryLibrary> getCompiledLibraries() {
        // This is a live view of a synchronized map, so iterating over it while another thread
        // compiles needs to synchronize on the map.
        return compiledLibraries.values();
    }
}
