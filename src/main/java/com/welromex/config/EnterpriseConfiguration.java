package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.ee.bytecode.ByteCodeMonitor;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.config.DynamicLoaderEE;
import com.welromex.ee.config.MultithreadingFactory;
import com.welromex.ee.config.SlotManagerEE;
import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.ee.config.StyleNodeFactoryEE;
import com.welromex.ee.config.TypeHierarchyEE;
import com.welromex.ee.extfn.VendorFunctionSetEE;
import com.welromex.ee.extfn.js.IXSLElementFactory;
import com.welromex.ee.optim.MultithreadedFocusTrackingIterator;
import com.welromex.ee.optim.OptimizerEE;
import com.welromex.ee.optim.QuickXPathParser;
import com.welromex.ee.optim.SearchableValue;
import com.welromex.ee.optim.StaticQueryContextEE;
import com.welromex.ee.optim.XQueryExpressionEE;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelLoader;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.SerializableSchemaComponent;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserDefinedType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XMLNamespaceSchema;
import com.welromex.ee.schema.sdoc.XSINamespaceSchema;
import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.ManualRegexIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Projector;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.ee.trans.ExpressionPresenterToJson;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.trans.PackageLoaderEE;
import com.welromex.ee.trans.SaxonElementFactoryEE;
import com.welromex.ee.trans.StylesheetPackageEE;
import com.welromex.ee.trans.TemplateRuleEE;
import com.welromex.ee.trans.ThreadManagerEE;
import com.welromex.ee.update.PendingUpdateListImpl;
import com.welromex.ee.update.XQueryParserExtensionEE;
import com.welromex.ee.validate.AssertionTreeBuilder;
import com.welromex.ee.validate.ConstraintChecker;
import com.welromex.ee.validate.ContentValidator;
import com.welromex.ee.validate.EntityValidator;
import com.welromex.ee.validate.IdValidator;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;
import com.welromex.ee.validate.SkipValidator;
import com.welromex.ee.validate.StartTagBufferEE;
import com.welromex.ee.validate.ValidationContext;
import com.welromex.ee.validate.ValidationStack;
import com.welromex.ee.validate.XSIAttributeHandler;
import com.welromex.expr.MemoFunction;
import com.welromex.functions.extfn.EXPathFileFunctionSet;
import com.welromex.ptree.PTreeURIResolver;
import com.welromex.trans.ModePE;
import com.welromex.xsltextn.style.Saxon6ElementFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.DocumentValidator;
import net.sf.saxon.event.FilterFactory;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.MathFunctionSet;
import net.sf.saxon.functions.registry.ExsltCommonFunctionSet;
import net.sf.saxon.functions.registry.OnDemandFunctionSet;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorListener;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardEntityResolver;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.IgnorableSpaceStrippingRule;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.xml.sax.InputSource;

/**
 * This subclass of Configuration holds any Saxon-EE-specific configuration
 * information.
 */
@SuppressWarnings({"CloneableClassWithoutClone"})
public final class EnterpriseConfiguration extends ProfessionalConfiguration {

