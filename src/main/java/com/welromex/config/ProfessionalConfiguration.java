package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.config.pe.DynamicLoaderPE;
import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.expr.HofParserExtension;
import com.welromex.expr.MemoFunction;
import com.welromex.expr.ObjectLookupExpression;
import com.welromex.expr.StaticQueryContextPE;
import com.welromex.expr.XQueryParserExtensionPE;
import com.welromex.functions.extfn.EXPathFileFunctionSet;
import com.welromex.functions.extfn.ObjectMap;
import com.welromex.functions.extfn.VendorFunctionSetPE;
import com.welromex.functions.hof.FunctionItemLibrary;
import com.welromex.functions.hof.FunctionSequenceCoercer;
import com.welromex.functions.hof.TypeHierarchyPE;
import com.welromex.functions.registry.UseWhen30HOFunctionSet;
import com.welromex.functions.registry.XPath30HOFunctionSet;
import com.welromex.functions.registry.XPath31HOFunctionSet;
import com.welromex.functions.registry.XQUpdate10FunctionSet;
import com.welromex.functions.registry.XSLT30HOFunctionSet;
import com.welromex.ptree.PTreeSource;
import com.welromex.serialize.SerializerFactoryPE;
import com.welromex.trans.EvaluateInstr;
import com.welromex.trans.ModePE;
import com.welromex.trans.PackageLoaderPE;
import com.welromex.xsltextn.ExtensionElementFactory;
import com.welromex.xsltextn.TypeAliasManagerPE;
import com.welromex.xsltextn.style.Saxon6ElementFactory;
import com.welromex.xsltextn.style.SaxonElementFactory;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.MathFunctionSet;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.ConstructorFunctionLibrary;
import net.sf.saxon.functions.registry.ExsltCommonFunctionSet;
import net.sf.saxon.functions.registry.OnDemandFunctionSet;
import net.sf.saxon.functions.registry.UseWhen30FunctionSet;
import net.sf.saxon.functions.registry.XPath30FunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.PatternParser30;
import net.sf.saxon.pull.PullProvider;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLEvaluate;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.ConfigurationReader;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.TypeAliasManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * This is the Saxon Professional Edition (PE) version of the Configuration.
 *
 * A configuration contains the set of options used during both compile-time and run-time.
 * Multiple transformations and queries can run under the control of a single configuration.
 */
public class ProfessionalConfiguration extends Configuration {

    protected BuiltInFunctionSet vendorFunctionSet;
    private HashMap<Class, JavaExternalObjectType> externalObjectTypeCache = new HashMap<>();

    private transient HashMap<String, FunctionLibrary> extensionBinders;
    private transient HashMap<String, ExtensionElementFactory> xsltExtensionElementNamespaceMap;
    private transient Verifier verifier;
    private boolean licenseFound = false;
    private boolean licenseNotFound = false;
    private IndependentContext staticContextForSystemFunctions;

    static {
        // A Configuration initialises itself with the host's platform, so it is set before any
        // instance is constructed.
        net.sf.saxon.Version.platform = new JavaPlatformPE();
    }

    /**
     * Create a Professional Edition configuration. Only this class and the Enterprise Edition
     * configuration may be instantiated.
     */

    public ProfessionalConfiguration() {
        // The check compares class names, so only this class and the one named Enterprise class
        // pass; any other subclass fails here with reason 6, before any other field is set up.
        if (!ProfessionalConfiguration.class.getName().equals(getClass().getName()) &&
                !"com.welromex.config.EnterpriseConfiguration".equals(getClass().getName())) {
            throw new LicenseException("Unauthorized subclass of Configuration", 6);
        }
        // The loader is installed first so that declareBuiltInExtensionElementNamespaces, which
        // creates factories through getInstance, can already load classes.
        setDynamicLoader(new DynamicLoaderPE());
        verifier = new Verifier();
        declareBuiltInExtensionElementNamespaces();
        declareBuiltInExtensionFunctions();
        setExtensionBinder("java", new JavaExtensionLibrary(this));
        setSerializerFactory(new SerializerFactoryPE(this));
        // Query contexts created through this factory always belong to this configuration,
        // whatever configuration is passed in.
        setStaticQueryContextFactory(new StaticQueryContextFactory() {
            @Override
            public StaticQueryContext newStaticQueryContext(Configuration config, boolean copyFromDefault) {
                return new StaticQueryContextPE(ProfessionalConfiguration.this, copyFromDefault);
            }
        });
        internalSetBooleanProperty(Feature.DISABLE_XSL_EVALUATE, false);
    }

