package com.welromex.trans;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * The xsl:evaluate instruction: the XPath expression supplied as a string at run time is compiled
 * and evaluated. Its static context is built from the attributes of the instruction (base-uri,
 * namespace-context, schema-aware, the xpath-default-namespace in scope) and from the functions of
 * the stylesheet; its variables are the xsl:with-param children and the entries of the with-params
 * map; its focus is the item given by context-item (absent if there is none). The result is
 * converted to the type given in the "as" attribute.
 * <p>
 * The saxon:options map may hold the entry "default-collation", the URI of the default collation
 * of the evaluated expression (by default, that of the instruction).
 */

public class EvaluateInstr extends Expression {

    private final Operand xpathOp;
    private final SequenceType requiredType;
    private final Operand contextItemOp;
    private final Operand baseUriOp;
    private final Operand namespaceContextOp;
    private final Operand schemaAwareOp;
    private final Operand dynamicParamsOp;
    private final Operand optionsOp;
    private WithParam[] actualParams = WithParam.EMPTY_ARRAY;
    private String defaultXPathNamespace = "";

    /**
     * Create an xsl:evaluate instruction. An absent attribute is given as null.
     *
     * @param xpath            the expression giving the XPath expression as a string
     * @param requiredType     the required type of the result (the "as" attribute), or null
     * @param contextItem      the expression giving the context item, or null
     * @param baseUri          the expression giving the static base URI, or null
     * @param namespaceContext the expression giving the node whose in-scope namespaces are used, or null
     * @param schemaAware      the expression saying whether the expression is schema-aware, or null
     */

    public EvaluateInstr(Expression xpath, SequenceType requiredType, Expression contextItem,
                         Expression baseUri, Expression namespaceContext, Expression schemaAware) {
        this.requiredType = requiredType == null ? SequenceType.ANY_SEQUENCE : requiredType;
        xpathOp = new Operand(this, xpath, OperandRole.SINGLE_ATOMIC);
        contextItemOp = new Operand(this, orEmpty(contextItem), OperandRole.NAVIGATE);
        baseUriOp = new Operand(this, orEmpty(baseUri), OperandRole.SINGLE_ATOMIC);
        namespaceContextOp = new Operand(this, orEmpty(namespaceContext), OperandRole.INSPECT);
        schemaAwareOp = new Operand(this, orEmpty(schemaAware), OperandRole.SINGLE_ATOMIC);
        dynamicParamsOp = new Operand(this, Literal.makeEmptySequence(), OperandRole.INSPECT);
        optionsOp = new Operand(this, Literal.makeEmptySequence(), OperandRole.INSPECT);
    }

    private static Expression orEmpty(Expression exp) {
        return exp == null ? Literal.makeEmptySequence() : exp;
    }

    /**
     * Set the parameters supplied by xsl:with-param children
     *
     * @param params the parameters; their names become variables of the evaluated expression
     */

    public void setActualParams(WithParam[] params) {
        actualParams = params == null ? WithParam.EMPTY_ARRAY : params;
    }

    /**
     * Set the expression giving the with-params map
     *
     * @param params an expression returning a map from xs:QName to values, or null
     */

    public void setDynamicParams(Expression params) {
        dynamicParamsOp.setChildExpression(orEmpty(params));
    }

    /**
     * Set the default namespace for element and type names, used unless a namespace context node
     * is supplied
     *
     * @param uri the namespace URI, or "" for no namespace
     */

    public void setDefaultXPathNamespace(String uri) {
        defaultXPathNamespace = uri == null ? "" : uri;
    }

    /**
     * Set the expression giving the saxon:options map
     *
     * @param options an expression returning a map with string keys, or null
     */

    public void setOptionsExpression(Expression options) {
        optionsOp.setChildExpression(orEmpty(options));
    }

    @Override
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<>(8 + actualParams.length);
        list.add(xpathOp);
        list.add(contextItemOp);
        list.add(baseUriOp);
        list.add(namespaceContextOp);
        list.add(schemaAwareOp);
        list.add(dynamicParamsOp);
        list.add(optionsOp);
        WithParam.gatherOperands(this, actualParams, list);
        return list;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        if (getRetainedStaticContext() == null && visitor.getStaticContext() != null) {
            setRetainedStaticContext(visitor.getStaticContext().makeRetainedStaticContext());
        }
        xpathOp.typeCheck(visitor, contextInfo);
        contextItemOp.typeCheck(visitor, contextInfo);
        baseUriOp.typeCheck(visitor, contextInfo);
        namespaceContextOp.typeCheck(visitor, contextInfo);
        schemaAwareOp.typeCheck(visitor, contextInfo);
        dynamicParamsOp.typeCheck(visitor, contextInfo);
        optionsOp.typeCheck(visitor, contextInfo);
        WithParam.typeCheck(actualParams, visitor, contextInfo);
        return this;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public ItemType getItemType() {
        return requiredType.getPrimaryType();
    }