    // This stays zero until setLicensedFeatures runs, so testFeature is false for every bit before
    // then.
    private int licensedFeatures = 0;
    private HashMap<String, Integer> namespaceStatus = new HashMap<String, Integer>();
        // keys are namespaces, values are status codes:
        // 2 = surrogate schema, 3 = imported, 4 = sealed; a missing entry means 1 (available)
    private int[] occurrenceLimits = {100, 250};
    private SchemaURIResolver schemaURIResolver = null;
    private final SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);
    private transient PreparedSchema superSchema = new PreparedSchema(this);
    private String debugByteCodeDirectory = "Saxon-bytecode";
    // The default is the processor count. A value of 1 or less keeps xsl:result-document
    // synchronous.
    private int resultDocumentThreadsLimit = Runtime.getRuntime().availableProcessors();
    private int thresholdForCompilingTypes = 100;
    private int thresholdForInliningFunctions = 100;
    private int maxCompiledClasses = 10000;
    // -1 means not yet decided; getStreamability resolves it from the license.
    private int streamability = -1;
    private ConcurrentHashMap<String, RegularExpression> regexCache = new ConcurrentHashMap<String, RegularExpression>();
    private long regexAttempts = 0;

    private MultithreadingFactory multithreadingFactory = new MultithreadingFactory(this);
    private ByteCodeMonitor byteCodeMonitor;

    static {
        net.sf.saxon.Version.platform = new JavaPlatformEE();
    }

    /**
     * Create the Configuration object
     */

    public EnterpriseConfiguration() {
        super();
        setDynamicLoader(new DynamicLoaderEE());
        // EE switches multithreading and byte code generation on by default;
        // setConfigurationProperty can turn them off later.
        internalSetBooleanProperty(Feature.ALLOW_MULTITHREADING, true);
        internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, true);
        setStaticQueryContextFactory(new StaticQueryContextFactory() {
            public StaticQueryContext newStaticQueryContext(Configuration config, boolean copyFromDefault) {
                // The factory always binds the new context to this configuration, ignoring the
                // config argument.
                return new StaticQueryContextEE(EnterpriseConfiguration.this, copyFromDefault);
            }
        });
        optimizerOptions = OptimizerOptions.FULL_EE_OPTIMIZATION;
        // The default XSLT compiler info starts with the same full EE options.
        defaultXsltCompilerInfo.setOptimizerOptions(optimizerOptions);
    }

    /**
     * Create a Static Query Context for compiling XPath/XQuery/XSLT expressions
     *
     * @return the created Static Query Context
     */

    protected StaticQueryContext makeStaticQueryContext(boolean copyFromDefault) {
        StaticQueryContext sqc = super.makeStaticQueryContext(copyFromDefault);
        // When no default context exists yet, the new one keeps the superclass setting.
        if (defaultStaticQueryContext != null) {
            sqc.setSchemaAware(defaultStaticQueryContext.isSchemaAware());
        }
        return sqc;
    }

    /**
     * Get the edition code of the product.
     */

    public String getEditionCode() {
        return "EE";
    }

    /**
     * Set a configuration property.
     *
     * @param feature The feature to be set
     * @param value   The new value of the feature
     */
    public <T> void setConfigurationProperty(Feature<T> feature, T value) {
        switch (feature.code) {
            // This case accepts several kinds of value and tests them in order. A Boolean only
            // switches byte code generation on or off and leaves byteCodeThreshold as it was. The
            // strings "true", "on", "yes" and "1" switch it on with threshold 0, and "false",
            // "off", "no" and "0" switch it off. An Integer switches it on with that threshold.
            // Any other value is parsed as an integer, so "50" gives threshold 50, while the
            // string "1" gives 0 and Integer 1 gives 1.
            case 33: {
                // could be Boolean or Integer
                if (value instanceof Boolean) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, value);} 
                else if ("true".equals(value) || "on".equals(value) || "yes".equals(value) || "1".equals(value)) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.TRUE);
                    byteCodeThreshold = 0;
                } else if ("false".equals(value) || "off".equals(value) || "no".equals(value) || "0".equals(value)) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.FALSE);} 
                else if (value instanceof Integer) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.TRUE);
                    byteCodeThreshold = (Integer) value;
                } else {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.TRUE);
                    try {
                        // Generation has already been switched on before parsing, so an
                        // unparseable value throws with the flag left on. Integer.parseInt accepts
                        // a sign, so "-5" stores a negative threshold with generation on;
                        // isDeferredByteCode treats any threshold not above zero as no deferral.
                        byteCodeThreshold = Integer.parseInt(value.toString());
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(
                                "Value of " + feature.name + " must be a boolean or an integer");
                    }
                }
                break;
            }
            case 16:
                debugByteCodeDirectory = value.toString();
                break;
            case 56:
                resultDocumentThreadsLimit = requireInteger(feature.name, value);
                break;
            case 47:
                String val = value.toString();
                int comma = val.indexOf(',');
                // indexOf returns -1 when there is no comma and 0 when the value starts with one,
                // and both are rejected. "100,250" splits into 100 and 250. Parts are not trimmed,
                // so " 250" makes Integer.parseInt throw NumberFormatException, which is an
                // IllegalArgumentException.
                if (comma < 1) {
                    throw new IllegalArgumentException(
                            "Value of http://saxon.sf.net/feature/occurrenceLimitsmust be two integers, comma-separated");
                } else {
                    int min = Integer.parseInt(val.substring(0, comma));
                    int max = Integer.parseInt(val.substring(comma + 1));
                    setOccurrenceLimits(min, max);
                }
                break;
            case 68:
                String s = requireString(feature.name, value);
                int streamabilityValue;
                // Only "off" and "standard" are accepted, and "extended" gets its own message. The
                // value then goes through setStreamability, so "standard" also needs feature 2.
                switch (s) {
                    case "off":
                        streamabilityValue = 0;
                        break;
                    case "standard":
                        streamabilityValue = 1;
                        break;
                    case "extended":
                        throw new IllegalArgumentException("The value STREAMABILITY = 'extended' is no longer recognized");
                    default:
                        throw new IllegalArgumentException(
                                "Unrecognized value STREAMABILITY = '" + value + "': must be 'off' or 'standard'");
                }
                setStreamability(streamabilityValue);
                break;

            // Unlike the case above, a threshold of zero or less switches byte code generation off
            // entirely and leaves byteCodeThreshold unchanged. A positive value both switches it
            // on and stores the threshold.
            case 123:
                int threshold = requireInteger(feature.name, value);
                if (threshold <= 0) {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.FALSE);
                } else {
                    internalSetBooleanProperty(Feature.GENERATE_BYTE_CODE, Boolean.TRUE);
                    byteCodeThreshold = threshold;
                }
                break;
            case 40:
                maxCompiledClasses = requireInteger(feature.name, value);
                break;
            case 76:
                thresholdForCompilingTypes = requireInteger(feature.name, value);
                break;
            case 122:
                thresholdForInliningFunctions = requireInteger(feature.name, value);
                break;
            case 58:
                // A value of any other type is rejected here. The next case instead takes a class
                // name.
                if (value instanceof SchemaURIResolver) {
                    setSchemaURIResolver((SchemaURIResolver) value);
                } else {
                    throw new IllegalArgumentException(
                            "SCHEMA_URI_RESOLVER value must be an instance of net.sf.saxon.lib.SchemaURIResolver");
                }
                break;
            case 59:
                // instantiateClassName creates the object from the value, and it must be a
                // SchemaURIResolver.
                Object v = instantiateClassName(feature.name, value, net.sf.saxon.lib.SchemaURIResolver.class);
                setSchemaURIResolver((SchemaURIResolver) v);
                break;
            default:
                super.setConfigurationProperty(feature, value);
                break;
        }

    }

    /**
     * Read a configuration file to create a Configuration.
     *
     * @param source the source of the configuration file.
     * @return the resulting Configuration
     * @throws XPathException if any failures occur
     */
    protected Configuration readConfigurationFile(Source source) throws XPathException {
        return new ConfigurationReaderPE().makeConfiguration(source);
    }

    /**
     * Get the value of a configuration property.
     */
    @SuppressWarnings({"unchecked"})
    public <T> T getConfigurationProperty(Feature<T> feature) {
        // Boolean features are answered before the switch, so they never reach the codes below.
        if (booleanFeatures.contains(feature)) {
            return (T) Boolean.valueOf(getBooleanProperty(feature));
        }
        switch (feature.code) {
            case 56:
                return (T) (Integer) resultDocumentThreadsLimit;
            case 47:
                return (T) (occurrenceLimits[0] + "," + occurrenceLimits[1]);
            case 16:
                return (T) debugByteCodeDirectory;
            case 40:
                return (T) (Integer) maxCompiledClasses;
            case 76:
                return (T) (Integer) thresholdForCompilingTypes;
            case 122:
                return (T) (Integer) thresholdForInliningFunctions;
            case 68:
                switch (getStreamability()) {
                    case 0:
                        return (T) "off";
                    case 1:
                        return (T) "standard";
                    default:
                        return (T) "standard";
                }
            case 58:
                return (T) getSchemaURIResolver();

            case 59:
                // getSchemaURIResolver falls back to the standard resolver, so there is always a
                // class name to report.
                return (T) getSchemaURIResolver().getClass().getName();

            default:
                return super.getConfigurationProperty(feature);
        }
    }

    /**
     * Determine if a particular licensed feature is available
     *
     * @param feature     the licensed feature code
     * @param name        the name of the feature to be included in error messages
     * @param localLicense Id of the license to be used for this purpose (-1 if not known)
     * @throws net.sf.saxon.trans.LicenseException
     *          if the feature is not available
     */

    public void checkLicensedFeature(int feature, String name, int localLicense) throws LicenseException {
        // A secondary license granting the feature ends the check without touching the main
        // license. Passing -1 skips this step.
        if (localLicense >= 0 && isFeatureAllowedBySecondaryLicense(localLicense, feature)) {
            return;
        }

        // If an earlier license search failed, another load is forced. Any failure becomes a
        // LicenseException naming the feature; it keeps the reason of a LicenseException and uses
        // 5 for any other exception.
        if (isLicenseNotFound()) {
            try {
                forceLoadLicense();
            } catch (Exception err) {
                int reason = (err instanceof LicenseException ? ((LicenseException)err).getReason() : 5);
                String msg = err.getMessage() + ". A license is needed to use " + name;
                throw new LicenseException(msg, reason);
            }
        }

        if (!isLicenseFound()) {
            loadLicense();
        }
        reportIfMissingLicenseFeature(feature, name);
    }

    /**
     * Initialize the set of licensed features from the features present in the license
     */
    protected void setLicensedFeatures() {
        // Bit 8 is always set once features are initialized. The license entries SAV, SAT and SAQ
        // add bits 1, 2 and 4, and only the exact value "yes" counts.
        licensedFeatures = 8;
        if ("yes".equals(getFeature("SAV"))) {
            licensedFeatures |= 1;
        }
        if ("yes".equals(getFeature("SAQ"))) {
            licensedFeatures |= 4;
        }
        if ("yes".equals(getFeature("SAT"))) {
            licensedFeatures |= 2;
        }
    }

    /**
     * Test whether a particular feature (that is, optional function) is licensed.
     *
     * @param feature the feature code to be tested
     * @return true if the feature is licensed
     */

    protected boolean testFeature(int feature) {
        // Any overlap is enough: testFeature(6) is true when only bit 2 is licensed.
        return (licensedFeatures & feature) != 0;
    }

    /**
     * Throw an exception indicating that Saxon-EE is required
     */

    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException("This operation requires a valid Saxon-EE license file");
    }

    /**
     * Get a StyleNodeFactory to be used for constructing outline nodes in the stylesheet tree.
     *
     * @param compilation the Compilation object
     * @return the StyleNodeFactory
     */
    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        // With no package data the EE factory is used without any license check. Otherwise feature
        // 1 must be granted by the package's local license or by the main one.
        PackageData pack = compilation.getPackageData();
        if (pack != null) {
            int locLic = pack.getLocalLicenseId();
            int feature = 1;
            if (!isFeatureAllowedBySecondaryLicense(locLic, feature) && !isLicensedFeature(feature)) {
                return super.makeStyleNodeFactory(compilation);
            }
        }
        return new StyleNodeFactoryEE(this, compilation);
    }


    public StylesheetPackage makeStylesheetPackage() {
        // The EE package requires feature 2.
        return isLicensedFeature(2)
                ? new StylesheetPackageEE(this)
                : new StylesheetPackage(this);
    }


    /**
     * Create an AccumulatorRegistry to handle the xsl:accumulator declarations for a package.
     *
     * @return a new AccumulatorRegistry object.
     */

    public AccumulatorRegistry makeAccumulatorRegistry() {

        return new AccumulatorRegistryEE();
    }


    /**
     * Create the list of built-in extensions, depending on the environment
     */

    public FunctionLibraryList getBuiltInExtensionLibraryList() {
        // Without feature 1 the superclass list is returned, and nothing is cached here.
        if (!isLicensedFeature(1)) {
            return super.getBuiltInExtensionLibraryList();
        }
        // The list is built once and then reused. ALLOW_EXTERNAL_FUNCTIONS is read only on that
        // first build, so later changes neither add nor remove the file and SQL libraries.
        if (builtInExtensionLibraryList == null) {
            vendorFunctionSet = new VendorFunctionSetEE(this);
            builtInExtensionLibraryList = new FunctionLibraryList();
            builtInExtensionLibraryList.addFunctionLibrary(vendorFunctionSet);
            builtInExtensionLibraryList.addFunctionLibrary(MathFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(MapFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(ArrayFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(ExsltCommonFunctionSet.getInstance());

            if (getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {
                builtInExtensionLibraryList.addFunctionLibrary(EXPathFileFunctionSet.getInstance());

                // The SQL function set is named only by namespace and class name here and is
                // loaded on demand.
                OnDemandFunctionSet sql = new OnDemandFunctionSet(this,
                                                                  "http://saxon.sf.net/sql",
                                                                  "com.welromex.functions.sql.SQLFunctionSet");
                builtInExtensionLibraryList.addFunctionLibrary(sql);
            }
        }
        return builtInExtensionLibraryList;
    }

    /**
     * Factory method to get a UserFunction. Note that the returned UserFunction may be an instance
     * of a subclass.
     *
     * @param memoFunction indicates that the function is to be a memo function
     * @param streamability indicates that the function is streamable (as defined in XSLT 3.0)
     * @return an initially empty UserFunction object
     */
    public UserFunction newUserFunction(boolean memoFunction, FunctionStreamability streamability) {
        // A memo function takes priority, so a memo function is never a StreamableUserFunction.
        if (memoFunction) {
            return new MemoFunction();
        } else if (streamability != FunctionStreamability.UNCLASSIFIED) {
            return new StreamableUserFunction();
        } else {
            return new UserFunction();
        }
    }

    /**
     * Get the type hierarchy cache
     *
     * @return the type hierarchy cache (which is created on demand)
     */
    public TypeHierarchy getTypeHierarchy() {
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchyEE(this);
        }
        return typeHierarchy;
    }

    /**
     * Create a specialist implementation of URIResolver that recognizes the URI parameters used
     * in Saxon-EE transformation requests
     */

    public void setParameterizedURIResolver() {
        PTreeURIResolver resolver = new PTreeURIResolver();
        setURIResolver(resolver);
    }

    /**
     * Set the SchemaURIResolver to be used.
     *
     * @param resolver the SchemaURIResolver to be used. It also sets the Configuration for the object.
     */

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        // The resolver must not be null, since it is given its configuration straight away.
        schemaURIResolver = resolver;
        resolver.setConfiguration(this);
    }


    /**
     * Create an InvalidityReportGenerator to report the reasons why a document is invalid.
     * <p/>
     * The returned InvalidityReportGenerator will be an instance of a subclass that has access to Saxon-EE classes
     *
     * @return an InvalidityReportGenerator.
     */

    public InvalidityReportGeneratorEE createValidityReporter() {
        return new InvalidityReportGeneratorEE(this);
    }

    /**
     * Create a PackageLoaderEE.
     * This is used for reading a compiled stylesheet or query from a file.
     *
     * @return a PackageLoader
     */

    public PackageLoaderEE makePackageLoader() {
        return new PackageLoaderEE(this);
    }

    /**
     * Create a new Schema Compiler
     *
     * @return a SchemaCompiler, which can be used for compiling additional schema components and adding them
     *         to the configuration.
     */

    public SchemaCompiler newSchemaCompiler() {
        SchemaCompiler compiler = new SchemaCompiler(this);
        compiler.setLanguageVersion(xsdVersion);
        return compiler;
    }

    /**
     * Set the occurrence limits, which control when content models are expanded into an explicit
     * sequence of elements. A content model of the form (a,b){m,n} is expanded when n lies within the range
     * minimum &lt;=n &lt;= maximum.
     *
     * @param minimum the smallest limit on which expansion will take place
     * @param maximum the largest limit on which expansion will take place
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // The limits are checked together: minimum must be at least 1 and strictly below maximum,
        // so (1,1) and (0,10) are both rejected. The array is replaced rather than written into,
        // so an array handed out earlier keeps its old values.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get the occurrence limits are used to control expansion of content models.
     *
     * @return an array of two integers, containing the minimum and maximum values.
     */

    public int[] getOccurrenceLimits() {
        // This returns the field itself, not a copy, so writing into it changes the limits without
        // the checks in setOccurrenceLimits.
        return occurrenceLimits;
    }

    /**
     * Get the SchemaURIResolver to be used.
     *
     * @return the schema URI resolver. If a user-defined SchemaURIResolver has been registered,
     *         it is returned; otherwise a system-defined SchemaURIResolver is returned.
     */
    public SchemaURIResolver getSchemaURIResolver() {
        // A user resolver takes precedence. The standard one is created with the configuration and
        // kept for its whole life.
        SchemaURIResolver r = schemaURIResolver;
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }

    /**
     * Read a Schema defined using the &lt;xs:schema> element.<br>
     *
     * @param pipe           The pipeline
     * @param baseURI        the base URI of the schema document
     * @param schemaLocation the location of the schema document if it is to be loaded.
     * @param expected       the target namespace expected, which must match the target namespace in the file
     * @return the target namespace (if there is one) of the compiled schema
     * @throws net.sf.saxon.type.SchemaException
     *          if schema processing fails or if the namespace of the loaded schema doesn't match the namespace expected
     */

    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        // The status check and the compile run together under the lock of the super-schema object
        // held at this moment, so concurrent calls are serialized.
        synchronized (superSchema) {
            // A namespace with no recorded status (1) is always compiled. An imported one (3) is
            // compiled again only when MULTIPLE_SCHEMA_IMPORTS is on. Surrogate (2) and sealed (4)
            // namespaces, and imported ones without that option, are skipped and the expected
            // namespace is returned unchanged.
            int status = getNamespaceStatus(expected);
            if (status == 1 ||
                    (status == 3 && getConfigurationProperty(Feature.MULTIPLE_SCHEMA_IMPORTS))) {
                SchemaCompiler schemaCompiler = newSchemaCompiler();
                // The pipeline's ErrorListener replaces the compiler's own only when one is set.
                if (pipe.getErrorListener() != null) {
                    schemaCompiler.setErrorListener(pipe.getErrorListener());
                }
                return schemaCompiler.readSchema(pipe, baseURI, schemaLocation, expected);
            } else {
                return expected;
            }
        }
    }

    /**
     * Read multiple schemas defined using &lt;xs:schema> elements, all having the same
     * target namespace.
     *
     * @param pipe            the PipelineConfiguration supplying information about the Configuration
     * @param baseURI         the base URI of the schema document, for resolving relative URIs in the location
     * @param schemaLocations the set of locations of the schema document(s) if they is to be loaded; each string
     *                        represents one URI
     * @param expected        the target namespace expected, which must match the target namespace in the file
     * @throws net.sf.saxon.type.SchemaException
     *          if schema processing fails or if the namespace of the loaded schema doesn't match the namespace expected
     */
    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations, String expected)
            throws SchemaException {

        SchemaCompiler schemaCompiler = newSchemaCompiler();
        schemaCompiler.readMultipleSchemas(pipe, baseURI, schemaLocations, expected);
    }


    /**
     * Read a schema from an in-memory representation.
     *
     * @param root          the NodeInfo representing an xs:schema element in its own document
     * @param errorListener the ErrorListener to be notified of any problems
     * @param expected      the target namespace expected, which must match the target namespace in the file; or "##any"
     *                      indicating that the target namespace may be anything; or null, indicating that the
     *                      namespace must be as specified in the schema document itself.
     * @return the target namespace (if there is one) of the loaded schema
     * @throws net.sf.saxon.type.SchemaException
     *          on a schema validation error
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener) throws SchemaException {
        return newSchemaCompiler().readInlineSchema(root, expected, errorListener);
    }

    /**
     * Add schema components contained in a document supplied as a Source. If the document
     * is a compiled schema document, its components are imported directly.
     *
     * @param schemaSource  A source object referring to an XML document containing the source for a schema.
     * @param errorListener destination for error messages generated during schema parsing
     * @throws net.sf.saxon.type.SchemaException
     *          if the Source provided cannot be used to retrieve a schema document;
     *          or if validation fails
     */

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener) throws SchemaException {

        // With IGNORE_SAX_SOURCE_PARSER on, the XMLReader supplied in a SAXSource is removed from
        // the caller's own Source object before reading.
        if (schemaSource instanceof SAXSource && getBooleanProperty(Feature.IGNORE_SAX_SOURCE_PARSER)) {
            ((SAXSource) schemaSource).setXMLReader(null);
        }

        SchemaCompiler compiler = newSchemaCompiler();
        if (errorListener != null) {
            compiler.setErrorListener(errorListener);
        }
        PipelineConfiguration pipe = makePipelineConfiguration();
        pipe.setErrorListener(errorListener == null ? getErrorListener() : errorListener);
        // This marks the pipeline's host language as XML Schema (52; 50 is XSLT and 51 is XQuery,
        // as noted in getDocumentValidator).
        pipe.setHostLanguage(52);
        SchemaDocument schemadoc;
        try {
            schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        } catch (UncheckedXPathException e) {
            // Errors raised inside the reader arrive wrapped. A SchemaException found inside is
            // rethrown unchanged, and any other XPathException is wrapped in one.
            XPathException xe = e.getXPathException();
            if (xe instanceof SchemaException) {
                throw (SchemaException)xe;
            } else {
                throw new SchemaException(xe);
            }

        }
        // A compiled schema document is imported directly, and importComponents records status 3
        // for each of its namespaces. A source document is validated, and only its target
        // namespace is marked imported.
        if (schemadoc.isCompiledSchemaDocument()) {
            try {
                importComponents(schemadoc.getDocument());
            } catch (XPathException e) {
                throw new SchemaException(e);
            }
        } else {
            compiler.validate(schemadoc);
            setNamespaceStatus(schemadoc.getTargetNamespace(), 3);
        }
    }

    /**
     * Add a schema document to the configuration, supplied in the form of a PreparedSchema object.
     * This is a compiled Schema that can be imported directly into the configuration.
     *
     * @param pschema the compiled schema document
     * @throws net.sf.saxon.type.SchemaException
     *          if the schema cannot be added
     */

    public synchronized void addSchema(PreparedSchema pschema) throws SchemaException {
        checkLicensedFeature(1, "schema processing", pschema.getLocalLicenseId());
        // Adding the super-schema to itself would copy its components onto themselves, so it is
        // ignored. The license check still runs first.
        if (pschema == superSchema) {
            return;
        }

        if (pschema instanceof SingleNamespaceSchema) {
            String targetNamespace = ((SingleNamespaceSchema) pschema).getTargetNamespace();
            // A single-namespace schema marks only its target namespace. Otherwise every namespace
            // the schema covers is marked imported (3), overwriting any surrogate or sealed
            // status.
            setNamespaceStatus(targetNamespace, 3);
        } else {
            for (String ns : pschema.getTargetNamespaces()) {
                setNamespaceStatus(ns, 3);
            }
        }
        pschema.copyTo(superSchema, newSchemaCompiler());
        // The super-schema takes the local license id of the most recently added schema, replacing
        // any earlier one.
        superSchema.setLocalLicenseId(pschema.getLocalLicenseId());

    }


    /**
     * Record that a surrogate schema is to be used for a namespace.
     *
     * @param namespace the namespace concerned
     */

    public synchronized void addSurrogateSchema(String namespace) {
        checkLicensedFeature(1, "schema processing", -1);
        setNamespaceStatus(namespace, 2);
    }

    /**
     * Add a Schema for a system-defined namespace: xml, xsi or the functions namespace.
     * No action is taken if a schema for the namespace is already present. This
     * operation should therefore be used in preference to compiling a schema document by
     * hand and calling addSchema().
     *
     * @param namespace the namespace for which a schema must be added: the XML namespace,
     *                  the schema-instance namespace, or the functions namespace
     */

    public void addSchemaForBuiltInNamespace(String namespace) {
        // Any recorded status, including surrogate (2) and sealed (4), counts as already present,
        // so this never overrides it.
        if (getNamespaceStatus(namespace) != 1) {
            return;
        }

        switch (namespace) {
            case "http://www.w3.org/XML/1998/namespace":
                addSchemaForXmlNamespace();
                break;
            case "http://www.w3.org/2001/XMLSchema-instance":
                addSchemaForXsiNamespace();
                break;
            case "http://www.w3.org/2005/xpath-functions":
                // The schema for the functions namespace is read from an internal resource. A
                // missing or unreadable resource is reported as IllegalStateException rather than
                // SchemaException.
                InputSource inputSource = StandardEntityResolver.fetch("xpath-functions.scm", this);
                if (inputSource == null) {
                    throw new IllegalStateException("Failed to read internal copy of xpath-functions.scm");
                }
                try {
                    addSchemaSource(new StreamSource(inputSource.getByteStream()), getErrorListener());
                } catch (SchemaException e) {
                    throw new IllegalStateException("Failed to load internal copy of xpath-functions.scm");
                }
                break;
            default:
                // Only the three namespaces above are accepted, and the exception message is the
                // namespace itself.
                throw new IllegalArgumentException(namespace);
        }
    }

    /**
     * Add a schema for the XML namespace to the PreparedSchema
     */

    private synchronized void addSchemaForXmlNamespace() {
        // The status is checked again here under this object's lock, because it may have changed
        // since the unsynchronized check in addSchemaForBuiltInNamespace.
        if (getNamespaceStatus("http://www.w3.org/XML/1998/namespace") == 1) {
            try {
                addSchema(XMLNamespaceSchema.buildSchema(this));
            } catch (SchemaException err) {

                // Should never fail

                throw new AssertionError(err);
            }
            // Status 3 is set explicitly after addSchema, so the namespace counts as imported
            // whatever kind of PreparedSchema buildSchema returns.
            setNamespaceStatus("http://www.w3.org/XML/1998/namespace", 3);
        }
    }

    /**
     * Add a schema for the XSI namespace to the PreparedSchema
     */

    private synchronized void addSchemaForXsiNamespace() {
        if (getNamespaceStatus("http://www.w3.org/2001/XMLSchema-instance") == 1) {
            try {
                addSchema(XSINamespaceSchema.buildSchema(this));
            } catch (SchemaException err) {

                // Should never fail

                throw new AssertionError(err);
            }
            setNamespaceStatus("http://www.w3.org/2001/XMLSchema-instance", 3);
        }
    }


    /**
     * Determine the status of a given namespace, with respect to schema import and inclusion.
     *
     * @param namespace The namespace in question
     * @return the status code recorded for the namespace, or 1 if none has been recorded
     */
    public synchronized int getNamespaceStatus(String namespace) {
        Integer s = namespaceStatus.get(namespace);
        if (s == null) {
            return 1;
        } else {
            return s;
        }
    }

    /**
     * Set the status of a given namespace, with respect to schema import and inclusion.
     *
     * @param namespace the namespace in question (the no-namespace is identified by a zero-length string)
     * @param status    the status code; 1 removes any recorded status
     */
    public synchronized void setNamespaceStatus(String namespace, int status) {
        // Status 1 is stored as the absence of an entry, so the map never holds 1.
        // getNamespaceStatus turns a missing entry back into 1.
        if (status == 1) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, status);
        }
    }

    /**
     * Test whether a schema has been recorded for a namespace
     */

    public boolean isSchemaAvailable(String targetNamespace) {
        return getNamespaceStatus(targetNamespace) != 1;
    }

    /**
     * Remove a User-defined Schema from the Schema Cache
     *
     * @param namespace the target namespace of the schema to be removed
     */

    public synchronized void removeSchema(String namespace) {
        // Only the recorded status is removed, so the namespace reads as available (1) again.
        // Components already copied into the super-schema stay there until clearSchemaCache.
        namespaceStatus.remove(namespace);
    }



    /**
     * Provide a set of namespaces that have been imported
     *
     * @return the set of namespaces for which a status has been recorded
     */

    public synchronized Set<String> getImportedNamespaces() {
        // This is the map's own key set, not a copy. It covers every namespace with a recorded
        // status, surrogate and sealed ones included, not only those with status 3.
        return namespaceStatus.keySet();
    }

    /**
     * Get the "super-schema" that holds all schema components known to the configuration.
     *
     * @return the super-schema
     */
    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Set a namespace to have been "sealed". After this, no components can be added to
     * the namespace by loading an additional schema document.
     *
     * @param namespace the namespace URI to be sealed
     */

    public void sealNamespace(String namespace) {
        // The namespace used for names of anonymous union types (see makeUserUnionType) is never
        // sealed; the call is ignored for it.
        if (namespace.equals("http://ns.welromex.com/anonymous-type")) {
            return;
        }
        setNamespaceStatus(namespace, 4);
    }


    /**
     * Determine whether a namespace has been "sealed"
     *
     * @param namespace the namespace to be tested
     * @return true if no components can be added for this namespace
     */

    public boolean isSealedNamespace(String namespace) {
        return getNamespaceStatus(namespace) == 4;
    }

    /**
     * Get a collection of all declared parameters in all imported schemas
     *
     * @return a List of GlobalParam objects
     */

    public Collection<GlobalParam> getDeclaredSchemaParameters() {
        return getSuperSchema().getGlobalParams();
    }

    /**
     * Get an iterator over all the subtypes of the given type
     *
     * @param type the SchemaType
     * @return an iterator over all the known extensions of the given type
     */

    public Iterator<? extends SchemaType> getExtensionsOfType(SchemaType type) {
        // User-defined types carry their own list of extensions. For built-in types the
        // super-schema keeps the list, looked up by fingerprint.
        if (type instanceof UserDefinedType) {
            return ((UserDefinedType) type).getExtensionTypes().iterator();
        } else {
            return getSuperSchema().getExtensionsOfBuiltInType(type.getFingerprint()).iterator();
        }
    }

    /**
     * Import a schema (supplied in compiled form) and add its components to the schema cache.
     *
     * @param source A Source object identifying a file containing a compiled schema
     *               document.
     * @throws XPathException if any failures occur, including IO errors and invalid input
     */

    public void importComponents(Source source) throws XPathException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema schema = loader.load(source);
            // addSchema checks the license and marks the namespaces before the components are
            // copied.
            addSchema(schema);
            schema.copyTo(superSchema, newSchemaCompiler());
            for (String ns : schema.getTargetNamespaces()) {
                setNamespaceStatus(ns, 3);
            }
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Write all registered schema components to a supplied Receiver
     *
     *
     * @param out the receiver that is to receive the schema components
     * @throws net.sf.saxon.trans.XPathException
     *          if any failures occur, including IO errors and invalid input
     */

    public void exportComponents(Receiver out) throws XPathException {
        SchemaModelSerializer serializer = new SchemaModelSerializer(this, out);
        serializer.serialize();
    }

    /**
     * Clear the cache of compiled schema documents.
     */

    public void clearSchemaCache() {
        // Components and namespace statuses are reset together. A PreparedSchema obtained earlier
        // from getSuperSchema still refers to the old object.
        superSchema = new PreparedSchema(this);
        namespaceStatus = new HashMap<String, Integer>();
    }


    /**
     * Get the schema components defined in the schema cache as a function item.
     * This is the schema-as-function-item interface defined in XSLT 3.0.
     *
     * @return a function item that can be called to access the components in the cache by kind
     */

    public Function getSchemaAsFunctionItem() {
        Callable schemaFunction = new Callable() {
            @SuppressWarnings("unchecked")
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the first argument is used as the key. Keys are the
                // plural kind names below, and any other key gives an empty sequence rather than
                // an error.
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue("Schema");
                    case "type definitions":
                        List<Function> list = new ArrayList<>();
                        Iterator<SchemaType> iter = (Iterator) getSuperSchema().iterateTypes();
                        while (iter.hasNext()) {
                            list.add(SerializableSchemaComponent.componentAsFunction(iter.next()));
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    case "attribute declarations":
                        list = new ArrayList<>();
                        Iterator<AttributeDecl> iter2 = (Iterator) getSuperSchema().iterateAttributeDeclarations();
                        while (iter2.hasNext()) {
                            list.add(iter2.next().getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    case "element declarations":
                        list = new ArrayList<>();
                        Iterator<ElementDecl> iter3 = getSuperSchema().iterateElementDeclarations();
                        while (iter3.hasNext()) {
                            list.add(iter3.next().getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    case "attribute group definitions":
                        list = new ArrayList<>();
                        Iterator<AttributeGroupDecl> iter4 = (Iterator) getSuperSchema().iterateAttributeGroups();
                        while (iter4.hasNext()) {
                            list.add(iter4.next().getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    case "model group definitions":
                        list = new ArrayList<>();
                        Iterator<ModelGroupDefinition> iter5 = (Iterator) getSuperSchema().iterateModelGroups();
                        while (iter5.hasNext()) {
                            list.add(iter5.next().getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    case "notation declarations":
                        list = new ArrayList<>();
                        Iterator<Notation> iter6 = (Iterator) getSuperSchema().iterateNotations();
                        while (iter6.hasNext()) {
                            list.add(iter6.next().getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    case "identity-constraint definitions":
                        list = new ArrayList<>();
                        Iterator<IdentityConstraint> iter7 = (Iterator) getSuperSchema().iterateIdentityConstraints();
                        while (iter7.hasNext()) {
                            list.add(iter7.next().getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };

        // Arity 1: the returned function takes the key string as its only argument.
        return new CallableFunction(1, schemaFunction, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Get a schema component using the "schema component access function" defined in XSLT 3.0
     *
     * @param kind the kind of component required, for example, "type definition"
     * @param name the name of the required component
     * @return a Function representing the requested component; or null if
     * the component is not present in the cache
     */
    public Function getSchemaComponentAsFunctionItem(String kind, QNameValue name) throws XPathException {
        // The kind must match one of these strings exactly. Unlike the function item above, an
        // unknown kind raises an XPathException, while a known kind with no matching component
        // returns null.
        if (kind.equals("type definition")) {
            SchemaType type = getSchemaType(name.getStructuredQName());
            return type == null ? null : SerializableSchemaComponent.componentAsFunction(type);
        } else {
            StructuredQName nn = name.getStructuredQName();
            switch (kind) {
                case "attribute declaration":
                    AttributeDecl decl = (AttributeDecl) getAttributeDeclaration(nn);
                    return decl == null ? null : decl.getComponentAsFunction();
                case "element declaration":
                    ElementDecl decl2 = (ElementDecl) getElementDeclaration(nn);
                    return decl2 == null ? null : decl2.getComponentAsFunction();
                case "attribute group definition":
                    AttributeGroupDecl decl3 = getSuperSchema().getAttributeGroup(nn);
                    return decl3 == null ? null : decl3.getComponentAsFunction();
                case "model group definition":
                    ModelGroupDefinition decl4 = getSuperSchema().getGroup(nn);
                    return decl4 == null ? null : decl4.getComponentAsFunction();
                case "notation declaration":
                    Notation decl5 = getSuperSchema().getNotation(nn);
                    return decl5 == null ? null : decl5.getComponentAsFunction();
                case "identity-constraint definition":
                    IdentityConstraint decl6 = getSuperSchema().getIdentityConstraint(nn);
                    return decl6 == null ? null : decl6.getComponentAsFunction();
                default:
                    throw new XPathException("Unknown component kind " + kind);
            }
        }
    }

    /**
     * Get an element declaration (an ElementDecl object) from the schema cache
     *
     * @param fingerprint identifies the element declaration required
     * @return the ElementDecl, or null if it has not been registered with the configuration
     */

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    /**
     * Get an element declaration (an ElementDecl object) from the schema cache
     *
     * @param qName The qualified name of the element declaration required
     * @return the ElementDecl, or null if it has not been registered with the configuration
     */

    public SchemaDeclaration getElementDeclaration(StructuredQName qName) {
        return superSchema.getElementDecl(qName);
    }

    /**
     * Get an attribute declaration (an AttributeDecl object) from the schema cache
     *
     * @param fingerprint identifies the attribute declaration required
     * @return the AttributeDecl, or null if it has not been registered with the configuration
     */

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get an attribute declaration (an AttributeDecl object) from the schema cache
     *
     * @param attributeName identifies the attribute declaration required
     * @return the AttributeDecl, or null if an attribute with this name has not been registered
     *         with the configuration.
     */

    public SchemaDeclaration getAttributeDeclaration(StructuredQName attributeName) {
        return superSchema.getAttributeDecl(attributeName);
    }

    /**
     * Get a schema type (a SchemaType object): either a built-in type in the XML Schema
     * namespace, or a type from the schema cache.
     *
     * @param name The qualified name of the type required
     * @return the SchemaType, or null if the type is not known.
     */

    public SchemaType getSchemaType(StructuredQName name) {
        // Names in the XML Schema namespace are tried as built-in types first. A local name that
        // is not built-in falls through to the super-schema lookup.
        if (name.hasURI("http://www.w3.org/2001/XMLSchema")) {
            SchemaType t = BuiltInType.getSchemaTypeByLocalName(name.getLocalPart());
            if (t != null) {
                return t;
            }
        }
        return superSchema.getType(name);
    }


    /**
     * Construct an anonymous union type with a given set of member types
     *
     * @param memberTypes the member types of the union
     * @return the constructed anonymous union type
     */
    public UserUnionType makeUserUnionType(List<AtomicType> memberTypes) {
        List<TypeReference> memberRefs = new ArrayList<TypeReference>(memberTypes.size());
        for (AtomicType at : memberTypes) {
            TypeReference ref = new TypeReference(at.getFingerprint(), this, ExplicitLocation.UNKNOWN_LOCATION);
            memberRefs.add(ref);
        }
        UserUnionType uut = new UserUnionType(this);
        FastStringBuffer fsb = new FastStringBuffer(256);
        String sep = "";
        // The local name joins the member type names with "-" in list order. Members named a and b
        // give "a-b", while b and a give "b-a". The same members in the same order always give the
        // same name and the same name-pool fingerprint.
        for (AtomicType at : memberTypes) {
            fsb.append(sep);
            sep = "-";
            fsb.append(at.getName());
        }
        StructuredQName name = new StructuredQName("anon", "http://ns.welromex.com/anonymous-type", fsb.toString());
        uut.setTypeName(name, getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart()));
        uut.setMemberTypeReferences(memberRefs);
        return uut;
    }

    /**
     * Check whether a given name is a notation declared in the schema cache.
     *
     * @param uri       the uri of the notation
     * @param localName the local name of the notation
     * @return true if this is a notation found in the schema cache
     */

    public boolean isDeclaredNotation(String uri, String localName) {
        return superSchema.getNotation(new StructuredQName("", uri, localName)) != null;
    }

    /**
     * Check that a type is validly derived from a given base type.
     *
     * @param extension The derived type
     * @param base      The base type
     * @param block     The set of derivations that are blocked
     * @throws SchemaException if the derivation is not allowed
     */
    public void checkTypeDerivationIsOK(SchemaType extension, SchemaType base, int block) throws SchemaException {
        if (extension.isSimpleType()) {
            // For simple types the check returns a message, or null when the derivation is
            // allowed. For complex types checkTypeDerivation throws by itself.
            String s = UserSimpleType.isTypeDerivationOK((SimpleType) extension, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType) extension, base, block);
        }

    }

    /**
     * Prepare a reporting context for validation failures
     *
     * @param context the expression context (needed by PE, EE)
     * @param options the ParseOptions, providing the validation-related options
     */
    public void prepareValidationReporting(XPathContext context, ParseOptions options) {
        // no action
    }

    /**
     * Get a Receiver that can be used to validate a document against the loaded schemas.
     *
     * @param receiver          the receiver to receive the validated output
     * @param systemId          the system ID of the document being validated
     * @param validationOptions The options to be used, for example STRICT or LAX validation
     * @param initiatingLocation info about the instruction invoking schema validation (for use in error messages);
     *                           may be null
     * @return a Receiver that can be used to process the validated document
     */
    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions validationOptions,
                                         Location initiatingLocation) {
        // The returned pipeline, from first stage to last, is: DocumentValidator, PathMaintainer,
        // StartTagBufferEE, XSIAttributeHandler, ValidationStack, then an AssertionTreeBuilder for
        // XSD 1.1. After that comes a TeeOutputter feeding the ConstraintChecker and the
        // IdValidator, which passes on through an optional EntityValidator and whitespace stripper
        // to the supplied receiver. It is built from the receiver backwards, so each step wraps
        // the destination made before it.
        int validationMode = validationOptions.getSchemaValidationMode();
        SpaceStrippingRule stripRules = validationOptions.getSpaceStrippingRule();
        SchemaType schemaType = validationOptions.getTopLevelType();
        StructuredQName topLevelElementName = validationOptions.getTopLevelElement();
        ValidationParams params = validationOptions.getValidationParams();
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // 1 = strict, 2 = lax, 4 = skip
        if (validationMode != 1
                && validationMode != 2
                && schemaType == null) {
            // With neither strict nor lax mode and no top-level type, nothing is validated. Mode 4
            // still gets a SkipValidator so type annotations are removed, and any other mode
            // returns the receiver unchanged. A supplied type always forces full validation,
            // whatever the mode.
            if (validationMode == 4) {
                SkipValidator skipValidator = new SkipValidator(receiver);
                ValidationContext vc = new ValidationContext(getConversionRules());
                skipValidator.setValidationContext(vc);
                skipValidator.setSystemId(systemId);
                return skipValidator;
            } else {
                return receiver;
            }
        }

        Receiver destination = receiver;


        // Without a rule in the options, the configuration's default parse options decide. A
        // stripper is inserted only when the rule is the ignorable-whitespace rule.
        if (stripRules == null) {
            stripRules = this.getParseOptions().getSpaceStrippingRule();
        }
        if (stripRules == IgnorableSpaceStrippingRule.getInstance()) {
            destination = stripRules.makeStripper(destination);
        }

        ValidationContext vc = new ValidationContext(getConversionRules());
        vc.setInitiatingLocation(initiatingLocation);
        vc.setErrorLimit(validationOptions.getValidationErrorLimit());
        // Validation needs a Controller. When the pipeline has none, a new one is made for this
        // configuration and its executable is marked schema-aware.
        if (pipe.getController() == null) {
            Controller c = new Controller(this);
            pipe.setController(c);
            c.getExecutable().setSchemaAware(true);
        }

        vc.setController(pipe.getController());
        vc.setValidationParams(params);

        if (validationOptions.isCheckEntityReferences()) {
            EntityValidator ev = new EntityValidator(destination);
            ev.setValidationContext(vc);
            destination = ev;
        }

        // This must come after vc.setController. When the options carry neither a handler nor a
        // listener, the handler falls back to the controller's ErrorListener.
        allocateInvalidityHandler(validationOptions, vc);

        IdValidator idval = new IdValidator(destination);
        idval.setValidationContext(vc);

        ConstraintChecker checker = new ConstraintChecker(pipe);
        checker.setValidationContext(vc);
        // The tee sends each event to both the IdValidator and the ConstraintChecker; only the
        // IdValidator branch continues towards the receiver.
        destination = new TeeOutputter(idval, checker);
        destination = allocateAssertionTreeBuilder(destination, pipe, vc);

        ValidationStack validationStack = new ValidationStack(destination, validationMode, schemaType);
        validationStack.setPipelineConfiguration(pipe);
        validationStack.setValidationContext(vc);
        // The context must hold the same ConstraintChecker that sits in the tee.
        vc.setConstraintChecker(checker);
        if (topLevelElementName != null) {
            validationStack.setTopLevelElement(new FingerprintedQName(
                    topLevelElementName.getPrefix(), topLevelElementName.getURI(), topLevelElementName.getLocalPart()));
        }

        int hostLanguage = pipe.getHostLanguage();
        // get the context for error messages: 50 = XSLT, 51 = XQuery, 52 = XML Schema
        if (hostLanguage == 50) {
            // Error codes depend on the host language. XSLT uses XTTE1540 when validating against
            // a type, XTTE1510 for strict mode and XTTE1515 otherwise. XQuery always uses
            // XQDY0027, and XML Schema sets no code. Any other host language sets nothing here.
            if (schemaType != null) {
                vc.setErrorCode("XTTE1540");
            } else if (validationMode == 1) {
                vc.setErrorCode("XTTE1510");
            } else {
                vc.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == 51) {
            vc.setErrorCode("XQDY0027");
        } else if (hostLanguage == 52) {
            vc.setErrorCode(null);
        }

        XSIAttributeHandler xsi = new XSIAttributeHandler(validationStack);
        xsi.setSystemId(systemId);

        StartTagBufferEE stb = new StartTagBufferEE(xsi);
        // The same StartTagBufferEE is given to the context here and to the ConstraintChecker
        // below.
        vc.setStartTagBuffer(stb);

        xsi.setValidationContext(vc);
        checker.setStartTagBuffer(stb);

        // maintain paths in case we need to report them in error messages

        PathMaintainer pathMaintainer = new PathMaintainer(stb);
        // The PathMaintainer is registered on the pipeline under its class name so other stages in
        // the same pipeline can find it.
        pipe.setComponent(PathMaintainer.class.getName(), pathMaintainer); // share this with the emitter

        // check document elements in the document

        DocumentValidator dv = new DocumentValidator(pathMaintainer, hostLanguage == 50 ? "XTTE1550" : "XQDY0061");

        // report the location of nodes in case we need to report it later

        LocationCopier copier = new LocationCopier(true);
        // The LocationCopier is not part of the event chain; it is only registered on the pipeline
        // under the CopyInformee name.
        pipe.setComponent(CopyInformee.class.getName(), copier);

        // Validation starts only after every stage and the context have been wired.
        vc.startValidation(systemId);
        return dv;
    }

    /**
     * Allocate an invalidity handler: the one in the validation options if present, otherwise
     * one that wraps the applicable ErrorListener
     */

    private void allocateInvalidityHandler(ParseOptions validationOptions, ValidationContext vc) {
        // Precedence is: the handler in the options, else a wrapper around the options'
        // ErrorListener, else the controller's listener, else this configuration's.
        if (validationOptions.getInvalidityHandler() == null) {
            ErrorListener listener = validationOptions.getErrorListener();
            if (listener == null) {
                Controller controller = vc.getController();
                if (controller != null) {
                    listener = controller.getErrorListener();
                } else {
                    listener = getErrorListener();
                }
            }
            vc.setInvalidityHandler(new InvalidityHandlerWrappingErrorListener(listener));
        } else {
            vc.setInvalidityHandler(validationOptions.getInvalidityHandler());
        }
    }

    /**
     * Get a Receiver to which events interpreted according to the rules of a given
     * schema type are to be sent.
     *
     * @param receiver   the Receiver to receive the events with type annotations imposed
     * @param options    the validation options
     * @param location   the location of the instruction requesting the validation
     * @return the Receiver to which the events should be sent
     * @throws XPathException if the validation fails
     */

    public Receiver getElementValidator(Receiver receiver, ParseOptions options, Location location)
            throws XPathException {
        // Unlike document validation, the requested mode travels in the initial content validator.
        // The ValidationStack below is always created in strict mode (1) with no type.
        int validation = options.getSchemaValidationMode();
        SchemaType schemaType = options.getTopLevelType();
        StructuredQName elemName = options.getTopLevelElement();
        // 1 = strict, 3 = preserve, 4 = skip, 8 = by type
        if (validation == 4) {
            // In skip mode annotations are stripped only when the receiver would keep them;
            // otherwise events pass straight through.
            if (receiver.usesTypeAnnotations()) {
                return new SkipValidator(receiver);
            }
            return receiver;
        } else {
            // return a Receiver to handle the streaming of events generated by the document
            Receiver destination = receiver;
            PipelineConfiguration pipe = receiver.getPipelineConfiguration();
            // Recovery is switched on for the whole pipeline when validation warnings are
            // configured or the options allow continuing after errors.
            pipe.setRecoverFromValidationErrors(isValidationWarnings() || options.isContinueAfterValidationErrors());
            ValidationContext vc = new ValidationContext(getConversionRules());
            vc.setErrorLimit(options.getValidationErrorLimit());
            vc.setController(pipe.getController());
            vc.setValidationParams(options.getValidationParams());
            vc.setInitiatingLocation(location);
            allocateInvalidityHandler(options, vc);

            ConstraintChecker checker = new ConstraintChecker(pipe);
            checker.setValidationContext(vc);
            // Here the tee forwards to the supplied receiver and the ConstraintChecker. There is
            // no ID or entity checking stage, unlike document validation.
            destination = new TeeOutputter(destination, checker);
            vc.setConstraintChecker(checker);
            destination = allocateAssertionTreeBuilder(destination, pipe, vc);

            ContentValidator contentValidator = null;
            if (validation == 8) {
                // If this is a failure, we throw the exception now, rather than waiting for endElement
                List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
                // When validating by type, a failure to build the validator is reported at once,
                // and only the first failure is thrown.
                contentValidator = ContentValidator.makeValidatorForType(
                        null, schemaType, pipe, destination, failures);
                if (!failures.isEmpty()) {
                    throw failures.get(0).makeException();
                }
                assert contentValidator != null;
                contentValidator.setContainingElement(options.getTopLevelElement(), location);
                contentValidator.setValidationContext(vc);
            } else if (validation != 3) {
                ElementDecl decl = null;
                // Every mode except by-type (8) and preserve (3) requires an element name.
                // Preserve gets no initial validator.
                if (elemName == null) {
                    throw new IllegalArgumentException(
                            "When validating an element, either a type or an element name must be supplied");
                } else {
                    decl = (ElementDecl) getElementDeclaration(elemName);
                    // An undeclared element (decl null) still goes to makeValidator with its name
                    // and mode.
                    if (decl == null || !decl.hasTypeAlternatives()) {
                        // no initial validator is set up for a declaration with type alternatives
                        List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
                        contentValidator = ContentValidator.makeValidator(
                                decl, elemName, location, vc, schemaType, validation, pipe,
                                destination, failures);
                        if (!failures.isEmpty()) {
                            throw failures.get(0).makeException();
                        }
                    }
                }
            }

            ValidationStack vs = new ValidationStack(destination, 1, null);
            vs.setValidationContext(vc);
            vs.setPipelineConfiguration(pipe);

            int hostLanguage = pipe.getHostLanguage();
            // These are the same codes as for document validation, except that by-type mode (8),
            // rather than a supplied type, selects XTTE1540.
            if (hostLanguage == 50) {
                if (validation == 8) {
                    vc.setErrorCode("XTTE1540");
                } else if (validation == 1) {
                    vc.setErrorCode("XTTE1510");
                } else {
                    vc.setErrorCode("XTTE1515");
                }
            } else if (hostLanguage == 51) {
                vc.setErrorCode("XQDY0027");
            } else if (hostLanguage == 52) {
                vc.setErrorCode(null);
            }
            if (contentValidator != null) {
                vs.setInitialValidator(contentValidator);
            }
            XSIAttributeHandler xsi = new XSIAttributeHandler(vs);
            StartTagBufferEE startTagBuffer = new StartTagBufferEE(xsi);
            vc.setStartTagBuffer(startTagBuffer);
            xsi.setValidationContext(vc);
            checker.setStartTagBuffer(startTagBuffer);
            destination = startTagBuffer;
            // The location must not be null, since its system ID starts validation. The start tag
            // buffer returned here is the head of the chain.
            vc.startValidation(location.getSystemId());
            return destination;
        }
    }

    private Receiver allocateAssertionTreeBuilder(Receiver destination, PipelineConfiguration pipe, ValidationContext vc) {
        // assertions are only supported in XSD 1.1
        if (xsdVersion == 11) {
            boolean retainComments = getBooleanProperty(Feature.ASSERTIONS_CAN_SEE_COMMENTS);
            AssertionTreeBuilder atb = new AssertionTreeBuilder(destination, retainComments);
            atb.setPipelineConfiguration(pipe);
            // The builder goes in front of the current destination and is also registered on the
            // pipeline and the context. Anything wrapping the returned destination must therefore
            // be added after this call.
            pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
            destination = atb;
            vc.setAssertionTreeBuilder(atb);
        }
        return destination;
    }

    /**
     * Validate an attribute value
     *
     * @param nodeName the name of the attribute, for diagnostics
     * @param value    the string value of the attribute
     * @param validation the required validation mode; 1 means strict
     * @return the type against which the value was validated, or xs:untypedAtomic
     * @throws ValidationException if the value is invalid.
     */

    public SimpleType validateAttribute(StructuredQName nodeName, CharSequence value,
                                        int validation)
            throws ValidationException, MissingComponentException {

        // Without a license no validation happens, and every value is typed xs:untypedAtomic.
        if (isLicenseNotFound()) {
            return BuiltInAtomicType.UNTYPED_ATOMIC;
        }

        AttributeDecl decl = (AttributeDecl) getAttributeDeclaration(nodeName);
        if (decl == null) {
            if (validation == 1) {
                ValidationFailure ve =
                        new ValidationFailure("No global attribute declaration found for attribute " +
                                nodeName.getDisplayName());
                ve.setErrorCode("XTTE1512");
                throw ve.makeException();
            } else {
                return BuiltInAtomicType.UNTYPED_ATOMIC;
            }
        }
        SimpleType type = decl.getSimpleType();
        // A parentless attribute has no element to supply namespaces, and the value is checked
        // below with a dummy resolver, so namespace-sensitive types are refused.
        if (type.isNamespaceSensitive()) {
            ValidationFailure err = new ValidationFailure(
                    "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
            err.setSchemaType(type);
            err.setErrorCode("XTTE1545");
            throw err.makeException();
        }
        ValidationFailure err = type.validateContent(value, DummyNamespaceResolver.getInstance(), getConversionRules());
        if (err != null) {
            err.setSchemaType(type);
            // Strict mode (1) gets XTTE1510; any other mode gets XTTE1515.
            err.setErrorCode(validation == 1 ? "XTTE1510" : "XTTE1515");
            throw err.makeException();
        }
        return type;
    }

    /**
     * Get a Receiver object that removes any type annotations, replacing them with
     * the default (most general) type: xs:anyType for element nodes and xs:anySimpleType
     * for attribute nodes
     *
     * @return a Receiver object to do the stripping
     */
    public Receiver getAnnotationStripper(Receiver destination) {
        return new SkipValidator(destination);
    }


    /**
     * Get an ExpressionParser to parse expressions in a given host language
     *
     * @param language "XQ" for XQuery, otherwise handled by the superclass
     * @return the appropriate parser
     * @throws net.sf.saxon.trans.XPathException
     *          if no parser is available
     */

    public XPathParser newExpressionParser(String language, boolean updating, int languageVersion) throws XPathException {
        // The update license is checked before the language, so an updating request fails for any
        // language without feature 4.
        if (updating && !isLicensedFeature(4)) {
            throw new IllegalArgumentException("XQuery Update requires a Saxon-EE license");
        } else if ("XQ".equals(language)) {
            // Only version codes 10, 30 and 31 are accepted for XQuery.
            if (languageVersion != 31 && languageVersion != 30 && languageVersion != 10) {
                throw new IllegalArgumentException("Unknown XQuery version " + languageVersion);
            }

            XQueryParser parser = new XQueryParser();
            // The EE extension is attached whenever feature 4 is licensed, for updating and
            // non-updating parsers alike.
            if (isLicensedFeature(4)) {
                parser.setParserExtension(new XQueryParserExtensionEE(updating));
            }
            return parser;
        } else {
            XPathParser parser = super.newExpressionParser(language, updating, languageVersion);
            // The accelerator is added only for language versions 30 and above.
            if (languageVersion >= 30) {
                parser.setAccelerator(new QuickXPathParser());
            }
            return parser;
        }
    }

    /**
     * Get an ExpressionPresenter for exporting a compiled package.
     *
     * @param target  the intended target platform: "JS", "JS2", or another target name
     * @param destination  the place where export will be written
     * @param rootPackage the package that is being exported. May be null when exporting a non-package
     *                    query or stylesheet.
     * @return the newly created ExpressionPresenter
     * @throws XPathException if the request is not available under the current license
     */
    public ExpressionPresenter newExpressionExporter(String target, OutputStream destination, StylesheetPackage rootPackage) throws XPathException {
        if (!isLicensedFeature(2)) {
            throw new XPathException("Stylesheet export requires a Saxon-EE license");
        }
        ExpressionPresenter presenter = new ExpressionPresenter();
        ExpressionPresenter.ExportOptions options = new ExpressionPresenter.ExportOptions();
        options.rootPackage = rootPackage;
        presenter.setOptions(options);
        // "JS" and "JS2" both set target "JS" and differ in targetVersion and output. "JS2" writes
        // JSON through a JSONEmitter; every other target writes to a StreamResult. Unrecognized
        // targets are passed on as given, with version 1.
        switch (target) {
            case "JS":
                options.target = "JS";
                options.targetVersion = 1;
                presenter.init(this, new StreamResult(destination), true);
                break;
            case "JS2":
                options.target = "JS";
                options.targetVersion = 2;
                PipelineConfiguration pipe = makePipelineConfiguration();
                JSONEmitter writer = new JSONEmitter(pipe, new StreamResult(destination), new Properties());
                presenter.init(this, new ExpressionPresenterToJson(writer, pipe), true);
                break;
            default:
                options.target = target;
                options.targetVersion = 1;
                presenter.init(this, new StreamResult(destination), true);
                break;
        }

        return presenter;
    }

    /*@NotNull*/
    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl(this);
    }

    /**
     * Create a pipeline configuration.
     * @return a newly constructed PipelineConfiguration, to which caller-supplied information is added.
     */
    /*@NotNull*/
    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = super.makePipelineConfiguration();
        pipe.setSchemaURIResolver(getSchemaURIResolver());
        return pipe;
    }


    /**
     * Construct a document projector for a given query or stylesheet.
     *
     * @param map the root of PathMap containing the pruned tree
     * @return projector the document projection filter factory
     */
    public FilterFactory makeDocumentProjector(PathMap.PathMapRoot map) {
        // The license is checked once, when the factory is made. Each use of the factory builds a
        // new Projector over the same PathMapRoot.
        checkLicensedFeature(4, "document projection", -1);
        return (Receiver next) -> {
                return new Projector(map, next);
        };
    }

    /**
     * Construct a document projector for a given query or stylesheet.
     *
     * @param exp the query or stylesheet
     * @return projector the document projection filter, if there is one, or null
     *         if not.
     */

    public FilterFactory makeDocumentProjector(XQueryExpression exp) {
        if (exp instanceof XQueryExpressionEE) {
            PathMap map = ((XQueryExpressionEE)exp).getPathMap();
            PathMap.PathMapRoot contextRoot = map.getContextDocumentRoot();
            // Projection is offered only for the context document, and only when the path map has
            // no unknown dependencies. Otherwise null means no projection.
            if (contextRoot != null && !contextRoot.hasUnknownDependencies()) {
                return makeDocumentProjector(contextRoot);
            }
        }
        return null;
    }

    public java.util.function.Function<SequenceIterator<?>, FocusTrackingIterator<?>> getFocusTrackerFactory(Executable exec, boolean multithreaded) {
        // The single-threaded iterator is used only when the caller did not ask for multithreading
        // and at least one of these holds: multithreading is disallowed, the executable creates no
        // secondary result, or feature 2 is not licensed. An explicit request always gets the
        // multithreaded iterator.
        return !multithreaded && (!getBooleanProperty(Feature.ALLOW_MULTITHREADING) || !exec.createsSecondaryResult() || !isLicensedFeature(2))
                ? FocusTrackingIterator::new
                : MultithreadedFocusTrackingIterator::new;
    }


    /**
     * Set the streamability option.
     *
     * @param streamability 1 for standard streamability, 0 to switch streaming off
     */
    public void setStreamability(int streamability) {
        // The license is checked before the value, so an unlicensed call with any non-zero value
        // fails on the license even when the value itself is invalid.
        if (streamability != 0) {
            checkLicensedFeature(2, "streaming", -1);
        }
        if (streamability != 1 &&
                streamability != 0) {
            throw new IllegalArgumentException("The optional streamability='extended' is no longer recognized");
        }
        this.streamability = streamability;
    }

    /**
     * Get the streamability option that was defined previously using
     * {@link #setStreamability(int)}, or a default depending on the license.
     *
     * @return 0 (off) or 1 (standard)
     */
    public int getStreamability() {
        // -1 means never set. The first call resolves it from the license (standard if feature 2
        // or 4 is licensed, else off) and stores the result, so later license changes do not alter
        // it.
        if (streamability == -1) {
            if (isLicensedFeature(2) ||
                    isLicensedFeature(4)) {
                streamability = 1;
            } else {
                streamability = 0;
            }
        }
        return streamability;
    }


    /**
     * Support xsl:stream, which returns a Receiver to which events can be sent directly (the push model)
     *
     *
     * @param context          XPath dynamic context
     * @param mode             Mode to be used
     * @param ordinaryParams   Non-tunnel parameters for the templates
     * @param tunnelParams     Tunnel parameters for the apply-templates call
     * @return a Receiver to which the streamed input document can be pushed
     */
    public Receiver makeStreamingTransformer(XPathContext context, Mode mode,
                                             ParameterSet ordinaryParams, ParameterSet tunnelParams)
    throws XPathException {

        checkLicensedFeature(2, "streaming", -1);

        // Pushed events pass through ContentDetector, then a StartTagBuffer, then the
        // WatchManager. Its document-node trigger applies templates in the given mode, writing
        // through a DecomposingFeed to the context's receiver.
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // The cast requires the controller's executable to be a PreparedStylesheet.
        AccumulatorRegistryEE am = (AccumulatorRegistryEE)
                ((PreparedStylesheet) context.getController().getExecutable()).getTopLevelPackage().getAccumulatorRegistry();
        Set<? extends Accumulator> accumulators = null;
        if (mode instanceof ModeEE) {
            Set<? extends Accumulator> modeAccs = ((ModeEE) mode).getAccumulators();
            if (modeAccs != null) {
                accumulators = modeAccs;
            }
        }
        // Only accumulators named by an EE mode are used; for other modes the set is empty.
        // Watches are registered only when the package has a registry.
        if (accumulators == null) {
            accumulators = Collections.emptySet();
        }
        WatchManager wm = new WatchManager(pipe);
        wm.setXPathContext(context);
        if (am != null) {
            Map<Accumulator, AccumulatorWatch> watchMap = AccumulatorRegistryEE.registerSelectedAccumulators(wm, accumulators);
            wm.setAccumulatorWatchMap(watchMap);
        }

        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);

        Receiver out = context.getReceiver();
        DecomposingFeed feed = new DecomposingFeed(out);
        ApplyTemplatesAction docWatch = new ApplyTemplatesAction(null, feed, context);
        docWatch.setMode(mode.getDeclaringComponent());
        docWatch.setWatchManager(wm);
        docWatch.setActualParams(ordinaryParams);
        docWatch.setTunnelParams(tunnelParams);
        Watch watch = new Trigger(new NodeTestPattern(NodeKindTest.DOCUMENT), docWatch, context);
        wm.addWatch(watch, true);
        stb.setUnderlyingReceiver(wm);
        return new ContentDetector(stb);
    }

    /**
     * Support xsl:stream and xsl:source-document, implemented in EE since it requires schema-awareness
     *
     * @param href the URI of the document to be loaded (must be constant)
     * @param body the body of the xsl:stream or xsl:source-document element
     * @param streaming true in the case of xsl:stream
     * @param options schema-aware options for validation/type-annotation
     * @param packageData package to which the expression belongs
     * @param location for diagnostics
     * @param rsc for diagnostics and backwards-compatibility
     * @return an object that implements the xsl:stream or xsl:source-document logic
     * @throws net.sf.saxon.trans.XPathException
     *          if preparation of the expression fails
     */

    public Expression makeStreamInstruction(Expression href, Expression body, boolean streaming,
                                            ParseOptions options, PackageData packageData, Location location,
                                            RetainedStaticContext rsc) throws XPathException {
        // Only an xsl:stream request with feature 2 licensed gets a StreamInstr. Non-streaming
        // requests and unlicensed streaming go to the superclass.
        if (streaming && isLicensedFeature(2)) {
            StreamInstr si = new StreamInstr(href, body, options);
            si.setLocation(location);
            si.setRetainedStaticContext(rsc);
            if (getBooleanProperty(Feature.STRICT_STREAMABILITY)) {
                List<String> reasons = new ArrayList<String>();
                si.checkStreamability(reasons, getStreamability(), true);
                // The analysis data the check leaves on the tree is cleared before the instruction
                // is prepared.
                ExpressionTool.clearStreamabilityData(si);
            }
            // Without package data the instruction is returned unprepared.
            if (packageData != null) {
                return si.prepareForStreaming(packageData);
            } else {
                return si;
            }
        } else {
            return super.makeStreamInstruction(href, body, streaming, options, packageData, location, rsc);
        }
    }


    /**
     * Check that a template rule is consistent with the streamability rules
     * @param template the template being checked
     * @param body the body of the template
     * @throws XPathException if the streamability constraints are violated
     */

    public void checkStrictStreamability(XSLTemplate template, Expression body) throws XPathException {
        // Check streamability of the template rule as if it were a called function.
        ContextItemStaticInfoEE info = (ContextItemStaticInfoEE)
                makeContextItemStaticInfo(template.getMatch().getItemType(), false);
        info.setContextPostureStriding();
        List<String> reasons = new ArrayList<String>();
        PostureAndSweep s = Streamability.getStreamability(body, info, reasons);
        // Anything other than a grounded posture is rejected with XTSE3430, listing each reason on
        // its own line.
        if (s.getPosture() != Posture.GROUNDED) {
            StringBuilder message = new StringBuilder(
                    "Template rule is not guaranteed-streamable");
            for (String r : reasons) {
                message.append("\n  *  ").append(r);
            }
            template.compileError(message.toString(), "XTSE3430");
        }
        ExpressionTool.clearStreamabilityData(body);
    }



    /**
     * Test whether a node is a streamed node (typically, a node in a tree that was constructed
     * using xsl:stream, whose text value may not be ready yet)
     * @param node the node to be tested
     * @return true is this is a streamed node
     */

    public boolean isStreamedNode(/*@Nullable*/ NodeInfo node) {
        return node instanceof FleetingNode;
    }

    /**
     * Get the set of options that control optimization of compiled expressions.
     *
     * @return the optimizer options
     */
    public OptimizerOptions getOptimizerOptions() {
        // Options are always clipped to the full EE set before being returned.
        return optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION);
    }

    /**
     * Get an instance of the optimizer used to optimize XPath expressions and queries.
     */
    public Optimizer obtainOptimizer() {
        if (!isLicensedFeature(1)) {
            return super.obtainOptimizer();
        } else {
            // The optimizer is built once and keeps the options in force at that moment. The
            // overload below builds a new optimizer on every call.
            if (optimizer == null) {
                optimizer = new OptimizerEE(this);
                optimizer.setOptimizerOptions(optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION));
            }
            return optimizer;
        }
    }

    /**
     * Get a new instance of the optimizer, using the supplied optimizer options.
     */
    public Optimizer obtainOptimizer(OptimizerOptions options) {
        if (!isLicensedFeature(1)) {
            return super.obtainOptimizer(options);
        }
        Optimizer optimizer = new OptimizerEE(this);
        optimizer.setOptimizerOptions(options.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION));
        return optimizer;
    }

    /**
     * Say whether we are allowed to generate byte code
     *
     * @param hostLanguage either XSLT or XQUERY
     * @return true if byte code generation is permitted in this version of the product
     *         and this configuration
     */

    public boolean isGenerateByteCode(int hostLanguage) {
        // XSLT (host language 50) needs feature 2; every other host language needs feature 4.
        return getBooleanProperty(Feature.GENERATE_BYTE_CODE) &&
                isLicensedFeature(hostLanguage == 50
                                          ? 2
                                          : 4);
    }

    /**
     * Say whether we are allowed to do deferred byte code generation
     *
     * @param hostLanguage either XSLT or XQUERY
     * @return true if deferred byte code generation is permitted in this version of the product
     *         and this configuration
     */

    public boolean isDeferredByteCode(int hostLanguage) {
        // This does not consult GENERATE_BYTE_CODE and only needs a positive threshold. The string
        // "true" in setConfigurationProperty sets threshold 0, which means no deferral.
        return byteCodeThreshold > 0
                && isLicensedFeature(hostLanguage == 50
                                             ? 2
                                             : 4);
    }

    /**
     * Say whether just-in-time compilation of templates should be used
     *
     * @return true if just-in-time compilation of template rules is required
     */

    public boolean isJITEnabled() {
        return optimizerOptions.isSet(1024) && isLicensedFeature(2);
    }

    /*@NotNull*/
    public XQueryExpression makeXQueryExpression(
            /*@NotNull*/ Expression exp, QueryModule qm, boolean streaming) throws XPathException {
        return new XQueryExpressionEE(exp, qm, streaming);
    }

    /**
     * Compile a regular expression, using a cache of previously compiled expressions
     * when regex caching is enabled
     * <p/>
     * <p>This method is intended for internal use only.</p>
     *
     * @param regex             the regular expression, in Saxon-defined syntax
     * @param flags             modify the behavior of the regular expression in various ways,
     *                          e.g. "i" for case-insensitive matching. The format and meaning of flags is as defined in
     *                          the XPath specification. In addition the flag "Q" causes the regular expression to be treated
     *                          as a plain string (QUOTED).
     * @param hostLanguage      name of XPATH or XSD, used to determine how syntactic errors are reported
     * @param warnings          list to which any warnings are added
     * @return the compiled regular expression
     * @throws net.sf.saxon.trans.XPathException
     *          if the syntax of the regular expression or the
     *          flags is invalid
     */
    public RegularExpression compileRegularExpression(
            CharSequence regex, String flags, String hostLanguage,
            List<String> warnings)
            throws XPathException {
        // The cache is used only while optimizer option bit 4096 is set. The code below can clear
        // that bit, but nothing in this class sets it again.
        if (optimizerOptions.isSet(4096)) {
            // Every call through the cache counts as an attempt, hit or miss, and the count is
            // never reset here.
            regexAttempts++;
            // The key puts the host language and flags before an '=' and the pattern after it, so
            // the same pattern under different flags or languages gets its own entry. For example
            // "L", "i" and "a+" give the key "Li=a+". The buffer is sized to the three lengths
            // plus one for the '='.
            FastStringBuffer buff = new FastStringBuffer(regex.length() + flags.length() + hostLanguage.length() + 1);
            buff.append(hostLanguage);
            buff.append(flags);
            buff.append('=');
            buff.append(regex);
            String key = buff.toString();
            RegularExpression re = regexCache.get(key);
            if (re == null) {
                re = super.compileRegularExpression(regex, flags, hostLanguage, warnings);
                regexCache.put(key, re);
                // disable caching if the cache fills up with little reuse
                if (regexCache.size() == 1000 && regexAttempts < 5000) {
                    // The mask 0x1000 is the same bit (4096) tested above, so clearing it switches
                    // caching off for the life of this configuration and drops every entry. The
                    // check fires only when the size is exactly 1000 after a put; fewer than 5000
                    // attempts at that point means under five lookups per entry on average.
                    optimizerOptions = new OptimizerOptions(optimizerOptions.getOptions() & ~0x1000);
                    regexCache.clear();
                }
            }
            return re;
        }
        return super.compileRegularExpression(regex, flags, hostLanguage, warnings);
    }


    /**
     * Create a SlotManager to manage the allocation of local variable slots for an expression or pattern
     *
     * @return an appropriate SlotManager
     */

    /*@NotNull*/
    public SlotManager makeSlotManager() {
        // With a debugger attached the superclass manager is always used, whatever the license.
        if (getDebugger() != null) {
            return super.makeSlotManager();
        }
        if (isLicensedFeature(1)) {
            return new SlotManagerEE();
        } else {
            return new SlotManager();
        }
    }


    /**
     * Get the limit on the number of threads used for xsl:result-document
     */

    public int getResultDocumentThreadsLimit() {
        return resultDocumentThreadsLimit;
    }

    public void processResultDocument(ResultDocument instruction, Expression content, XPathContext context) throws XPathException {
        // Asynchronous output needs all of these: a thread limit above 1, multithreading allowed,
        // an instruction marked asynchronous, feature 2 licensed, a non-null href, a context item
        // that is not a streamed FleetingNode, and a thread manager. makeThreadManager returns
        // null when multithreading is off. The default limit is the processor count, so on a
        // single-processor machine this always takes the synchronous path.
        if (resultDocumentThreadsLimit > 1 &&
                getBooleanProperty(Feature.ALLOW_MULTITHREADING) &&
                instruction.isAsynchronous() &&
                isLicensedFeature(2) &&
                instruction.getHref() != null &&
                !(context.getContextItem() instanceof FleetingNode) &&
                context.getThreadManager() != null) {
            // the items made available to the parallel thread are the new context,
            // current-iterator, group iterator and regex iterator

            ThreadManagerEE manager = (ThreadManagerEE)context.getThreadManager();
            XPathContextMajor threadContext = XPathContextMajor.newThreadContext((XPathContextMinor) context);
            threadContext.setOrigin(instruction);
            if (context.getCurrentIterator() != null) {
                // The ManualIterator fixes the current item and position as they are now, because
                // the caller goes on moving its own iterator after the task is submitted. last()
                // is still answered on demand by the caller's context.
                ManualIterator manualIterator = new ManualIterator(context.getContextItem(),
                                                                   context.getCurrentIterator().position());
                LastPositionFinder positionFinder = context::getLast;
                manualIterator.setLastPositionFinder(positionFinder);
                threadContext.setCurrentIterator(manualIterator);
            }
            GroupIterator groupItr = context.getCurrentGroupIterator();
            if (groupItr != null) {
                // The group and regex iterators are likewise replaced by manual versions built
                // from the current ones before the task is created.
                ManualGroupIterator manualGroupIterator = ManualGroupIterator.snapShot(groupItr, context);
                threadContext.setCurrentGroupIterator(manualGroupIterator);
            }
            RegexIterator regexItr = context.getCurrentRegexIterator();
            if (regexItr != null) {
                ManualRegexIterator manualRegexIterator = new ManualRegexIterator(regexItr);
                threadContext.setCurrentRegexIterator(manualRegexIterator);
            }
            // Exceptions are caught and returned inside the Outcome rather than thrown, so a
            // failure reaches whoever takes results from the completion service.
            java.util.concurrent.Callable<Outcome<Boolean>> task = () -> {
                try {
                    instruction.processInstruction(content, threadContext);
                    return new Outcome<>(Boolean.TRUE);
                } catch (Exception e) {
                    return new Outcome<>(e);
                }
            };

            // The task is only submitted here; this method does not wait for it to finish.
            manager.getCompletionService().submit(task);

        } else {
            super.processResultDocument(instruction, content, context);
        }
    }

    /**
     * Get the MultithreadingFactory
     *
     * @return the MultithreadingFactory
     */
    public MultithreadingFactory getMultithreadingFactory() {
        return multithreadingFactory;
    }

    /**
     * Set the MultithreadingFactory
     *
     * @param factory the MultithreadingFactory
     */
    public void setMultithreadingFactory(MultithreadingFactory factory) {
        multithreadingFactory = factory;
    }

    /**
     * Factory function to create a multi-threaded iterator that applies a mapping function
     * to the items delivered by its base iterator.
     *
     * @param base   the base iterator
     * @param action the mapping action to be applied to each item in the base sequence
     * @return the multi-threaded iterator
     * @throws XPathException if instantiation of the iterator fails
     */

    public <F extends Item<?>, T extends Item<?>> SequenceIterator<T> getMultithreadedItemMappingIterator(SequenceIterator<F> base, ItemMappingFunction<F, T> action) throws XPathException {
        // This needs feature 1 as well as the multithreading property.
        if (isLicensedFeature(1) && getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            return multithreadingFactory.makeMultithreadedItemMappingIterator(base, action);
        } else {
            return super.getMultithreadedItemMappingIterator(base, action);
        }
    }

    /**
     * Make a closure to contain the value of a given expression.
     * @param expression the expression in question
     * @param ref the evaluation mode; the value 10000 causes the expression to be evaluated
     *            into a searchable value
     * @param context the dynamic evaluation context
     * @return the resulting closure
     * @throws XPathException if anything goes wrong
     */

    public Sequence<?> makeClosure(Expression expression, int ref, XPathContext context) throws XPathException {
        // Mode 10000 builds a searchable value from the full iteration; all other modes are left
        // to the superclass.
        if (ref == 10000) {
            return SearchableValue.makeSearchableValue(expression.iterate(context));
        } else {
            return super.makeClosure(expression, ref, context);
        }
    }

    /**
     * Make a sequence extent, that is a sequence composed of the results of a supplied
     * expression (generally an xsl:variable declaration).
     *
     * @param expression the expression to be evaluated
     * @param ref the evaluation mode; the value 10000 causes the expression to be evaluated
     *            into a searchable value
     * @param context    The XPath dynamic context for evaluating the expression
     * @return the sequence of values resulting from evaluating the expression
     * @throws XPathException if any error occurs evaluating the expression
     */

    /*@Nullable*/
    public GroundedValue<?> makeSequenceExtent(Expression expression, int ref, XPathContext context) throws XPathException {
        if (ref == 10000) {
            return SearchableValue.makeSearchableValue(expression.iterate(context));
        } else {
            // Other modes materialize the whole result here instead of delegating.
            return expression.iterate(context).materialize();
        }
    }

    /**
     * Declare the namespaces of built-in extension elements
     */

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            setExtensionElementNamespace("http://saxon.sf.net/", SaxonElementFactoryEE.class.getName());
            setExtensionElementNamespace("http://icl.com/saxon",  Saxon6ElementFactory.class.getName());
            setExtensionElementNamespace("http://welromex.com/ns/interactiveXSLT", IXSLElementFactory.class.getName());
        } catch (XPathException e) {
            // Only the message of the XPathException is kept.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Create a ContextItemStaticInfo object with the correct defaults for this Configuration
     *
     * @param itemType     The required type of the context item
     * @param mayBeUndefined true if the context item is allowed to be undefined
     * @return the constructed ContextItemStaticInfo
     */
    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean mayBeUndefined) {
        // Without feature 2 or 4 the superclass info is used, and the strict streamability setting
        // is not applied.
        if (!isLicensedFeature(2) && !isLicensedFeature(4)) {
            return super.makeContextItemStaticInfo(itemType, mayBeUndefined);
        }
        ContextItemStaticInfoEE cit = new ContextItemStaticInfoEE(itemType, mayBeUndefined);
        cit.setStrictStreamabilityRules(getBooleanProperty(Feature.STRICT_STREAMABILITY));
        return cit;
    }

    /**
     * Get the default ContextItemStaticInfo object, representing the case where
     * no information about the context item is available.
     *
     * @return the ContextItemStaticInfo object
     */

    public ContextItemStaticInfo getDefaultContextItemStaticInfo() {
        return ContextItemStaticInfoEE.DEFAULT;
    }


    /**
     * Make a Mode with the given name
     * @return a newly constructed Mode
     */

    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        // The compiler info is used only for the EE mode.
        if (isLicensedFeature(2)) {
            return new ModeEE(modeName, compilerInfo);
        } else {
            return new ModePE(modeName);
        }
    }

    /**
     * Make a Rule (a template rule in XSLT, or a compiled pattern) with the specified properties
     *
     * @return a newly constructed Rule with no properties set
     */
    public TemplateRuleEE makeTemplateRule() {
        return new TemplateRuleEE();
    }

    /**
     * Make the ThreadManager to be used when running a transformation or query
     *
     * @return a ThreadManager appropriate to the environment
     */

    public XPathContextMajor.ThreadManager makeThreadManager() {
        // Returns null when multithreading is off. processResultDocument checks for that and falls
        // back to synchronous output.
        if (getBooleanProperty(Feature.ALLOW_MULTITHREADING)) {
            return multithreadingFactory.makeThreadManager();
        } else {
            return null;
        }
    }

    public CompilerInfo makeCompilerInfo() {
        return super.makeCompilerInfo();
    }

    /**
     * Make the CompilerService to be used when compiling XPath expressions
     * and library modules
     *
     * @param hostLanguage the host language (XSLT, XQuery, or XPath)
     * @return a CompilerService appropriate to the environment
     */

    public CompilerService makeCompilerService(int hostLanguage) {
        return new CompilerService(this, hostLanguage);
    }

    public ByteCodeMonitor obtainByteCodeMonitor() {
        // The monitor is created on first request. createByteCodeReport reports only on a monitor
        // created this way.
        if (byteCodeMonitor == null) {
            byteCodeMonitor = new ByteCodeMonitor();
        }
        return byteCodeMonitor;
    }

    /**
     * Produce a report on generated byte code
     * @param fileName the output file to contain the report
     */

    public void createByteCodeReport(String fileName) {
        try {
            PrintWriter w = new PrintWriter(new File(fileName));
            // Without a monitor, a single placeholder element is written.
            if (byteCodeMonitor != null) {
                byteCodeMonitor.report(w);
            } else {
                w.println("<no-hot-spot-byte-code-generated/>");
            }
            w.close();
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is reported on standard error and is not thrown to the
            // caller.
            System.err.println("Unable to produce bytecode monitoring report: " + e.getMessage());
        }

    }






}
