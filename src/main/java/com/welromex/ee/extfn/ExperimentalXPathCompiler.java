/*
 * Compiles XPath expressions and patterns held in SEF elements into exported expression trees for
 * a JavaScript target, and pairs each tree with a string form of its static type. A compiler is
 * built once by make, which takes maps of global functions and global variables.
 * withUniformStaticContext returns a copy that shares the configuration, function library and
 * global variables but reuses one fixed static context. compileXPath parses the text through
 * SEFStaticContext, which resolves variables against a per-call local-variable map and then the
 * global set, and resolves prefixes from a prefix=uri attribute cached by its string value. It
 * then type-checks, numbers slots after the existing locals, and exports through the controller's
 * tree builder. makeMap and fromMap convert between SequenceType and compact maps keyed by
 * one-letter codes.
 */
package com.welromex.ee.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.JavaExtensionLibrary;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.functions.extfn.EXPathArchive.Archive;
import com.welromex.functions.extfn.EXPathBinary;
import com.welromex.functions.extfn.EXPathFile;
import com.welromex.functions.extfn.Extensions;
import com.welromex.functions.hof.FunctionItemLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.Clause;
import net.sf.saxon.expr.flwor.FLWORExpression;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.instruct.LocalParam;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.Current;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.registry.ConstructorFunctionLibrary;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.option.exslt.Date;
import net.sf.saxon.option.exslt.Random;
import net.sf.saxon.option.exslt.Sets;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.LocalNameTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * An XPath compiler for dynamically generated XPath expressions for use
 * when transpiling SEF to JavaScript.
 */
public class ExperimentalXPathCompiler {

    /**
     * Instances come from make, or from the copying constructor used by withUniformStaticContext.
     */
    private ExperimentalXPathCompiler() {}
    /**
     * The copy shares the same configuration, function library and global-variable map objects
     * rather than duplicating them. The new instance starts with no uniform context, an empty
     * namespace cache and no most-recent namespace memo.
     */
    private ExperimentalXPathCompiler(ExperimentalXPathCompiler original) {
        config = original.config;
        globalFunctionLibrary = original.globalFunctionLibrary;
        globalVariables = original.globalVariables;
    }

    /**
     * Set by make from the caller's dynamic context; setupUserFunctionLibrary and SEFStaticContext
     * read it, so it must be assigned first.
     */
    private Configuration config;
    /**
     * The ordered list of libraries built by make; every SEFStaticContext of this compiler returns
     * it for function binding.
     */
    private FunctionLibrary globalFunctionLibrary;
    /**
     * Keyed by the QName parsed from each EQName key passed to make; bindVariable checks only
     * whether a name is present here.
     */
    private Map<StructuredQName, GroundedValue<?>> globalVariables = new HashMap<>();
    /**
     * When non-null, compileXPath reuses this one context for every expression instead of building
     * a new context from each call's SEF element.
     */
    private SEFStaticContext uniformStaticContext;
    /**
     * Maps the raw string value of a namespace attribute to its parsed prefix-to-URI map, so
     * identical binding strings from different elements are split only once per compiler.
     */
    private Map<String, Map<String, String>> namespaceBindingsCache = new HashMap<>();

    /**
     * Create a Compiler for a given configuration and library of global functions
     * @param context the XPath dynamic context, including access to the Saxon Configuration
     * @param globalFunctions library of global functions
     * @param globalVariables library of global variables
     * @return the compiler
     */
    public static ExperimentalXPathCompiler make(XPathContext context, MapItem globalFunctions, MapItem globalVariables) {
        ExperimentalXPathCompiler compiler = new ExperimentalXPathCompiler();
        compiler.config = context.getConfiguration();
        for (KeyValuePair entry : globalVariables.keyValuePairs()) {
            String name = entry.key.getStringValue();
            GroundedValue<?> value = entry.value;
            compiler.globalVariables.put(StructuredQName.fromEQName(name), value);
        }
        // The cast requires a Professional-or-higher configuration; any other configuration throws
        // ClassCastException here.
        JavaExtensionLibrary javaLib = new JavaExtensionLibrary(
                (ProfessionalConfiguration) context.getConfiguration());
        // Static methods of the declared class become callable as functions in the given namespace
        // URI.
        javaLib.declareJavaClass(
                NamespaceConstant.SAXON, Extensions.class);

        // Binds the four EXSLT namespaces (sets, math, dates and times, random) to their
        // implementing classes.
        javaLib.declareJavaClass(
                NamespaceConstant.EXSLT_SETS, Sets.class);
        javaLib.declareJavaClass(
                NamespaceConstant.EXSLT_MATH, net.sf.saxon.option.exslt.Math.class);
        javaLib.declareJavaClass(
                NamespaceConstant.EXSLT_DATES_AND_TIMES, Date.class);
        javaLib.declareJavaClass(
                NamespaceConstant.EXSLT_RANDOM, Random.class);
        // Binds the three EXPath namespaces (file, binary, archive) to their implementing classes.
        javaLib.declareJavaClass(
                "http://expath.org/ns/file", EXPathFile.class);
        javaLib.declareJavaClass(
                "http://expath.org/ns/binary", EXPathBinary.class);
        javaLib.declareJavaClass(
                "http://expath.org/ns/archive", Archive.class);

        // The list tries its libraries in the order they are added, so a standard or extension
        // function shadows a user-defined function with the same name and arity.
        FunctionLibraryList libraryList = new FunctionLibraryList();
        // 3.0 and 3.1 functions
        libraryList.addFunctionLibrary(XSLT30FunctionSet.getInstance());
        libraryList.addFunctionLibrary(MapFunctionSet.getInstance());
        libraryList.addFunctionLibrary(ArrayFunctionSet.getInstance());
        // Constructor functions for types such as xs:date
        libraryList.addFunctionLibrary(new ConstructorFunctionLibrary(context.getConfiguration()));
        // Saxon extension functions
        libraryList.addFunctionLibrary(new VendorFunctionSetEE((EnterpriseConfiguration) context.getConfiguration()));
        libraryList.addFunctionLibrary(javaLib);

        // User-defined functions
        libraryList.addFunctionLibrary(compiler.setupUserFunctionLibrary(globalFunctions));
        // The finished list is shared by every copy made through withUniformStaticContext.
        compiler.globalFunctionLibrary = libraryList;
        return compiler;
    }

