/*
 * Compiles an XPath expression or pattern string at run time and returns a map whose "expr" entry
 * is the compiled expression exported as an XML tree and whose "type" entry is its static type as
 * a string. call builds an IndependentContext from the options map (namespaces, typed global
 * variables, local variables with fixed slot numbers, compatibility and catch modes). It then
 * assembles a function library from the calling package's libraries plus any declared global
 * functions, and parses and type-checks the text. setSlots then walks the tree, turning references
 * to declared globals into GlobalVariableReference nodes via asGlobalReference and numbering
 * still-unnumbered local bindings above the highest supplied local slot.
 */
package com.welromex.ee.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.FunctionItemLibrary;
import com.welromex.functions.registry.XPath31HOFunctionSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.style.PublicStylesheetFunctionLibrary;
import net.sf.saxon.style.StylesheetFunctionLibrary;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.VisibilityProvenance;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Implementation of the Welromex extension function saxon:compile-XPath
 */
public class CompileXPath extends SystemFunction {

    /**
     * Default namespace of the exported expression tree, and the namespace in which the arg
     * children of global function declarations are matched.
     */
    private static final String exportURI = "http://ns.welromex.com/xslt/export";

    /**
     * The three arguments are the expression text, an options map and a map of outer local
     * variables; options is dereferenced without a null check, so the second argument must supply
     * a map, while an empty third argument is tolerated below.
     */
    @Override
    public MapItem call(XPathContext context, Sequence[] arguments) throws XPathException {
        Controller controller = context.getController();
        Configuration configuration = controller.getConfiguration();
        AtomicValue content = (AtomicValue) arguments[0].head();
        MapItem options = (MapItem) arguments[1].head();
        MapItem locals = (MapItem)arguments[2].head();
        StringValue type = (StringValue) options.get(new StringValue("type"));
        String exprText = content.getStringValue();

        // Warnings raised while compiling go to the controller, prefixed with the expression text
        // so that the message shows which dynamic expression produced them.
        IndependentContext env = new IndependentContext(configuration) {
            @Override
            public void issueWarning(String s, Location locator) {
                String message = "In dynamic expression {" + exprText + "}: " + s;
                context.getController().warning(message, null, null);
            }
        };

        BooleanValue backwards = (BooleanValue) options.get(new StringValue("backwardCompatibility"));
        // An absent option counts as false, as it does for inCatch below.
        env.setBackwardsCompatibilityMode(backwards != null && backwards.getBooleanValue());

        BooleanValue inCatchVal = (BooleanValue) options.get(new StringValue("inCatch"));
        boolean inCatch = (inCatchVal != null) && inCatchVal.getBooleanValue();

        StringValue contextType = (StringValue) options.get(new StringValue("context-type"));
        // Type checking below treats the context item as any item.
        ItemType contextItemType = AnyItemType.getInstance();

        MapItem namespaces = (MapItem) options.get(new StringValue("namespaces"));
        // Keys are prefixes and values are URIs; the value "~" asks for the conventional URI of
        // that prefix, and if none is known only the prefixes map and array fall back to the
        // function namespaces; any other unresolved prefix is a static error.
        if (namespaces != null) {
            AtomicIterator keys = namespaces.keys();
            AtomicValue key;

            while ((key = keys.next()) != null) {
                String prefix = key.getStringValue();
                String uri = namespaces.get(key).getStringValue();
                if (uri.equals("~")) {
                    uri = NamespaceConstant.getUriForConventionalPrefix(prefix);
                }
                if (uri == null) {
                    switch (prefix) {
                        case "map":
                            uri = NamespaceConstant.MAP_FUNCTIONS;
                            break;
                        case "array":
                            uri = NamespaceConstant.ARRAY_FUNCTIONS;
                            break;
                        default:
                            throw new XPathException("Unknown URI for defaulted prefix " + prefix);
                    }
                }
                env.declareNamespace(prefix, uri);
            }
        }

        MapItem globals = (MapItem) options.get(new StringValue("globals"));
        ArrayList<String> knownGlobals = new ArrayList<String>();

        // Each key is a Clark name. Each value is a node whose sType attribute gives the declared
        // type, which makeType narrows to either exactly one map or any sequence. The names are
        // stored in Q{uri}local form for the string match in asGlobalReference.
        if (globals != null) {
            AtomicIterator keys = globals.keys();
            AtomicValue key;

            while ((key = keys.next()) != null) {
                // Stored as an EQName so that asGlobalReference can match by string; for example
                // the Clark name "{urn:x}v" is recorded as "Q{urn:x}v", and a name in no
                // namespace, "v", as "Q{}v".
                knownGlobals.add(StructuredQName.fromClarkName(key.getStringValue()).getEQName());
                NodeInfo n = (NodeInfo) globals.get(key);
                String t = n.getAttributeValue("", "sType");
                XPathVariable v = env.declareVariable(StructuredQName.fromClarkName(key.getStringValue()));
                v.setRequiredType(makeType(t));
            }
        }

        // The standard error variables are declared whether or not inCatch is set, so references
        // to them always resolve during parsing.
        for (StructuredQName errorVariable : StandardNames.errorVariables) {
            env.declareVariable(errorVariable);
        }

        // Tracks the highest slot among the supplied locals; setSlots numbers new internal
        // bindings from maxSlot + 1, so with no locals the first internal slot is 1.
        int maxSlot = 0;
        if (locals != null) {
            AtomicIterator keys = locals.keys();
            AtomicValue key;

            while ((key = keys.next()) != null) {
                // Each value is a sequence whose second item is the slot number and whose third
                // item is the type string; for example (…, 3, "map(*)") gives slot 3 and a type of
                // exactly one map, and raises maxSlot to at least 3.
                SequenceExtent s = (SequenceExtent) locals.get(key);
                String st = s.itemAt(2).getStringValue();
                int slot = (int)((Int64Value) s.itemAt(1)).longValue();
                if (slot > maxSlot) {
                    maxSlot = slot;
                }
                XPathVariable v = env.declareVariable(StructuredQName.fromClarkName(key.getStringValue()));
                v.setSlotNumber(slot);
                v.setRequiredType(makeType(st));
            }
        }

        FunctionLibraryList libraryList = new FunctionLibraryList();
        // Local library of UserFunction objects keyed by SymbolicName.F, i.e. name plus arity;
        // isAvailable, bind and getFunctionItem all resolve through the same lib map that
        // addFunction fills.
        class UserFunctionLibrary extends ExecutableFunctionLibrary implements FunctionItemLibrary {
            UserFunctionLibrary() {
                super(configuration);
            }
            HashMap lib = new HashMap();
            @Override
            public boolean isAvailable(SymbolicName.F functionName) {
                return lib.containsKey(functionName);
            }

            @Override
            public Expression bind(final SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons) {
                // Gives the looked-up function one ANY_SEQUENCE parameter per static argument,
                // replacing any parameter types set when it was declared, and returns a
                // UserFunctionCall that carries only the arguments and the function name.
                UserFunction fn = (UserFunction)lib.get(functionName);
                UserFunctionParameter[] params = new UserFunctionParameter[staticArgs.length];
                int i = 0;
                for (Expression s : staticArgs) {
                    UserFunctionParameter p = new UserFunctionParameter();
                    p.setRequiredType(SequenceType.ANY_SEQUENCE);
                    params[i++] = p;
                }
                fn.setParameterDefinitions(params);
                UserFunctionCall call = new UserFunctionCall();
                call.setArguments(staticArgs);
                call.setFunctionName(functionName.getComponentName());
                return call;
            }

            @Override
            public FunctionLibrary copy() {
                return null;
            }

            @Override
            public void addFunction(UserFunction fn) {
                // Keying by name and arity lets functions of one name with different arities
                // coexist; a second function with the same name and arity replaces the first.
                lib.put(new SymbolicName.F(fn.getFunctionName(), fn.getArity()), fn);
            }

            public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
                return (Function) lib.get(functionName);
            }
        }
        ExecutableFunctionLibrary userFunctionLibrary = new UserFunctionLibrary();