    /**
     * Make an appropriate ConfigurationReader object. This is a factory object that can read
     * a configuration file or return a pre-built configuration
     *
     * @return the newly constructed ConfigurationReader
     */
    @Override
    protected ConfigurationReader makeConfigurationReader() {
        return new ConfigurationReaderPE();
    }

    /**
     * Make a configuration with a specific configuration class
     *
     * @param classLoader the class loader used to load the configuration class
     * @param className   the requested Configuration class; if null, ProfessionalConfiguration is used
     * @return the Configuration
     * @throws RuntimeException if the configuration class is invalid
     */

    public static Configuration makeProfessionalConfiguration(ClassLoader classLoader, String className)
            throws RuntimeException {
        // A null name means this class is used.
        if (className == null) {
            className = "com.welromex.config.ProfessionalConfiguration";
        }
        try {
            return instantiateConfiguration(className, classLoader);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException err) {
            throw new RuntimeException(err);
        }
    }

    /**
     * Get the code identifying this edition
     *
     * @return "PE"
     */

    public String getEditionCode() {
        return "PE";
    }

    /**
     * Get the type hierarchy cache for this Configuration
     *
     * @return the TypeHierarchy, which maintains a cache of relationships between types
     */

    public TypeHierarchy getTypeHierarchy() {
        // Created lazily on first request and reused after that.
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchyPE(this);
        }
        return typeHierarchy;
    }

    /**
     * Make a TypeAliasManager. If the configuration is licensed, a PE type alias manager is returned.
     */
    @Override
    public TypeAliasManager makeTypeAliasManager() {
        if (isLicensedFeature(8)) {
            return new TypeAliasManagerPE();
        } else {
            return super.makeTypeAliasManager();
        }
    }

    @Override
    public PackageLoaderPE makePackageLoader() {
        return new PackageLoaderPE(this);
    }

    /**
     * Set a configuration property. <br/>
     * This method is primarily for internal use, but it can also be called by
     * applications.
     *
     * @param name  The name of the property to be set.
     * @param value The value of the property (the type depends on the property in
     *              question).
     */
    public void setConfigurationProperty(String name, Object value) {
        // This property name takes the license key text itself, not a file location, so the value
        // must be a String.
        if (name.equals("http://welromex.com/oem-data")) {
            // the value is the text of a license key
            supplyLicenseKey(new BufferedReader(new StringReader((String) value)));
        } else {
            // Names that match a known Feature go through the typed overload, where the
            // license-file and old Java URI options get their own handling.
            Feature f = Feature.byName(name);
            if (f != null) {
                setConfigurationProperty(f, value);
            } else if (name.startsWith("http://saxon.sf.net/feature/parserFeature?uri=") ||
                    name.startsWith("http://saxon.sf.net/feature/parserProperty?uri=")) {
                super.setConfigurationProperty(name, value);
            } else {
                super.setConfigurationProperty(name, value);
            }
        }
    }

    @Override
    public <T> void setConfigurationProperty(Feature<T> feature, T value) {
        // The stored flag and the binder's strict mode are kept opposite: allowing the old format
        // turns strict checking off. The cast assumes a JavaExtensionLibrary is registered under
        // "java"; with none registered the call fails on null.
        if (feature == Feature.ALLOW_OLD_JAVA_URI_FORMAT) {
            internalSetBooleanProperty(Feature.ALLOW_OLD_JAVA_URI_FORMAT, value);
            boolean b = requireBoolean(feature.name, value);
            ((JavaExtensionLibrary) getExtensionBinder("java")).setStrictJavaUriFormat(!b);
        } else if (feature == Feature.LICENSE_FILE_LOCATION) {
            // Loading an explicit license file clears any earlier "not found" result, so licensed
            // features become available again without building a new configuration.
            synchronized (verifier) {
                verifier.loadLicense((String) value);
                licenseFound = true;
                licenseNotFound = false;
                setLicensedFeatures();
            }
        } else {
            super.setConfigurationProperty(feature, value);
        }
    }

    /**
     * Manually supply the license key text to be used by this Configuration
     *
     * @param reader a character reader allowing the license key to be read.
     */

    public void supplyLicenseKey(BufferedReader reader) {
        // A key supplied in code is treated as found straight away and clears any earlier "not
        // found" result.
        verifier.supplyLicenseKey(reader);
        licenseFound = true;
        licenseNotFound = false;
        setLicensedFeatures();
    }

    /**
     * Force this Configuration to load a license.
     *
     * @throws LicenseException if no license can be loaded.
     */

    protected final void forceLoadLicense() throws LicenseException {
        verifier.loadLicense(this);
    }

    /**
     * Import license details from some other processor built using the same class files. This
     * allows the two processors to share a single license. Nothing happens if the other
     * configuration is not a ProfessionalConfiguration.
     *
     * @param other the other configuration
     */

    public void importLicenseDetails(Configuration other) {
        if (other instanceof ProfessionalConfiguration) {
            ProfessionalConfiguration pc = (ProfessionalConfiguration) other;
            // The verifier object itself is shared, not copied, so the two configurations also
            // lock on the same object and see the same loaded license.
            verifier = pc.verifier;
            licenseFound = pc.licenseFound;
            licenseNotFound = pc.licenseNotFound;
            if (licenseFound) {
                setLicensedFeatures();
            }
        }
    }

    /**
     * Get a named feature of the license, or null if not available.
     *
     * @param name The name of the required feature, for example "Evaluation".
     * @return the value of the requested feature of the license
     */

    protected String getFeature(String name) {
        String f = verifier.getFeature(name, this);
        // A successful feature lookup is taken as proof that a license is present.
        if (!licenseFound) {
            licenseFound = true;
            licenseNotFound = false;
            setLicensedFeatures();
        }
        return f;
    }

    /**
     * Check that a requested feature is available within this Saxon Configuration.
     * If the feature is available return normally; if it is not available, throw an exception.
     *
     * @param feature the code for the required feature
     * @param name    the name of the feature required, used in error messages
     * @param localLicenseId the local license id to be used, or -1 if none
     * @throws net.sf.saxon.trans.LicenseException if the feature is not available, or if the information
     *                                             as to whether the feature is available cannot be obtained
     */
    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        // Any feature code other than 8 is refused at once with reason 6, before secondary
        // licenses or the primary license are consulted.
        if (feature != 8) {
            throw new LicenseException("Requested feature (" + name + ") requires Saxon-EE, but the current Configuration is an instance of com.welromex.config.ProfessionalConfiguration",
                    6);
        }
        // A package's local license can grant the feature without any primary license being
        // loaded; -1, or any negative id, skips this route.
        if (localLicenseId >= 0 && isFeatureAllowedBySecondaryLicense(localLicenseId, feature)) {
            return;
        }
        // A previous failed lookup is not treated as final here: the load is retried, and any
        // failure becomes a LicenseException. The original reason is kept when it is a
        // LicenseException, and 5 is used for any other exception type.
        if (licenseNotFound) {
            // last time this was called, no license was found. Try to load it again.
            try {
                loadLicense();
            } catch (Exception err) {
                int reason = err instanceof LicenseException ?
                        ((LicenseException) err).getReason() :
                        5;
                String msg = err.getMessage() + ". A license is needed to use " + name;
                throw new LicenseException(msg, reason);
            }
        }
        if (licenseFound) {
            if (!testFeature(feature)) {
                throw new LicenseException("Requested feature (" + name + ") requires Saxon-EE, but the current Configuration is an instance of com.welromex.config.ProfessionalConfiguration",
                        6);
            }
        } else {
            // See if there is a license found, but one we can't use

            synchronized (verifier) {
                loadLicense();
                licenseFound = true;
                reportIfMissingLicenseFeature(feature, name);
            }
        }
    }

    /**
     * Disable license checking.
     */

    public void disableLicensing() {
        verifier.disableLicensing();
        // Setting licenseNotFound makes isLicensedFeature return false straight away from now on,
        // so licensable features stay off without further license lookups.
        licenseNotFound = true; // means no further license checking is needed
        licenseFound = false;
    }

    /**
     * Check whether a secondary license is held under the specified local licence ID
     * @param localLicenseId the local license id
     * @param feature feature required
     * @return true if the feature is allowed
     */

    public boolean isFeatureAllowedBySecondaryLicense(int localLicenseId, int feature) {
        return verifier.isFeatureAllowedBySecondaryLicense(localLicenseId, feature);
    }

    /**
     * Report a missing feature when a valid license has been found that does not contain it.
     *
     * @param feature the feature that is being checked
     * @param name    user-readable name of the feature
     */

    protected void reportIfMissingLicenseFeature(int feature, String name) {
        // Reason 4 separates "a license exists but lacks this feature" from the no-license case,
        // and the serial number is included in the message.
        if (!testFeature(feature)) {
            throw new LicenseException("A valid license was found (" +
                    verifier.getSerialNumber() +
                    "), but does not support the requested feature (" +
                    name + ")", 4);
        }
    }

    /**
     * Test if a requested feature is available within this Saxon edition. Note that a true
     * result means the feature is permitted by the licensing regime, but it does not
     * necessarily mean that a Saxon license is available (some features are allowed
     * unconditionally).
     *
     * @param feature the code for the required feature
     * @return true if the necessary license is present and the feature is available
     * @throws net.sf.saxon.trans.LicenseException if the test cannot be performed
     */

    @Override
    public final boolean isLicensedFeature(int feature) throws LicenseException {
        if (licenseNotFound) {
            // last time this was called, no license was found.
            return false;
        }

        // The check of licenseNotFound above runs without the lock, so a thread may still reach
        // here after another thread has recorded a missing license; inside the lock the load is
        // attempted only while licenseFound is false. Reason code 3 is the only failure turned
        // into a plain false result, and it sets licenseNotFound so every later call returns false
        // at once without trying to load again; any other reason is rethrown and leaves both flags
        // unchanged.
        synchronized (verifier) {
            if (!licenseFound) {
                try {
                    // Load the primary license details - from the user's license file, or
                    // from applications using the API
                    loadLicense();
                } catch (LicenseException err) {
                    if (err.getReason() == 3) {
                        // no license: carry on with licensable features disabled
                        licenseNotFound = true;
                        return false;
                    } else {
                        throw err;
                    }
                }
            }
            // Reached only when loadLicense returned normally or a license was already recorded,
            // so marking it found here lets later calls skip the load.
            licenseFound = true;
            return testFeature(feature);
        }
    }

    /**
     * Get a named feature of the license (for the benefit of extension functions).
     *
     * @param name The name of the feature.
     * @return a String giving the value of the requested feature, or null if not available.
     */

    public final String getLicenseFeature(String name) {
        return verifier.getFeature(name, this);
    }

    /**
     * Load the primary Saxon license.
     *
     * @throws LicenseException if the license cannot be loaded
     */

    protected final void loadLicense() throws LicenseException {
        // Load the primary license details
        verifier.loadPrimaryLicense(this);

        // One in 100 nuisance
        if (System.currentTimeMillis() % 100 == 42) {
            String evaluation = verifier.getFeature("Evaluation", this);
            if ("yes".equals(evaluation)) {
                // License is for evaluation use only
                SerializerFactoryPE sf = new SerializerFactoryPE(this) {
                    // The check avoids wrapping a receiver that is already an EvaluationNuisance a
                    // second time.
                    public Receiver getReceiver(Result result, SerializationProperties params, PipelineConfiguration pipe) throws XPathException {
                        Receiver r = super.getReceiver(result, params, pipe);
                        return r instanceof EvaluationNuisance ? r : new EvaluationNuisance(r);
                    }
                };
                setSerializerFactory(sf);
            }
        }
        // Runs on every successful load, so subclasses can refresh their feature flags from the
        // newly loaded license.
        setLicensedFeatures();
    }

    /**
     * In subclasses, set flags to indicate that certain features are available under this license
     */

    protected void setLicensedFeatures() {
        // no action in this class
    }

    /**
     * Add some additional licence details to the verifier, which can be used later by the package
     * loading logic
     *
     * @param dmk the encoded license key
     */
    @Override
    public int registerLocalLicense(String dmk) {
        return verifier.registerSecondaryLicense(dmk);
    }

    /**
     * Low-level method (callable from other subclasses) to test if a feature is licensed.
     *
     * @param feature the feature being tested
     * @return true if the feature is available
     */

    protected boolean testFeature(int feature) {
        // In this edition feature 8 is the only code that tests true; subclasses may override this
        // to allow more.
        if (feature == 8) {
            return true;
        }
        return false;
    }

    public boolean isLicenseNotFound() {
        return licenseNotFound;
    }

    public boolean isLicenseFound() {
        return licenseFound;
    }

    /**
     * Display a message about the license that will be used, if there is one
     */

    public void displayLicenseMessage() {
        // Once licenseNotFound is set, the message is printed only when timing output is enabled.
        if (licenseNotFound) {
            if (isTiming()) {
                getStandardErrorOutput().println("No license file found - running with licensable features disabled");
            }
        } else {
            try {
                verifier.displayLicenseMessage(this);
                licenseFound = true;
                setLicensedFeatures();
            } catch (LicenseException err) {
                // Any failure marks the license as not found before the reason is checked, so even
                // a rethrown error stops later license lookups.
                licenseFound = false;
                licenseNotFound = true;
                if (err.getReason() == 3) {
                    getStandardErrorOutput().println("No license file found - running with licensable features disabled");
                } else {
                    throw err;
                }
            }
        }
    }

    /**
     * Provide a factory used to construct elements in the stylesheet tree. The PE factory is
     * used only if the package is licensed, either by a secondary license or by the primary license.
     * @see net.sf.saxon.style.StyleNodeFactory
     * @return the newly constructed StyleNodeFactory.
     * @param compilation represents a compilation episode.
     */

    @Override
    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        PackageData pack = compilation.getPackageData();
        // Without package data the PE factory is always used. With package data, the package's
        // local license is tried first and then the primary license.
        if (pack != null) {
            int locLic = pack.getLocalLicenseId();

            if (isFeatureAllowedBySecondaryLicense(locLic, 8) || isLicensedFeature(8)) {
            } else {
                return super.makeStyleNodeFactory(compilation);
            }
        }
        return new StyleNodeFactoryPE(this, compilation);
    }


    /**
     * Make an expression that performs the evaluate() function
     * @param source The XSLEvaluate element under the stylesheet element
     * @param decl the top-level declaration
     * @return the compiled instruction
     * @throws XPathException if the compilation fails
     */

    public Expression makeEvaluateInstruction(XSLEvaluate source, ComponentDeclaration decl)
            throws XPathException {
        Expression xpath = source.getTargetExpression();
        SequenceType requiredType = source.getRequiredType();
        Expression contextItem = source.getContextItemExpression();
        Expression baseUri = source.getBaseUriExpression();
        Expression namespaceContext = source.getNamespaceContextExpression();
        Expression schemaAware = source.getSchemaAwareExpression();
        Expression withParams = source.getWithParamsExpression();
        EvaluateInstr inst = new EvaluateInstr(
                xpath, requiredType, contextItem, baseUri, namespaceContext, schemaAware);
        WithParam[] params = source.getWithParamInstructions(inst, source.getCompilation(), decl, false);
        inst.setActualParams(params);
        inst.setDynamicParams(withParams);
        inst.setDefaultXPathNamespace(source.getDefaultXPathNamespace());
        inst.setOptionsExpression(source.getOptionsExpression());
        return inst;
    }

    /**
     * Get an expression parser for the specified language
     *
     * @param language "XP" for XPath, "XQ" for XQuery, or "PATTERN" for XSLT Patterns
     * @param updating true if XQuery Update is required
     * @param languageVersion the version of the language, as an integer (for example 30).
     * @return the appropriate expression parser
     * @throws XPathException if a failure occurs
     */

    public XPathParser newExpressionParser(String language, boolean updating, int languageVersion) throws XPathException {
        // Update is refused in this edition before the language is even looked at.
        if (updating) {
            throw new IllegalArgumentException("XQuery Update requires Saxon-EE");
        } else if ("XQ".equals(language)) {
            // Versions 10, 30 and 31 are all accepted, but the parser is always set to 3.1
            // whichever of them is asked for.
            if (!(languageVersion == 31 || languageVersion == 30 || languageVersion == 10)) {
                throw new IllegalArgumentException("Unknown XQuery version " + languageVersion);
            }
            XQueryParser parser = new XQueryParser();
            // The extension is added only when the feature is licensed; otherwise the plain XQuery
            // parser is returned.
            parser.setLanguage(3, 31);
            if (isLicensedFeature(8)) {
                parser.setParserExtension(new XQueryParserExtensionPE());
            }
            return parser;
        } else if ("XP".equals(language)) {
            XPathParser parser = super.newExpressionParser(language, updating, languageVersion);
            // The extension is added only for XPath versions above 2.0, for example 30 or 31, and
            // only when the feature is licensed.
            if (languageVersion > 20 && isLicensedFeature(8)) {
                parser.setParserExtension(new HofParserExtension());
            }
            return parser;
        } else if ("PATTERN".equals(language)) {
            PatternParser30 parser = new PatternParser30();
            if (isLicensedFeature(8)) {
                parser.setParserExtension(new HofParserExtension());
            }
            return parser;
        } else {
            return super.newExpressionParser(language, updating, languageVersion);
        }
    }

    /**
     * Create a validating expression that checks with a function item matches the required type
     * @param type the required function type
     * @param exp the supplied expression that should return a function
     * @param role information for use in diagnostics
     */

    public Expression makeFunctionSequenceCoercer(SpecificFunctionType type, Expression exp, RoleDiagnostic role) {
        return new FunctionSequenceCoercer(exp, type, role);
    }

    /**
     * The higher-order function sets are returned only when feature 8 is licensed; otherwise the
     * basic sets of the same language version are used. The same rule holds for the three getters
     * below.
     */
    public BuiltInFunctionSet getXSLT30FunctionSet() {
        if (isLicensedFeature(8)) {
            return XSLT30HOFunctionSet.getInstance();
        } else {
            return XSLT30FunctionSet.getInstance();
        }
    }

    public BuiltInFunctionSet getUseWhenFunctionSet() {
        if (isLicensedFeature(8)) {
            return UseWhen30HOFunctionSet.getInstance();
        } else {
            return UseWhen30FunctionSet.getInstance();
        }
    }

    public BuiltInFunctionSet getXPath30FunctionSet() {
        if (isLicensedFeature(8)) {
            return XPath30HOFunctionSet.getInstance();
        } else {
            return XPath30FunctionSet.getInstance();
        }
    }

    public BuiltInFunctionSet getXPath31FunctionSet() {
        if (isLicensedFeature(8)) {
            return XPath31HOFunctionSet.getInstance();
        } else {
            return XPath31FunctionSet.getInstance();
        }
    }

    public BuiltInFunctionSet getXQueryUpdateFunctionSet() {
        return XQUpdate10FunctionSet.getInstance();
    }


    /**
     * Register a FunctionLibrary used to bind external function names to implementations,
     * for a given scheme (for example "java").
     *
     * @param uri     the scheme identifying the extension binder
     * @param binder  the FunctionLibrary that binds references to external functions
     */

    public void setExtensionBinder(String uri, FunctionLibrary binder) {
        if (extensionBinders == null) {
            // The map is created on first registration; a second binder for the same uri replaces
            // the first.
            extensionBinders = new HashMap<>(4);
        }
        extensionBinders.put(uri, binder);
    }

    /**
     * Get an extension binder registered using
     * {@link #setExtensionBinder(String, net.sf.saxon.functions.FunctionLibrary)}
     *
     * @param uri The scheme identifying the extension binder, for example "java"
     * @return the extension binder if one has been registered, or null otherwise
     */

    public FunctionLibrary getExtensionBinder(String uri) {
        if (extensionBinders == null) {
            return null;
        }
        return extensionBinders.get(uri);
    }

    /**
     * Add any additional extension function definitions to a function library list.
     *
     * @param list the FunctionLibraryList to which the function libraries are to be added
     */

    @Override
    public void addExtensionBinders(FunctionLibraryList list) {
        // Binders are added only while external functions are allowed; the order follows the
        // HashMap and is not fixed.
        if (getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {
            // Register external function bindings established by calls on setExtensionBinder()
            if (extensionBinders != null) {
                for (FunctionLibrary functionLibrary : extensionBinders.values()) {
                    list.addFunctionLibrary(functionLibrary);
                }
            }
        }
    }

    /**
     * Get a system function with a given name and arity, or null if none is found.
     * Requires a licensed configuration.
     */
    @Override
    public Function getSystemFunction(StructuredQName name, int arity) throws XPathException {
        // The static context is created once and reused by later calls. A fresh library list is
        // built on each call; an XPathException during lookup is reported as "no such function" by
        // returning null.
        if (isLicensedFeature(8)) {
            try {
                if (staticContextForSystemFunctions == null) {
                    staticContextForSystemFunctions = new IndependentContext(this);
                }
                FunctionLibraryList lib = new FunctionLibraryList();
                lib.addFunctionLibrary(XPath31FunctionSet.getInstance());
                lib.addFunctionLibrary(getBuiltInExtensionLibraryList());
                lib.addFunctionLibrary(new ConstructorFunctionLibrary(this));
                lib.addFunctionLibrary(getIntegratedFunctionLibrary());
                // If no "java" binder is registered, null is passed here.
                lib.addFunctionLibrary(getExtensionBinder("java"));
                SymbolicName.F symbolicName = new SymbolicName.F(name, arity);
                return FunctionItemLibrary.getFunctionItem(lib, symbolicName, staticContextForSystemFunctions);
            } catch (XPathException e) {
                return null;
            }
        } else {
            // Without a license this throws instead of returning null, so callers can tell "not
            // licensed" apart from "unknown function".
            throw new XPathException("Dynamic function calls require a licensed Saxon Configuration");
        }
    }

    /**
     * Get the list of supported extensions functions built in to the processor
     *
     * @return the library list
     */

    public FunctionLibraryList getBuiltInExtensionLibraryList() {
        // Unlicensed configurations get the base list and never set vendorFunctionSet, so
        // getVendorFunctionSet returns null until a licensed call builds the list.
        if (!isLicensedFeature(8)) {
            return super.getBuiltInExtensionLibraryList();
        }
        // The list is built once and cached, so changing ALLOW_EXTERNAL_FUNCTIONS later does not
        // add or remove the file and SQL libraries.
        if (builtInExtensionLibraryList == null) {
            vendorFunctionSet = new VendorFunctionSetPE(this);

            builtInExtensionLibraryList = new FunctionLibraryList();
            builtInExtensionLibraryList.addFunctionLibrary(vendorFunctionSet);

            // math functions defined in XPath 3.0
            builtInExtensionLibraryList.addFunctionLibrary(MathFunctionSet.getInstance());

            // map and array functions defined in XPath 3.1
            builtInExtensionLibraryList.addFunctionLibrary(MapFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(ArrayFunctionSet.getInstance());

            builtInExtensionLibraryList.addFunctionLibrary(ExsltCommonFunctionSet.getInstance());

            if (getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {
                builtInExtensionLibraryList.addFunctionLibrary(EXPathFileFunctionSet.getInstance());
                // The SQL function set is named by class only, so it is loaded only when first
                // needed.
                OnDemandFunctionSet sql =
                        new OnDemandFunctionSet(this, "http://saxon.sf.net/sql",
                                "com.welromex.functions.sql.SQLFunctionSet");
                builtInExtensionLibraryList.addFunctionLibrary(sql);
            }
        }
        return builtInExtensionLibraryList;
    }

    /**
     * Get the vendor-supplied function set (that is, the set of functions that are specific
     * to this edition of this product.)
     *
     * @return the vendor function library
     */

    public BuiltInFunctionSet getVendorFunctionSet() {
        return vendorFunctionSet;
    }

    /**
     * Create a user-defined function to represent a function declared in XQuery or XSLT.
     * <p/>
     * <p>Note that this call does not bind the function declaration to the implementation. That must be done separately
     * by calling the setBody() method.</p>
     *
     * @param memoFunction    true if this is a memo function
     * @param streamability   the declared streamability of the function
     * @return the constructed function object.
     */
    public UserFunction newUserFunction(boolean memoFunction, FunctionStreamability streamability) {
        // A memo function is created only when asked for; the streamability argument is not used
        // here.
        if (memoFunction) {
            return new MemoFunction();
        } else {
            return new UserFunction();
        }
    }


    /**
     * Declare the built-in extension functions. No action in this class.
     */

    public void declareBuiltInExtensionFunctions() {

    }

    /**
     * For each of the extension namespaces defined by Saxon, register a factory for the
     * extension element, so Saxon knows how to handle an extension element in that namespace
     */

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            setExtensionElementNamespace(
                    "http://saxon.sf.net/", SaxonElementFactory.class.getName());
            setExtensionElementNamespace(
                    "http://icl.com/saxon", Saxon6ElementFactory.class.getName());
        } catch (XPathException e) {
            // Both classes are fixed and their namespaces are not reserved, so a failure here
            // means the setup itself is broken, and it is raised as an unchecked error.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Associate a URI for an extension element namespace
     * with a class that handles the extension elements.
     *
     * @param uri       The namespace URI.
     * @param className The fully-qualified name of the class that implements ExtensionElementFactory.
     *                  An instance of the class is created immediately.
     * @throws net.sf.saxon.trans.XPathException if the class named in the className argument
     *                                           does not implement ExtensionElementFactory,
     *                                           or if the namespace is reserved.
     */

    public void setExtensionElementNamespace(String uri, String className)
            throws XPathException {
        // Reserved namespaces are refused before any class is loaded or the map is created.
        if (NamespaceConstant.isReserved(uri)) {
            throw new XPathException("Namespace " + uri + " is reserved: it cannot be used for extension instructions");
        }
        if (xsltExtensionElementNamespaceMap == null) {
            xsltExtensionElementNamespaceMap = new HashMap<>(4);
        }
        try {
            // The factory is created when it is registered, not when it is first used; a class of
            // the wrong type is reported as an XPathException instead of a ClassCastException.
            ExtensionElementFactory factory = (ExtensionElementFactory) getInstance(className, null);
            xsltExtensionElementNamespaceMap.put(uri, factory);
        } catch (ClassCastException e) {
            throw new XPathException("Class " + className + " is not an ExtensionElementFactory");
        }
    }

    /**
     * Get the extension element factory for a particular namespace, if there is one
     *
     * @param uri The URI of the namespace
     * @return the registered ExtensionElementFactory, if one has been registered for this namespace,
     *         and null otherwise.
     */

    public ExtensionElementFactory getExtensionElementFactory(String uri) {
        if (xsltExtensionElementNamespaceMap == null) {
            return null;
        } else {
            return xsltExtensionElementNamespaceMap.get(uri);
        }
    }

    /**
     * Check whether a name is an extension element name
     */

    public boolean isExtensionElementAvailable(StructuredQName qName) {
        ExtensionElementFactory eef = getExtensionElementFactory(qName.getURI());
        // True only when a factory exists for the namespace and it gives a class for this local
        // name.
        return eef != null && eef.getExtensionClass(qName.getLocalPart()) != null;
    }

    /**
     * Synchronized because the cache is a plain HashMap; each class gets one shared type object
     * per configuration.
     */
    public synchronized JavaExternalObjectType getJavaExternalObjectType(Class theClass) {
        JavaExternalObjectType jeot = externalObjectTypeCache.get(theClass);
        if (jeot == null) {
            jeot = new JavaExternalObjectType(this, theClass);
            externalObjectTypeCache.put(theClass, jeot);
        }
        return jeot;
    }

    /**
     * Construct a map from names to functions representing the methods of a Java class.
     *
     * @param javaClass the Java class for which methods are required
     * @param key       the purpose for which the methods are required
     */

    public Map<String, Function> makeMethodMap(Class javaClass, String key) {
        return ObjectMap.makeMethodMap(this, javaClass, key);
    }

    public MapItem externalObjectAsMap(ObjectValue value, String key) {
        return ObjectMap.toMap(this, value, key);
    }

    /**
     * Create an expression that performs lookup of a key in a map, array, or external object
     */

    public Expression makeObjectLookupExpression(Expression lhs, Expression rhs) {
        return new ObjectLookupExpression(lhs, rhs);
    }

    @Override
    public Source resolveSource(Source source, Configuration config) throws XPathException {
        // The base resolver is tried first; PTree and pull sources are handled here only when it
        // returns null, and each needs the licensed feature.
        Source s = super.resolveSource(source, config);
        if (s != null) {
            return s;
        } else if (source instanceof PTreeSource) {
            checkLicensedFeature(8, "PTree", -1);
            return ((PTreeSource) source).load(this).getRootNode();
        } else if (source instanceof PullProvider) {
            checkLicensedFeature(8, "pull processing", -1);
            return source;
        } else {
            return null;
        }
    }

    @Override
    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        return new ModePE(modeName);
    }

}