    /**
     * Leaves this compiler unchanged and returns a copy. The copy takes default collation, base
     * URI, backwards compatibility and namespaces from sefElement and nsAttribute for every
     * expression it compiles. Per call, the sefElement passed to compileXPath still decides
     * between pattern and expression and supplies the catch and allowEmpty flags.
     */
    public ExperimentalXPathCompiler withUniformStaticContext(XPathContext context, NodeInfo sefElement, NodeInfo nsAttribute) {
        // Both nodes are checked up front, because the shared context would otherwise fail only
        // later, when it first resolves a prefix or reads an attribute.
        Objects.requireNonNull(sefElement);
        Objects.requireNonNull(nsAttribute);
        ExperimentalXPathCompiler newComp = new ExperimentalXPathCompiler(this);
        // The local-variable map starts as null; compileXPath installs the caller's map before any
        // parsing, because bindVariable reads it.
        newComp.uniformStaticContext = new SEFStaticContext(sefElement, null, nsAttribute);
        return newComp;
    }



    /**
     * Copies each entry as a prefix-to-URI string pair; every value must be a StringValue or the
     * cast fails. The xml prefix is then forced to the XML namespace, replacing any supplied
     * binding. The result is always present.
     */
    private static Optional<Map<String, String>> makeNamespaceMap(MapItem namespaceContext) {
            Map<String, String> bindings = new HashMap<>();
            for(KeyValuePair kvp : namespaceContext.keyValuePairs()) {
                bindings.put(kvp.key.getStringValue(), ((StringValue)kvp.value).getStringValue());
            }
            bindings.put("xml", NamespaceConstant.XML);
            return Optional.of(bindings);
    }

    /**
     * A placeholder for a global function known only by name, arity and signature. It lets the
     * parser bind calls and the type checker check argument and result types without a compiled
     * body.
     */
    private static class ProvisionalSEFFunction extends UserFunction {

        StructuredQName name;
        int arity;
        SpecificFunctionType functionType;
        public ProvisionalSEFFunction(StructuredQName name, int arity, SpecificFunctionType functionType) {
            this.name = name;
            this.arity = arity;
            this.functionType = functionType;
        }

        /**
         * Calls are type-checked against this signature, which setupUserFunctionLibrary rebuilds
         * from the type map supplied for the function.
         */
        @Override
        public FunctionItemType getFunctionItemType() {
            return functionType;
        }

        @Override
        public StructuredQName getFunctionName() {
            return name;
        }

        @Override
        public int getArity() {
            return arity;
        }

        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            // Should not be called
            return null;
        }

        @Override
        public String getDescription () {
            // For example, a function displayed as f:sum with arity 2 is described as f:sum#2.
            return name.getDisplayName() + "#" + arity;
        }