        // Rebuilds the calling package's library list in order: the core fn built-in set is
        // replaced, at its position, by the higher-order, XSLT 3.0 and vendor function sets;
        // stylesheet and executable libraries are wrapped in PublicStylesheetFunctionLibrary; all
        // others are added as they are. The cast requires the configuration to be an
        // EnterpriseConfiguration.
        FunctionLibraryList packageLibraries = ((StylesheetPackage) getRetainedStaticContext().getPackageData()).getFunctionLibrary();
        for (FunctionLibrary lib : packageLibraries.getLibraryList()) {
            if (lib instanceof BuiltInFunctionSet  &&
                    (((BuiltInFunctionSet) lib).getNamespace().equals(NamespaceConstant.FN))) {
                libraryList.addFunctionLibrary(XPath31HOFunctionSet.getInstance());
                libraryList.addFunctionLibrary(XSLT30FunctionSet.getInstance());
                libraryList.addFunctionLibrary(new VendorFunctionSetEE((EnterpriseConfiguration) configuration));
            } else if (lib instanceof StylesheetFunctionLibrary || lib instanceof ExecutableFunctionLibrary) {
                libraryList.addFunctionLibrary(new PublicStylesheetFunctionLibrary(lib));
            } else {
                libraryList.addFunctionLibrary(lib);
            }
        }