    @Override
    protected int computeCardinality() {
        return requiredType.getCardinality();
    }

    @Override
    public String getExpressionName() {
        return "xsl:evaluate";
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        EvaluateInstr exp = new EvaluateInstr(
                xpathOp.getChildExpression().copy(rebindings), requiredType,
                contextItemOp.getChildExpression().copy(rebindings),
                baseUriOp.getChildExpression().copy(rebindings),
                namespaceContextOp.getChildExpression().copy(rebindings),
                schemaAwareOp.getChildExpression().copy(rebindings));
        exp.setDynamicParams(dynamicParamsOp.getChildExpression().copy(rebindings));
        exp.setOptionsExpression(optionsOp.getChildExpression().copy(rebindings));
        exp.setDefaultXPathNamespace(defaultXPathNamespace);
        exp.setActualParams(WithParam.copy(exp, actualParams, rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    /**
     * Compile the expression supplied at run time and evaluate it.
     *
     * @param context the dynamic context of the xsl:evaluate instruction
     * @return the result of the evaluated expression, converted to the required type
     * @throws XPathException if the expression has a static error (XTDE3160), if evaluation is
     *                        disabled (XTDE3175), or if evaluation fails
     */

    @Override
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        Configuration config = context.getConfiguration();
        if (config.getBooleanProperty(Feature.DISABLE_XSL_EVALUATE)) {
            throw dynamicError("xsl:evaluate has been disabled", "XTDE3175");
        }
        RetainedStaticContext rsc = getRetainedStaticContext();
        String exprText = xpathOp.getChildExpression().evaluateAsString(context).toString();

        IndependentContext env = new IndependentContext(config);
        env.setXPathLanguageLevel(31);
        env.setContainingLocation(getLocation());
        PackageData pack = rsc == null ? null : rsc.getPackageData();
        if (pack != null) {
            env.setPackageData(pack);
            env.setDecimalFormatManager(rsc.getDecimalFormatManager());
            if (pack instanceof StylesheetPackage && ((StylesheetPackage) pack).getFunctionLibrary() != null) {
                FunctionLibraryList functions = new FunctionLibraryList();
                functions.addFunctionLibrary(((StylesheetPackage) pack).getFunctionLibrary());
                env.setFunctionLibrary(functions);
            }
        }
        setBaseUri(env, context, rsc);
        setNamespaces(env, context, rsc);
        Item schemaAware = schemaAwareOp.getChildExpression().evaluateItem(context);
        boolean sa = schemaAware != null && isTrue(Whitespace.trim(schemaAware.getStringValueCS()));
        env.setSchemaAware(sa);
        if (sa && pack instanceof StylesheetPackage) {
            env.setImportedSchemaNamespaces(((StylesheetPackage) pack).getSchemaNamespaces());
        }
        String collation = rsc == null ? null : rsc.getDefaultCollationName();
        MapItem options = evaluateMap(optionsOp, context, "XPTY0004");
        if (options != null) {
            Sequence<?> dc = options.get(new StringValue("default-collation"));
            if (dc != null && dc.head() != null) {
                collation = dc.head().getStringValue();
                if (config.getCollation(collation) == null) {
                    throw dynamicError("Unknown collation " + collation, "FOCH0002");
                }
            }
        }
        if (collation != null) {
            env.setDefaultCollationName(collation);
        }

        Map<StructuredQName, Sequence<?>> values = new HashMap<>();
        MapItem dynamicParams = evaluateMap(dynamicParamsOp, context, "XTTE3170");
        if (dynamicParams != null) {
            for (KeyValuePair pair : dynamicParams.keyValuePairs()) {
                if (!(pair.key instanceof QNameValue)) {
                    throw dynamicError("The keys of the with-params map must be QNames", "XTTE3170");
                }
                values.put(((QNameValue) pair.key).getStructuredQName(), pair.value);
            }
        }
        for (WithParam param : actualParams) {
            values.put(param.getVariableQName(), param.getSelectValue(context));
        }
        Map<StructuredQName, XPathVariable> variables = new HashMap<>();
        for (StructuredQName name : values.keySet()) {
            variables.put(name, env.declareVariable(name));
        }

        SequenceIterator<?> ci = contextItemOp.getChildExpression().iterate(context);
        Item contextItem = ci.next();
        if (contextItem != null && ci.next() != null) {
            throw dynamicError("The context-item of xsl:evaluate must be a single item", "XTTE3210");
        }

        SlotManager frame = env.getStackFrameMap();
        Expression target = compileTarget(exprText, env, frame, contextItem == null);
        XPathContextMajor c2 = context.newCleanContext();
        c2.openStackFrame(frame);
        for (Map.Entry<StructuredQName, XPathVariable> entry : variables.entrySet()) {
            c2.setLocalVariable(entry.getValue().getLocalSlotNumber(), values.get(entry.getKey()));
        }
        c2.setCurrentIterator(contextItem == null ? null : new ManualIterator<>(contextItem));
        return target.iterate(c2);
    }

    private void setBaseUri(IndependentContext env, XPathContext context, RetainedStaticContext rsc)
            throws XPathException {
        String staticBase = rsc == null ? null : rsc.getStaticBaseUriString();
        Item base = baseUriOp.getChildExpression().evaluateItem(context);
        if (base == null) {
            env.setBaseURI(staticBase);
        } else {
            try {
                env.setBaseURI(ResolveURI.makeAbsolute(base.getStringValue(), staticBase).toString());
            } catch (URISyntaxException e) {
                throw dynamicError("Invalid base-uri for xsl:evaluate: " + e.getMessage(), "XTDE3160");
            }
        }
    }

    private void setNamespaces(IndependentContext env, XPathContext context, RetainedStaticContext rsc)
            throws XPathException {
        Item nsNode = namespaceContextOp.getChildExpression().evaluateItem(context);
        if (nsNode != null) {
            if (!(nsNode instanceof NodeInfo)) {
                throw dynamicError("The namespace-context of xsl:evaluate must be a node", "XTTE3165");
            }
            InscopeNamespaceResolver resolver = new InscopeNamespaceResolver((NodeInfo) nsNode);
            env.setNamespaceResolver(resolver);
            String defaultNs = resolver.getURIForPrefix("", true);
            env.setDefaultElementNamespace(defaultNs == null ? "" : defaultNs);
        } else {
            if (rsc != null) {
                env.setNamespaceResolver(rsc);
            }
            env.setDefaultElementNamespace(defaultXPathNamespace);
        }
        env.setDefaultFunctionNamespace(NamespaceConstant.FN);
    }

    private MapItem evaluateMap(Operand op, XPathContext context, String code) throws XPathException {
        Item item = op.getChildExpression().evaluateItem(context);
        if (item != null && !(item instanceof MapItem)) {
            throw dynamicError("The " + (op == optionsOp ? "saxon:options" : "with-params")
                                       + " value of xsl:evaluate must be a map", code);
        }
        return (MapItem) item;
    }

    private static boolean isTrue(String value) {
        return value.equals("yes") || value.equals("true") || value.equals("1");
    }

    private Expression compileTarget(String exprText, IndependentContext env, SlotManager frame, boolean noContextItem)
            throws XPathException {
        try {
            Expression exp = ExpressionTool.make(exprText, env, 0, Token.EOF, null);
            ExpressionVisitor visitor = ExpressionVisitor.make(env);
            RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.EVALUATE_RESULT, exprText, 0);
            exp = env.getConfiguration().getTypeChecker(false).staticTypeCheck(exp, requiredType, role, visitor);
            ContextItemStaticInfo cit = env.getConfiguration().makeContextItemStaticInfo(
                    AnyItemType.getInstance(), noContextItem);
            exp = exp.typeCheck(visitor, cit);
            exp = exp.optimize(visitor, cit);
            int slots = ExpressionTool.allocateSlots(exp, frame.getNumberOfVariables(), frame);
            if (slots > frame.getNumberOfVariables()) {
                frame.setNumberOfVariables(slots);
            }
            return exp;
        } catch (XPathException e) {
            if (!e.isTypeError()) {
                XPathException err = new XPathException(
                        "Static error in XPath expression supplied to xsl:evaluate: " + e.getMessage(), "XTDE3160");
                err.setLocation(getLocation());
                throw err;
            }
            throw e;
        }
    }

    private XPathException dynamicError(String message, String code) {
        XPathException err = new XPathException(message, code);
        err.setLocation(getLocation());
        return err;
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("evaluate", this);
        out.emitAttribute("as", requiredType.toExportString());
        if (!defaultXPathNamespace.isEmpty()) {
            out.emitAttribute("dxns", defaultXPathNamespace);
        }
        out.setChildRole("xpath");
        xpathOp.getChildExpression().export(out);
        out.setChildRole("cxt");
        contextItemOp.getChildExpression().export(out);
        out.setChildRole("baseUri");
        baseUriOp.getChildExpression().export(out);
        out.setChildRole("nsCxt");
        namespaceContextOp.getChildExpression().export(out);
        out.setChildRole("sa");
        schemaAwareOp.getChildExpression().export(out);
        out.setChildRole("wp");
        dynamicParamsOp.getChildExpression().export(out);
        out.setChildRole("options");
        optionsOp.getChildExpression().export(out);
        WithParam.exportParameters(actualParams, out, false);
        out.endElement();
    }

}
