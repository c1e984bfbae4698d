/*
 * Builds the library of Saxon extension functions for this configuration, under the Saxon
 * namespace with the conventional prefix "saxon". The constructor stores the configuration and
 * then registers everything: first the functions of VendorFunctionSetPE, then saxon:schema,
 * saxon:stream, saxon:validate and saxon:compile-XPath. Each register call binds a name and arity
 * to an implementing class, a result type and a result cardinality, and the chained arg calls
 * declare each parameter's type and cardinality.
 */
package com.welromex.ee.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.extfn.VendorFunctionSetPE;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Library of EE vendor-specific functions
 */
public class VendorFunctionSetEE extends BuiltInFunctionSet {

    /**
     * Passed on to the imported VendorFunctionSetPE.
     */
    protected EnterpriseConfiguration config;

    /**
     * Create the function library and register all the functions in it
     *
     * @param config the Saxon configuration
     */

    public VendorFunctionSetEE(EnterpriseConfiguration config) {
        this.config = config;
        // Registration runs inside the constructor, so the library is fully populated before any
        // lookup.
        init();
    }

    private void init() {
        // The PE functions are imported first, so this library offers them alongside the ones
        // registered below.
        importFunctionSet(new VendorFunctionSetPE(config));

        // Arities 0 and 2 share SchemaFn, whose call method chooses its behaviour from the number
        // of arguments.
        register("schema", 0, SchemaFn.class, AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0);
        register("schema", 2, SchemaFn.class, AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null)
                .arg(1, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ONE, null);

        // The argument accepts any sequence, because StreamFn replaces the call with its optimized
        // argument during compilation.
        register("stream", 1, StreamFn.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY);

        // All three arities use ValidateFn, which reads the options map only when two or more
        // arguments are present and the parameter map only when three are.
        register("validate", 1, ValidateFn.class, MapType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        register("validate", 2, ValidateFn.class, MapType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, MapType.getInstance(), StaticProperty.ALLOWS_ONE, null);

        register("validate", 3, ValidateFn.class, MapType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, MapType.getInstance(), StaticProperty.ALLOWS_ONE, null)
                .arg(2, MapType.getInstance(), StaticProperty.ALLOWS_ONE, null);

        // Takes a string plus two optional items and must return exactly one item.
        register("compile-XPath", 3, CompileXPath.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ONE, 0, 512)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, EMPTY)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null);

    }

    /**
     * Get the namespace for functions in this library: http://saxon.sf.net/
     *
     * @return the namespace for functions in this library
     */

    @Override
    public String getNamespace() {
        return NamespaceConstant.SAXON;
    }

    /**
     * Get the conventional prefix for functions in this library: "saxon"
     */

    @Override
    public String getConventionalPrefix() {
        return "saxon";
    }
 

}