        MapItem globalFunctions = (MapItem) options.get(new StringValue("globalFunctions"));

        // This parser and the separate parseContext are used only to read the "as" types of global
        // functions, so those type strings see the namespaces of a fresh context, not the ones
        // declared in env.
        XPathParser parser = configuration.newExpressionParser("XP", false, 31);
        StaticContext parseContext = new IndependentContext(configuration);

        if (globalFunctions != null) {
            // Matches element children (node kind 1) named arg in the export namespace.
            NameTest argTest = new NameTest(1, exportURI, "arg", configuration.getNamePool());

            // If there are global functions, then surgically add declarations of them using a UserFunction
            StylesheetPackage sheet = new StylesheetPackage(configuration);
            AtomicIterator keys = globalFunctions.keys();
            AtomicValue key;

            while ((key = keys.next()) != null) {
                // Each key has the form "clarkName#arity", for example "{urn:x}f#2", which splits
                // into the name and arity 2; the value is a node whose parent is the declaration
                // element, read for its "as" result type and its arg children.
                String nameArity = key.getStringValue();
                NodeInfo decl = (NodeInfo) globalFunctions.get(key);
                decl = decl.getParent();
                SequenceType reqType = SequenceType.ANY_SEQUENCE;
                String rType = decl.getAttributeValue("", "as");
                if (rType != null) {
                    reqType = parser.parseSequenceType(rType, parseContext);
                }

                AxisIterator iter = decl.iterateAxis(AxisInfo.CHILD, argTest);

                String[] parts = nameArity.split("#");
                int arity = Integer.parseInt(parts[1]);
                SymbolicName.F functionName = new SymbolicName.F(StructuredQName.fromClarkName(parts[0]), arity);
                UserFunction fn = new UserFunction();
                fn.setFunctionName(functionName.getComponentName());

                NodeInfo mod = decl.getParent();

                // A component in a fresh package is attached so that the function has a declaring
                // component with public visibility.
                Component component = Component.makeComponent(fn, Visibility.PUBLIC, VisibilityProvenance.DEFAULTED, sheet, sheet);
                fn.setDeclaringComponent(component);

                fn.setResultType(reqType);
                fn.setBody(new StringLiteral("BODY("+nameArity + ")"));
                NodeInfo arg;
                // The array is sized from the arity in the key, so each arg child fills one entry
                // in document order; more arg children than the arity would overrun it, while
                // fewer leave trailing entries null.
                UserFunctionParameter[] params = new UserFunctionParameter[arity];
                int i = 0;
                while ((arg = iter.next()) != null) {
                    UserFunctionParameter p = new UserFunctionParameter();
                    String name = arg.getAttributeValue("", "name");
                    reqType = SequenceType.ANY_SEQUENCE;
                    rType = arg.getAttributeValue("", "as");
                    if (rType != null) {
                        reqType = parser.parseSequenceType(rType, parseContext);
                    }
                    p.setRequiredType(reqType);
                    p.setVariableQName(StructuredQName.fromEQName(name));
                    params[i++] = p;
                }
                fn.setParameterDefinitions(params);
                // The stack frame gets one slot per arg child actually read.
                fn.setStackFrameMap(new SlotManager(i));
                userFunctionLibrary.addFunction(fn);
            }
        }