        @Override
        public void export(ExpressionPresenter out) throws XPathException {

        }

    }

    private FunctionLibrary setupUserFunctionLibrary(MapItem globalFunctions) {
        Map<SymbolicName.F, UserFunction> library = new HashMap<>();
        if (globalFunctions != null) {
            new NameTest(Type.ELEMENT, NamespaceConstant.SAXON_XSLT_EXPORT, "arg", config.getNamePool());
            globalFunctions.keys();
            for (KeyValuePair kvp : globalFunctions.keyValuePairs()) {
                AtomicValue key = kvp.key;
                String nameArity = key.getStringValue();
                String[] parts = nameArity.split("#");
                // A non-numeric arity part throws NumberFormatException, and a key without #
                // throws ArrayIndexOutOfBoundsException.
                int arity = Integer.parseInt(parts[1]);
                StructuredQName name = StructuredQName.fromEQName(parts[0]);
                MapItem typeAsMap = (MapItem) kvp.value;
                // fromMap requires non-empty o and p entries. The cast holds only when p is the
                // single letter F, which yields a SpecificFunctionType.
                SpecificFunctionType ft = (SpecificFunctionType)fromMap(typeAsMap).getPrimaryType();
                // Lookups use SymbolicName.F, so a name with two arities gets two independent
                // placeholder entries.
                library.put(new SymbolicName.F(name, arity), new ProvisionalSEFFunction(name, arity, ft));
            }
        }
        // The anonymous library captures both the lookup map built above and the original
        // globalFunctions map.
        return new FunctionItemLibrary() {
            // Rebuilds the same name#arity key used when the library was filled; for example,
            // Q{u}f with arity 2 becomes Q{u}f#2.
            private NodeInfo getEntry(SymbolicName.F functionName) {
                String eqName = functionName.getComponentName().getEQName();
                int arity = functionName.getArity();
                String key = eqName + "#" + arity;
                return (NodeInfo) globalFunctions.get(new StringValue(key));
            }

            @Override
            public boolean isAvailable(SymbolicName.F functionName) {
                return library.containsKey(functionName);
            }

            @Override
            public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons) {
                if (isAvailable(functionName)) {
                    UserFunction fn = library.get(functionName);
                    // The same placeholder object is shared by all calls to a given name and
                    // arity, so this simply reasserts its name.
                    fn.setFunctionName(functionName.getComponentName());
                    UserFunctionCall call = new UserFunctionCall();
                    call.setArguments(staticArgs);
                    call.setFunctionName(functionName.getComponentName());
                    call.setFunction(fn);
                    return call;
                } else {
                    return null;
                }
            }

            @Override
            public FunctionLibrary copy() {
                return null;
            }

            @Override
            public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
                return library.get(functionName);
            }
        };
    }

    private static long parseTime = 0;
    private static long sefTime = 0;


    /**
     * Compile an XPath expression
     * @param context the dynamic evaluation context
     * @param exprText the text of the expression to be evaluated
     * @param sefElement the SEF element containing the expression, for example &lt;pattern expr="ancestor::section"/&gt;
     * @param localVariableMap a map containing details of the in-scope local variables
     * @param nsAttribute an attribute node whose value holds the in-scope namespace bindings, as a
     *                    space-separated list of prefix=uri pairs
     * @return a map containing two components:
     *          <ol>
     *              <li> key "expr"; value: a document node representation of the expression </li>
     *              <li> key "type"; value: a string representation of the XPath static type of the expression </li>
     *          </ol>
     * @throws XPathException if there is a syntax error in the XPath expression, or if it contains
     * references to variables that have not been declared.
     */

    public MapItem compileXPath(XPathContext context, String exprText,
                                NodeInfo sefElement,
                                MapItem localVariableMap,
                                NodeInfo nsAttribute)
            throws XPathException {
        // Errors propagate unchanged to the caller.
        try {
            Controller controller = context.getController();
            SEFStaticContext env;
            // The shared uniform context gets this call's variable map by mutation. Compilations
            // on one such compiler must therefore run one at a time, or one call's variables would
            // leak into another's parse.
            if (uniformStaticContext != null) {
                env = uniformStaticContext;
                env.setLocalVariableMap(localVariableMap);
            } else {
                // Without a uniform context, each call gets a fresh context, so its namespace
                // bindings, collation and base URI all come from this call's element.
                env = new SEFStaticContext(sefElement, localVariableMap, nsAttribute);
            }

            Expression expr = null;
            try {
                // Only an element whose local name is exactly pattern is parsed with pattern
                // syntax; every other element is parsed as an ordinary XPath expression.
                if (sefElement.getLocalPart().equals("pattern")) {
                    expr = Pattern.make(exprText, env, null);
                } else {
                    // Looks for any ancestor element with local name catch, in any namespace; when
                    // one exists, make gives the parser a catch depth of 1, so the text is parsed
                    // as lying within a catch clause.
                    boolean inCatch = sefElement.iterateAxis(AxisInfo.ANCESTOR, new LocalNameTest(config.getNamePool(), Type.ELEMENT, "catch")).next() != null;
                    // Only the exact attribute value true enables this; an absent attribute or any
                    // other value leaves it off.
                    boolean allowEmpty = "true".equals(sefElement.getAttributeValue("", "allowEmpty"));
                    expr = make(exprText, env, inCatch, allowEmpty);
                }
            } catch (XPathException e) {
                // Any parse or binding error is rethrown with code XTDE3160 and a message that
                // quotes the text. For example, the input 1 + gives a message starting Error in
                // XPath expression {1 +}: followed by the parser's own message.
                XPathException err = new XPathException(
                        "Error in XPath expression {" + exprText + "}: " + e.getMessage());
                err.setErrorCode("XTDE3160");
                throw err;
            }

            // The visitor shares env, so type checking resolves names against the same context
            // used for parsing.
            ExpressionVisitor visitor = new ExpressionVisitor(config);
            visitor.setStaticContext(env);

            // Type check the expression
            ItemType contextItemType = AnyItemType.getInstance();
            // The context item is typed as item(), and the false argument marks it as not possibly
            // absent during checking.
            expr = expr.typeCheck(visitor, new ContextItemStaticInfo(contextItemType, false));

            // New variables are numbered after the existing locals, which assumes the map's slots
            // run from 0 to size-1. With three locals in slots 0 to 2, the first variable bound
            // inside the expression gets slot 3.
            int used = localVariableMap.size();
            // The returned next-free slot is not needed here; the fresh slot manager only records
            // variable names as slots are handed out.
            allocateSlots(expr, used, config.makeSlotManager());

            // The export is written straight into a tree built by the controller's builder, so the
            // result is a node rather than serialized text.
            Builder builder = controller.makeBuilder();
            builder.setTiming(false);

            ExpressionPresenter out = new ExpressionPresenter(config, builder);
            // Setting the export vocabulary as the default namespace makes the emitted elements
            // unprefixed names in that namespace.
            out.setDefaultNamespace(NamespaceConstant.SAXON_XSLT_EXPORT);
            ExpressionPresenter.ExportOptions options = new ExpressionPresenter.ExportOptions();
            // Static-context details are left out, the output targets version 2 of the JavaScript
            // form, and each exported expression gets its static type added.
            options.suppressStaticContext = true;
            options.target = "JS";
            options.targetVersion = 2;
            options.addStaticType = true;
            out.setOptions(options);
            expr.export(out);
            builder.close();

            // The builder's root is a document node; its first child is the top element of the
            // exported expression, and that element is what goes under the key expr.
            NodeInfo node = builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD).next();
            // The static type is first turned into a map by makeMap and then rendered as a string
            // by the marshaller.
            StringValue typeValue = ExperimentalSequenceTypeMarshaller.unmarshal(makeMap(expr.getStaticType()));
            DictionaryMap result = new DictionaryMap();
            result.initialPut("expr", node);
            result.initialPut("type", typeValue);
            return result;


        } catch(Throwable e) {
            throw e;
        }
    }

    /**
     * Parses with the XPath version reported by env, which is always 31 for SEFStaticContext.
     * Errors reach compileXPath, which wraps them.
     */
    private static Expression make(String expression, StaticContext env, boolean inCatch, boolean allowEmpty)
            throws XPathException {
        try {
            int languageLevel = env.getXPathVersion();
            XPathParser parser = env.getConfiguration().newExpressionParser("XP", false, languageLevel);
            if (inCatch) {
                parser.setCatchDepth(1);
            }
            // When true, the parser accepts text that contains no expression at all.
            parser.setAllowAbsentExpression(allowEmpty);
            Expression exp = parser.parse(expression, 0, 0, env);
            // The retained static context is attached to every subexpression before simplify, so
            // each node carries namespaces, base URI and collation for rewriting and export.
            ExpressionTool.setDeepRetainedStaticContext(exp, env.makeRetainedStaticContext());
            exp = exp.simplify();
            return exp;
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * An inner class, so it reads the compiler's function library, global variables, namespace
     * cache and most-recent memo. It also serves as its own namespace resolver.
     */
    private class SEFStaticContext implements StaticContext, NamespaceResolver {

        private NodeInfo sefElement;
        private RetainedStaticContext retainedStaticContext;
        private Map<String, String> staticNamespaceBindings;
        private PackageData packageData;
        private MapItem localVariableMap;
        private NodeInfo nsAttribute;
        private DecimalFormatManager decimalFormatManager;

        /**
         * Package data is set to XPath and not schema-aware, which matches isImportedSchema always
         * returning false.
         */
        public SEFStaticContext(NodeInfo sefElement, MapItem localVariableMap, NodeInfo nsAttribute) {
            this.sefElement = sefElement;
            this.localVariableMap = localVariableMap;
            this.nsAttribute = nsAttribute;
            PackageData pd = new PackageData(config);
            pd.setHostLanguage(Configuration.XPATH);
            pd.setSchemaAware(false);
            this.packageData = pd;
        }

        @Override
        public Configuration getConfiguration() {
            // Comes from the SEF element's node, not the compiler's config field used for the
            // package data.
            return sefElement.getConfiguration();
        }

        @Override
        public PackageData getPackageData() {
            return packageData;
        }

        @Override
        public XPathContext makeEarlyEvaluationContext() {
            return new EarlyEvaluationContext(getConfiguration());
        }

        /**
         * Created on first request and then reused, so a shared uniform context hands the same
         * instance to every expression it compiles.
         */
        @Override
        public RetainedStaticContext makeRetainedStaticContext() {
            if (retainedStaticContext == null) {
                retainedStaticContext = new RetainedStaticContext(this);
            }
            return retainedStaticContext;
        }

        @Override
        public Location getContainingLocation() {
            // The SEF element node serves as the location for errors raised from this context.
            return sefElement;
        }

        @Override
        public void issueWarning(String message, Location locator) {
            // Warnings go to standard error with the locator ignored, so they carry no position.
            System.err.println("WARNING: " + message);
        }

        @Override
        public String getSystemId() {
            return sefElement.getSystemId();
        }

        @Override
        public String getStaticBaseURI() {
            // Returns the baseUri attribute of the nearest element on the ancestor-or-self path of
            // the SEF element; if no element on that path carries one, no value is found.
            return Navigator.getInheritedAttributeValue(sefElement, "", "baseUri");
        }

        public void setLocalVariableMap(MapItem variableMap) {
            localVariableMap = variableMap;
        }

        @Override
        public Expression bindVariable(StructuredQName qName) throws XPathException {
            String eqName = qName.getEQName();
            StringValue eqNameVal = new StringValue(eqName);
            GroundedValue<?> localVariableDetails = localVariableMap.get(eqNameVal);
            if (localVariableDetails != null) {
                NumericValue slotVal = (NumericValue) localVariableDetails.itemAt(1);
                SEFLocalVariableReference varRef = new SEFLocalVariableReference(qName);
                // The slot comes from the map, which is why allocateSlots can start numbering new
                // variables after the map's size.
                varRef.setSlotNumber((int)(slotVal.longValue()));
                StringValue type = (StringValue) localVariableDetails.itemAt(2);
                varRef.setDeclaredType(type.getStringValue());
                NodeInfo decl = (NodeInfo) localVariableDetails.itemAt(0);
                // Only a variable named Q{}value whose declaration is an accRule element in the
                // export namespace is exported as the supplied parameter, rather than as a named
                // variable reference.
                if (decl.getLocalPart().equals("accRule") &&
                        decl.getURI().equals(NamespaceConstant.SAXON_XSLT_EXPORT) &&
                        eqName.equals("Q{}value")) {
                    varRef.setSuppliedParameter(true);
                }
                return varRef;
            } else if (globalVariables.containsKey(qName)) {
                // Global references are created by name only, with no slot, and are checked only
                // for presence in the compiler's global set.
                return new GlobalVariableReference(qName);
            } else {
                throw new XPathException("Variable " + qName.getDisplayName() + " has not been declared");
            }
        }

        @Override
        public FunctionLibrary getFunctionLibrary() {
            return globalFunctionLibrary;
        }

        @Override
        public String getDefaultCollationName() {
            // Reads the attribute on this element only, not on ancestors, and falls back to
            // Unicode codepoint collation.
            String att = sefElement.getAttributeValue("", "default-collation");
            if (att == null) {
                return NamespaceConstant.CODEPOINT_COLLATION_URI;
            } else {
                return att;
            }
        }

        @Override
        public String getDefaultElementNamespace() {
            // An empty string means unprefixed element names are in no namespace.
            String att = sefElement.getAttributeValue("", "xpath-default-namespace");
            if (att == null) {
                return "";
            } else {
                return att;
            }
        }

        @Override
        public String getDefaultFunctionNamespace() {
            return NamespaceConstant.FN;
        }

        @Override
        public boolean isInBackwardsCompatibleMode() {
            // The presence of the BC attribute is enough, whatever its value, including an empty
            // one.
            return sefElement.getAttributeValue("", "BC") != null;
        }

        @Override
        public boolean isImportedSchema(String namespace) {
            return false;
        }

        @Override
        public Set<String> getImportedSchemaNamespaces() {
            return Collections.emptySet();
        }

        @Override
        public NamespaceResolver getNamespaceResolver() {
            return this;
        }

        private void makeNamespaceBindings() {
            if (staticNamespaceBindings == null) {
                assert nsAttribute != null;
                // Identity is tested with isSameNodeInfo, so two distinct attributes with equal
                // text miss this shortcut but hit the string cache below.
                if (mostRecentNsAttribute != null && nsAttribute.isSameNodeInfo(mostRecentNsAttribute)) {
                    staticNamespaceBindings = mostRecentNsBindings;
                } else {
                    mostRecentNsAttribute = nsAttribute;
                    String ns = nsAttribute.getStringValue();
                    Map<String, String> cachedValue = namespaceBindingsCache.get(ns);
                    if (cachedValue != null) {
                        staticNamespaceBindings = mostRecentNsBindings = cachedValue;
                    } else {
                        staticNamespaceBindings = mostRecentNsBindings = new HashMap<>();
                        String[] bindings = ns.split(" ");
                        for (String binding : bindings) {
                            int eq = binding.indexOf("=");
                            assert eq >= 0;
                            String prefix = binding.substring(0, eq);
                            String uri = binding.substring(eq + 1);
                            if (uri.equals("~")) {
                                uri = NamespaceConstant.getUriForConventionalPrefix(prefix);
                                assert uri != null;
                            }
                            staticNamespaceBindings.put(prefix, uri);
                        }
                        // The cache stores the very map object used by this context, so later
                        // contexts with the same string share it.
                        namespaceBindingsCache.put(ns, staticNamespaceBindings);
                    }
                }
            }
        }

        @Override
        public String getURIForPrefix(String prefix, boolean useDefault) {
            // useDefault is not consulted. An unknown prefix gives null, and the empty prefix
            // resolves only if the list contains a token starting with =.
            makeNamespaceBindings();
            return staticNamespaceBindings.get(prefix);
        }

        @Override
        public Iterator<String> iteratePrefixes() {
            makeNamespaceBindings();
            return staticNamespaceBindings.keySet().iterator();
        }

        @Override
        public ItemType getRequiredContextItemType() {
            return AnyItemType.getInstance();
        }

        @Override
        public DecimalFormatManager getDecimalFormatManager() {
            if (decimalFormatManager == null) {
                // Created on first use and kept for this context's lifetime.
                decimalFormatManager = new DecimalFormatManager(50, 30);
            }
            return decimalFormatManager;
        }

        @Override
        public int getXPathVersion() {
            // This fixed value also sets the parser's language level in make.
            return 31;
        }

        @Override
        public KeyManager getKeyManager() {
            // Key definitions are never available in this context.
            return null;
        }

        @Override
        public ItemType resolveTypeAlias(StructuredQName typeName) {
            // No type alias is ever resolved here.
            return null;
        }
    }

    /**
     * A memo on the compiler, shared by every context it creates. Successive expressions that
     * carry the same namespace attribute node skip even the string-keyed cache lookup.
     */
    private NodeInfo mostRecentNsAttribute = null;
    private Map<String, String> mostRecentNsBindings = null;

    /**
     * Walks the tree depth-first, visiting a parent before its operands, so each binding has its
     * slot before references beneath it copy that slot. nextFree is threaded through siblings, so
     * slots are never reused within one expression. For example, starting at 3, a let taking one
     * slot gets 3, and a nested for clause's variable gets 4; the call then returns 5. frame may
     * be null, in which case no names are recorded.
     */
    public static int allocateSlots(Expression exp, int nextFree, SlotManager frame) {
        if (exp instanceof Assignation) {
            ((Assignation) exp).setSlotNumber(nextFree);
            // An Assignation may need more than one slot, so nextFree advances by its required
            // count rather than by one.
            int count = ((Assignation) exp).getRequiredSlots();
            nextFree += count;
            if (frame != null) {
                frame.allocateSlotNumber(((Assignation) exp).getVariableQName());
            }
        }
        // A LocalParam is numbered only if its slot is still negative, that is, not yet assigned.
        if (exp instanceof LocalParam && ((LocalParam)exp).getSlotNumber() < 0) {
            ((LocalParam) exp).setSlotNumber(nextFree++);
        }
        if (exp instanceof FLWORExpression) {
            for (Clause clause : ((FLWORExpression) exp).getClauseList()) {
                // Each range variable of each clause gets the next slot in clause order.
                for (LocalVariableBinding binding : clause.getRangeVariables()) {
                    binding.setSlotNumber(nextFree++);
                    if (frame != null) {
                        frame.allocateSlotNumber(binding.getVariableQName());
                    }
                }
            }
        }
        if (exp instanceof LocalVariableReference) {
            LocalVariableReference varRef = (LocalVariableReference) exp;
            LocalBinding binding = varRef.getBinding();
            // A reference with no binding keeps the slot it already has; bindVariable sets such
            // slots from the local-variable map.
            if (binding != null) {
                varRef.setSlotNumber(binding.getLocalSlotNumber());
            }
        }
        for (Operand operand : exp.operands()) {
            nextFree = allocateSlots(operand.getChildExpression(), nextFree, frame);
        }
        return nextFree;
    }

    /**
     * Carries the slot and declared type taken from the SEF variable map into the export.
     */
    private static class SEFLocalVariableReference extends LocalVariableReference {

        private String declaredType;
        private boolean isSuppliedParameter;

        public SEFLocalVariableReference(StructuredQName name) {
            super(name);
        }

        public void setDeclaredType(String type) {
            this.declaredType = type;
        }

        public void setSuppliedParameter(boolean isSupplied) {
            isSuppliedParameter = isSupplied;
        }

        /**
         * Writes either a supplied element or a varRef element naming the variable. Both carry the
         * slot number, and both carry a type attribute when a declared type was set; the type is
         * copied verbatim from the map entry.
         */
        @Override
        public void export(ExpressionPresenter destination) throws XPathException {
            if (isSuppliedParameter) {
                destination.startElement("supplied");
            } else {
                destination.startElement("varRef", this);
                destination.emitAttribute("name", getVariableName());
            }
            destination.emitAttribute("slot", "" + getSlotNumber());
            if (declaredType != null) {
                destination.emitAttribute("type", declaredType);
            }
            destination.endElement();
        }
    }

    /**
     * The symbolic name of fn:current with arity 0.
     */
    private static final SymbolicName.F CURRENT_FN = new SymbolicName.F(Current.FN_CURRENT, 0);

    // Debugging hook

    public static void breakpoint(String s) {
        // Prints its argument to standard error.
        System.err.println(s);
    }

    public static void stackTrace(XPathContext context) {
        // Prints the dynamic call stack of the given context to the configuration's logger.
        StandardErrorListener.printStackTrace(context, context.getConfiguration().getLogger(), 2);
    }

    /**
     * Parse a sequence type and return a map representing it
     * @param context the dynamic context of the caller
     * @param input the string to be parsed
     * @param nsContext a node representing the in-scope namespace context used to resolve any prefixes
     * @param xpathDefaultNamespace the default namespace for unprefixed names, or null for no namespace
     * @return a map representing the SequenceType
     * @throws XPathException if parsing fails
     */

    public static MapItem parseSequenceType(XPathContext context, String input, NodeInfo nsContext, String xpathDefaultNamespace) throws XPathException {
        // Builds a standalone context whose resolver sends the unprefixed default to
        // xpathDefaultNamespace, or to no namespace when that is null. Every other prefix is
        // resolved against the in-scope namespaces of nsContext. Parsing is fixed at XPath 3.1,
        // and the parsed type is returned in makeMap form; for example, the input xs:integer*
        // yields o set to * and p set to that type's alpha code.
        try {
            IndependentContext env = new IndependentContext(context.getConfiguration());
            env.setNamespaceResolver(new NamespaceResolver() {
                String defaultNS = xpathDefaultNamespace == null ? "" : xpathDefaultNamespace;
                NamespaceResolver supplied = new InscopeNamespaceResolver(nsContext);

                @Override
                public String getURIForPrefix(String prefix, boolean useDefault) {
                    if (prefix.isEmpty() && useDefault) {
                        return defaultNS;
                    } else {
                        return supplied.getURIForPrefix(prefix, useDefault);
                    }
                }

                @Override
                public Iterator<String> iteratePrefixes() {
                    return supplied.iteratePrefixes();
                }
            });
            XPathParser parser = new XPathParser();
            parser.setLanguage(XPathParser.XPATH, 31);
            SequenceType st = parser.parseSequenceType(input, env);
            return makeMap(st);
        } catch (XPathException err) {
            // A parse failure propagates unchanged.
            throw err;
        }

    }

    /**
     * Construct a map representing a SequenceType
     * @param st the SequenceType
     * @return a map containing information about the required properties of the item. The result is a map
     * containing any of the following keys:
     * <ul>
     *     <li>"o" - value is one of: "?", "*", "+"; absent when the cardinality is exactly one</li>
     *     <li>"p" - the alpha code of the primary type; present unless the type is empty-sequence()</li>
     *     <li>"t" - if the primary type is the name of a user-defined atomic type, the EQName of that type</li>
     *     <li>"u" - if the primary type is a union type, an array of maps representing the
     *     permitted member types</li>
     *     <li>"n" - if the primary type is a node test with a name, the node name (an EQName or "*:ncname" or
     *     "Q{uri}*")</li>
     *     <li>"e" - if the primary type is document-node(), the map corresponding to the permitted
     *     children of the document node</li>
     *     <li>"r" - if the primary type is a function, the map corresponding to the permitted result types</li>
     *     <li>"a" - if the primary type is a function, the array of maps corresponding to the permitted
     *     argument types</li>
     *     <li>"k" - if the primary type is a map, the map corresponding to the keys</li>
     *     <li>"v" - if the primary type is a map or array, the map corresponding to the values</li>
     * </ul>
     */

    public static MapItem makeMap(SequenceType st) {
        // The o entry is omitted when the occurrence indicator is empty, which is the exactly-one
        // case.
        ItemType primary = st.getPrimaryType();
        DictionaryMap result = new DictionaryMap();
        String occurrenceIndicator = Cardinality.getOccurrenceIndicator(st.getCardinality());
        if (!occurrenceIndicator.isEmpty()) {
            result.initialPut("o", new StringValue(occurrenceIndicator));
        }

        // This is an identity test, so only the shared empty-sequence constant returns early, with
        // no p entry.
        if (st == SequenceType.EMPTY_SEQUENCE) {
            return result;
        } else {
            String alphaCode = st.getPrimaryType().getAlphaCode();
            result.initialPut("p", new StringValue(alphaCode));
            // The order of these tests matters: UserAtomicType and UnionType are checked first,
            // and ArrayItemType and MapType are tested before the generic function case because
            // both are function item types.
            if (primary instanceof UserAtomicType) {
                result.initialPut("t", new StringValue(((UserAtomicType) primary).getEQName()));
            } else if (primary instanceof UnionType) {
                // If a union's member types cannot be resolved, the u entry is left out and the
                // rest of the map is still returned.
                try {
                    List<GroundedValue<?>> memberMaps = new ArrayList<>();
                    for (PlainType pt : ((UnionType) primary).getPlainMemberTypes()) {
                        memberMaps.add(makeMap(SequenceType.makeSequenceType(pt, StaticProperty.ALLOWS_ONE)));
                    }
                    result.initialPut("u", new SimpleArrayItem(memberMaps));
                } catch (MissingComponentException e) {
                    // no-op
                }
            } else if (primary instanceof NameTest) {
                // For example, element(para) in no namespace gives n as Q{}para, a wildcard-prefix
                // test gives *:para, and a namespace wildcard gives Q{uri}*.
                String name = ((NameTest) primary).getMatchingNodeName().getEQName();
                result.initialPut("n", new StringValue(name));
            } else if (primary instanceof LocalNameTest) {
                result.initialPut("n", new StringValue("*:" + ((LocalNameTest) primary).getLocalName()));
            } else if (primary instanceof NamespaceTest) {
                result.initialPut("n", new StringValue("Q{" + ((NamespaceTest) primary).getNamespaceURI() + "}*"));
            } else if (primary instanceof CombinedNodeTest) {
                ((CombinedNodeTest) primary).addTypeDetails(result);
            } else if (primary instanceof DocumentNodeTest) {
                // The element test is wrapped with cardinality exactly one, so the nested map has
                // no o entry.
                ItemType content = ((DocumentNodeTest) primary).getElementTest();
                MapItem contentMap = makeMap(SequenceType.makeSequenceType(content, StaticProperty.ALLOWS_ONE));
                result.initialPut("e", contentMap);
            } else if (primary instanceof FunctionItemType) {
                if (primary instanceof ArrayItemType) {
                    SequenceType memberType = ((ArrayItemType) primary).getMemberType();
                    // Identity with ANY_SEQUENCE marks array(*), which gets no v entry.
                    if (memberType != SequenceType.ANY_SEQUENCE) {
                        MapItem contentMap = makeMap(memberType);
                        result.initialPut("v", contentMap);
                    }
                } else if (primary instanceof MapType) {
                    AtomicType keyType = ((MapType) primary).getKeyType();
                    // A key type of xs:anyAtomicType adds no k entry, and an item()* value type
                    // adds no v entry, so map(*) carries only p.
                    if (keyType != BuiltInAtomicType.ANY_ATOMIC) {
                        MapItem keyMap = makeMap(new SequenceType(keyType, StaticProperty.ALLOWS_ONE));
                        result.initialPut("k", keyMap);
                    }
                    SequenceType valueType = ((MapType) primary).getValueType();
                    if (valueType != SequenceType.ANY_SEQUENCE) {
                        MapItem contentMap = makeMap(valueType);
                        result.initialPut("v", contentMap);
                    }
                } else {
                    // For a plain function, r is omitted for an item()* result, and a is omitted
                    // when there are no argument types, as in function(*).
                    SequenceType valueType = ((FunctionItemType) primary).getResultType();
                    if (valueType != SequenceType.ANY_SEQUENCE) {
                        MapItem contentMap = makeMap(valueType);
                        result.initialPut("r", contentMap);
                    }
                    SequenceType[] argTypes = ((FunctionItemType) primary).getArgumentTypes();
                    if (argTypes != null) {
                        List<GroundedValue<?>> argMaps = new ArrayList<>();
                        for (SequenceType argType : argTypes) {
                            argMaps.add(makeMap(argType));
                        }
                        ArrayItem arrayItem = new SimpleArrayItem(argMaps);
                        result.initialPut("a", arrayItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds a SequenceType for atomic, function, map, array and node primary types. The map
     * must carry a non-empty o entry: a missing key throws NullPointerException, and an empty
     * string throws StringIndexOutOfBoundsException. An empty p gives item() with the stated
     * cardinality.
     */
    public static SequenceType fromMap(MapItem typeAsMap) {
        String occ = ((StringValue)typeAsMap.get(new StringValue("o"))).getStringValue();
        int cardinality = Cardinality.fromOccurrenceIndicator(occ.charAt(0));
        String primary =((StringValue)typeAsMap.get(new StringValue("p"))).getStringValue();
        if (primary.isEmpty()) {
            return SequenceType.makeSequenceType(AnyItemType.getInstance(), cardinality);
        } else {
            switch (primary.charAt(0)) {
                case 'A':
                    // Any p starting with A is looked up as a built-in atomic type by its full
                    // alpha code; the assert fails for an unknown code when assertions are
                    // enabled.
                    BuiltInAtomicType bat = BuiltInAtomicType.getTypeWithAlphaCode(primary);
                    assert bat != null;
                    return SequenceType.makeSequenceType(bat, cardinality);
                case 'F':
                    // A plain "F" is a specific function type; "FM" and "FA" are the generic map and array types
                    if (primary.length() == 1) {
                        // Both r and a are required. The arity is the array length, and argument i
                        // is rebuilt from member i; for example, an a array of two maps gives a
                        // two-argument function type.
                        MapItem resultMap = (MapItem) typeAsMap.get(new StringValue("r"));
                        ArrayItem argTypes = (ArrayItem) typeAsMap.get(new StringValue("a"));
                        assert resultMap != null;
                        assert argTypes != null;
                        SequenceType resultType = fromMap(resultMap);
                        int arity = argTypes.arrayLength();
                        SequenceType[] argTypeArray = new SequenceType[arity];
                        for (int i = 0; i < arity; i++) {
                            try {
                                argTypeArray[i] = fromMap((MapItem) argTypes.get(i));
                            } catch (XPathException e) {
                                throw new AssertionError(e); // cannot happen
                            }
                        }
                        SpecificFunctionType sft = new SpecificFunctionType(argTypeArray, resultType);
                        return SequenceType.makeSequenceType(sft, cardinality);
                    } else if (primary.charAt(1) == 'M') {
                        return SequenceType.makeSequenceType(MapType.ANY_MAP_TYPE, cardinality);
                    } else if(primary.charAt(1) == 'A') {
                        return SequenceType.makeSequenceType(ArrayItemType.ANY_ARRAY_TYPE, cardinality);
                    } else {
                        throw new AssertionError();
                    }
                case 'N':
                    // Only the node kind is recovered from the alpha code; name entries such as n
                    // are not read, so the test matches any node of that kind.
                    return SequenceType.makeSequenceType(nodeTestFromAlphaCode(primary), cardinality);
                default:
                    // Any p whose first letter is not A, F or N throws AssertionError.
                    throw new AssertionError();

            }
        }
    }

    /**
     * Maps N and the seven node-kind codes to their tests; any other code, such as NX, falls back
     * to node().
     */
    private static NodeTest nodeTestFromAlphaCode(String code) {
        switch (code) {
            case "N":
                return AnyNodeTest.getInstance();

            case "NE":
                return NodeKindTest.ELEMENT;

            case "NA":
                return NodeKindTest.ATTRIBUTE;

            case "NT":
                return NodeKindTest.TEXT;

            case "NC":
                return NodeKindTest.COMMENT;

            case "NP":
                return NodeKindTest.PROCESSING_INSTRUCTION;

            case "ND":
                return NodeKindTest.DOCUMENT;

            case "NN":
                return NodeKindTest.NAMESPACE;

            default:
                return AnyNodeTest.getInstance();

        }
    }

}