        // Added after the package libraries, so it comes last in the list.
        libraryList.addFunctionLibrary(userFunctionLibrary);

        env.setFunctionLibrary(libraryList);

        Expression expr;
        try {
            // The "pattern" type parses the text as an XSLT pattern; otherwise it is parsed as an
            // XPath expression from character 0 to the end of the string. In both cases static
            // errors are rethrown with code XTDE3160 and the expression text.
            if (type != null && "pattern".equals(type.getStringValue())) {
                expr = Pattern.make(exprText, env, null);
            } else {
                expr = make(exprText, env, 0, 0, null, inCatch);
            }

        } catch (XPathException e) {
            XPathException err = new XPathException("Static error in XPath expression supplied to saxon:compile-XPath: " + e.getMessage() + ". Expression: {" + exprText + "}");
            err.setErrorCode("XTDE3160");
            throw err;
        }

        ExpressionVisitor visitor = new ExpressionVisitor(configuration);
        visitor.setStaticContext(env);
        // Type checking must come before setSlots, which reads static types when it creates local
        // bindings.
        expr = expr.typeCheck(visitor, new ContextItemStaticInfo(contextItemType, false) );

        HashMap<StructuredQName, LocalVariableBinding> internalSlotMap = new HashMap<StructuredQName, LocalVariableBinding>();
        // The returned expression may itself differ from the input when the whole expression is a
        // reference to a declared global.
        expr = setSlots(expr, knownGlobals, internalSlotMap, maxSlot + 1);

        // Convert the result to an XML tree

        Builder b = controller.makeBuilder();
        // The export is written through a builder, so the first child of the built root is the
        // element for the whole expression; the static type string is taken from the same checked
        // expression.
        b.setTiming(false);
        ExpressionPresenter out = new ExpressionPresenter(configuration, b);
        out.setDefaultNamespace(exportURI);
        expr.export(out);
        NodeInfo node = b.getCurrentRoot().iterateAxis(AxisInfo.CHILD).next();
        StringValue st = new StringValue(expr.getStaticType().toExportString());
        // initialPut fills the newly created map in place before it is returned.
        HashTrieMap result = new HashTrieMap();
        result.initialPut(new StringValue("expr"), node);
        result.initialPut(new StringValue("type"), st);
        return result;

    }

    /**
     * Attempt to make a SequenceType from a type string. Only map types are recognized at present.
     * @param type a string representing a SequenceType
     * @return a single map for map types, otherwise SequenceType.ANY_SEQUENCE
     */

    private SequenceType makeType(String type) {
        // Only the type's prefix is inspected: "map(xs:string, item())" yields exactly one map of
        // any map type, while "xs:integer*" or "element(x)" yield any sequence.
        SequenceType result = SequenceType.ANY_SEQUENCE;
        if (type.startsWith("map(")) {
            result = new SequenceType(MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE);
        }
        return result;
    }


    /**
     * Make an expression by parsing a source string
     *
     *
     * @param expression   the expression (as a string)
     * @param env          the static context for the expression
     * @param start        position of the first character to be considered
     * @param terminator   the token that marks the end of the expression, for example 'in' or 'return' or
     *                     ')'; the value Token.EOF is used to represent the end of the string.
     * @param codeInjector a code injector (allowing instruction to be inserted into the
     *                     expression tree); may be null
     * @param inCatch      true if the expression is to be parsed as if within a catch clause
     * @return the resulting expression
     * @throws XPathException if any syntax or static errors occurred
     */

    public static Expression make(String expression, StaticContext env, int start, int terminator,
                                  CodeInjector codeInjector, boolean inCatch) throws XPathException {
        // The parser's language level follows the static context; call always passes 0 as start
        // and terminator and no code injector.
        int languageLevel = env.getXPathVersion();
        XPathParser parser = env.getConfiguration().newExpressionParser("XP", false, languageLevel);
        if (inCatch) {
            parser.setCatchDepth(1);
        }
        if (codeInjector != null) {
            parser.setCodeInjector(codeInjector);
        }
        // A terminator of -1 is treated the same as 0.
        if (terminator == -1) {
            terminator = (short)0;
        }
        Expression exp = parser.parse(expression, start, terminator, env);
        // The retained static context is set on every node of the tree before simplification, so
        // nodes built during simplify can inherit it.
        ExpressionTool.setDeepRetainedStaticContext(exp, env.makeRetainedStaticContext());
        exp = exp.simplify();
        return exp;
    }

    /**
     * Recursive walk that fixes up the tree produced by type checking. A let, for or quantified
     * binding whose slot is still -999 gets nextSlot and is recorded by name in internalSlotMap,
     * and a later binding with the same name replaces the entry. A local reference whose binding
     * is still -999 is re-bound to the recorded binding of that name. Each child is processed with
     * the nextSlot value reached at this node.
     */
    private Expression setSlots(Expression expr, ArrayList<String> globals, HashMap<StructuredQName, LocalVariableBinding> internalSlotMap, int nextSlot) {

        // Replace global variable references by GlobalVariableRef expressions
        Expression possible = asGlobalReference(expr, globals);
        // Handles the case where the expression itself is a global reference; child operands are
        // handled in the loop below by replacing them inside their parent.
        if (possible != null) {
            return possible;
        }

        // Tidy up the slot numbers for local variables

        if (expr instanceof LetExpression) {
            LetExpression le = (LetExpression) expr;
            if (le.getLocalSlotNumber() == -999) {
                StructuredQName name = le.getVariableQName();
                LocalVariableBinding b = new LocalVariableBinding(name, le.getStaticType());
                b.setSlotNumber(nextSlot);
                le.setSlotNumber(nextSlot);
                internalSlotMap.put(name, b);
                nextSlot += 1;
            }
        }

        if (expr instanceof ForExpression) {
            ForExpression f = (ForExpression) expr;
            if (f.getLocalSlotNumber() == -999) {
                StructuredQName name = f.getVariableQName();
                LocalVariableBinding b = new LocalVariableBinding(name, f.getStaticType());
                b.setSlotNumber(nextSlot);
                f.setSlotNumber(nextSlot);
                internalSlotMap.put(name, b);
                nextSlot += 1;

            }
        }

        if (expr instanceof QuantifiedExpression) {
            QuantifiedExpression qe = (QuantifiedExpression) expr;
            if (qe.getLocalSlotNumber() == -999) {
                StructuredQName name = qe.getVariableQName();
                LocalVariableBinding b = new LocalVariableBinding(name, qe.getStaticType());
                b.setSlotNumber(nextSlot);
                qe.setSlotNumber(nextSlot);
                internalSlotMap.put(name, b);
                nextSlot += 1;
            }
        }

        if (expr instanceof LocalVariableReference) {
            LocalVariableReference lvr = (LocalVariableReference) expr;
            if (lvr.getBinding().getLocalSlotNumber() == -999) {
                StructuredQName name = lvr.getVariableName();
                lvr.fixup(internalSlotMap.get(name));
            }
        }

        Iterable<Operand> ops = expr.operands();
        for (Operand o : ops) {
            Expression e = o.getChildExpression();
            // A child that is a reference to a declared global is swapped in place through its
            // Operand, because the recursive call's return value is not stored.
            possible = asGlobalReference(e, globals);
            if (possible != null) {
                o.setChildExpression(possible);
            } else {
                setSlots(e, globals, internalSlotMap, nextSlot);
            }
        }
        return expr;
    }

    /**
     * Returns a new GlobalVariableReference carrying the original retained static context when the
     * reference names a declared global, or null for any other expression.
     */
    private Expression asGlobalReference(Expression expr, ArrayList<String> globals) {
        if (expr instanceof VariableReference) {
            String n = ((VariableReference) expr).getEQName();
            // Normalises to the Q{uri}local form used for knownGlobals, so "v" becomes "Q{}v"
            // before the lookup.
            if (! n.startsWith("Q{") ) {
                n = "Q{}" + n;
            }
            if (globals.contains(n)) {
                GlobalVariableReference g = new GlobalVariableReference(((VariableReference) expr).getVariableName());
                g.setRetainedStaticContext(expr.getRetainedStaticContext());
                return g;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
