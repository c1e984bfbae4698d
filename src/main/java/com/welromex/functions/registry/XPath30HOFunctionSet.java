package com.welromex.functions.registry;

import com.welromex.functions.hof.CurriedFunction;
import com.welromex.functions.hof.FunctionLiteral;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XPath30FunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * The XPath 3.0 function library with the higher-order functions that the host library leaves
 * out: for-each, filter, fold-left, fold-right, for-each-pair, function-lookup, function-name and
 * function-arity. Subclasses add them to the other function libraries of the host in the same way.
 */
public class XPath30HOFunctionSet extends BuiltInFunctionSet {

    private static final XPath30HOFunctionSet THE_INSTANCE = new XPath30HOFunctionSet(XPath30FunctionSet.getInstance(), false);

    /**
     * Get the singleton instance
     *
     * @return the XPath 3.0 function library with higher-order functions
     */
    public static XPath30HOFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Create a function library holding the functions of a host library plus the higher-order
     * functions
     *
     * @param base the host library whose functions are included
     * @param xpath31 true to add the higher-order functions of XPath 3.1 too (sort#3, apply)
     */
    protected XPath30HOFunctionSet(BuiltInFunctionSet base, boolean xpath31) {
        importFunctionSet(base);
        int hof30 = XPATH30 | HOF;
        SpecificFunctionType itemToAny = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.ANY_SEQUENCE);

        register("for-each", 2, ForEach.class, AnyItemType.getInstance(), STAR, hof30, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(1, itemToAny, ONE, null);

        register("filter", 2, Filter.class, AnyItemType.getInstance(), STAR, hof30, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(1, new SpecificFunctionType(new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN), ONE, null);

        register("fold-left", 3, FoldLeft.class, AnyItemType.getInstance(), STAR, hof30, 0)
                .arg(0, AnyItemType.getInstance(), STAR, null)
                .arg(1, AnyItemType.getInstance(), STAR, null)
                .arg(2, new SpecificFunctionType(
                        new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM}, SequenceType.ANY_SEQUENCE), ONE, null);

        register("fold-right", 3, FoldRight.class, AnyItemType.getInstance(), STAR, hof30, 0)
                .arg(0, AnyItemType.getInstance(), STAR, null)
                .arg(1, AnyItemType.getInstance(), STAR, null)
                .arg(2, new SpecificFunctionType(
                        new SequenceType[]{SequenceType.SINGLE_ITEM, SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE), ONE, null);

        register("for-each-pair", 3, ForEachPair.class, AnyItemType.getInstance(), STAR, hof30, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(1, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(2, new SpecificFunctionType(
                        new SequenceType[]{SequenceType.SINGLE_ITEM, SequenceType.SINGLE_ITEM}, SequenceType.ANY_SEQUENCE), ONE, null);

        register("function-lookup", 2, FunctionLookup.class, AnyFunctionType.getInstance(), OPT, hof30,
                DEPENDS_ON_STATIC_CONTEXT | LATE | FOCUS)
                .arg(0, BuiltInAtomicType.QNAME, ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, ONE, null);

        register("function-name", 1, FunctionName.class, BuiltInAtomicType.QNAME, OPT, hof30, 0)
                .arg(0, AnyFunctionType.getInstance(), ONE, null);

        register("function-arity", 1, FunctionArity.class, BuiltInAtomicType.INTEGER, ONE, hof30, 0)
                .arg(0, AnyFunctionType.getInstance(), ONE, null);

        if (xpath31) {
            XPath31HOFunctionSet.registerXPath31Functions(this);
        }
    }

    /**
     * Register a function (for the XPath 3.1 additions made by the subclass)
     */
    Entry registerFunction(String name, int arity, Class<? extends SystemFunction> implementation,
                           ItemType itemType, int cardinality, int applicability, int properties) {
        return register(name, arity, implementation, itemType, cardinality, applicability, properties);
    }

    /**
     * Bind a function call; a call on function-lookup keeps the static context of the call, whose
     * functions are the ones it looks up
     */
    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons) {
        Expression call = super.bind(functionName, staticArgs, env, reasons);
        if (call instanceof SystemFunctionCall && ((SystemFunctionCall) call).getTargetFunction() instanceof FunctionLookup) {
            ((FunctionLookup) ((SystemFunctionCall) call).getTargetFunction()).staticContext = env;
        }
        return call;
    }

    /**
     * Call a function item with one argument
     */
    static Sequence<?> call1(Function f, XPathContext context, Sequence<?> arg) throws XPathException {
        return CurriedFunction.callFunction(f, context, new Sequence[]{arg});
    }

    /**
     * fn:for-each($seq, $action): the concatenated results of applying $action to each item
     */
    public static class ForEach extends SystemFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Function action = (Function) args[1].head();
            List<Item> result = new ArrayList<>();
            SequenceIterator<?> iter = args[0].iterate();
            Item item;
            while ((item = iter.next()) != null) {
                call1(action, context, item).iterate().forEachOrFail(result::add);
            }
            return new SequenceExtent(result);
        }
    }

    /**
     * fn:filter($seq, $f): the items for which $f returns true, in order
     */
    public static class Filter extends SystemFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Function test = (Function) args[1].head();
            List<Item> result = new ArrayList<>();
            SequenceIterator<?> iter = args[0].iterate();
            Item item;
            while ((item = iter.next()) != null) {
                Sequence<?> r = call1(test, context, item);
                Item b = r.head();
                if (!(b instanceof BooleanValue) || SequenceTool.getLength(r) != 1) {
                    throw new XPathException("The function supplied to filter() must return a single xs:boolean",
                            "XPTY0004");
                }
                if (((BooleanValue) b).getBooleanValue()) {
                    result.add(item);
                }
            }
            return new SequenceExtent(result);
        }

        @Override
        public String getStreamerName() {
            return "FilterFn";
        }
    }

    /**
     * fn:fold-left($seq, $zero, $f): applies $f cumulatively to the items from left to right
     */
    public static class FoldLeft extends SystemFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Function f = (Function) args[2].head();
            Sequence<?> acc = args[1].iterate().materialize();
            SequenceIterator<?> iter = args[0].iterate();
            Item item;
            while ((item = iter.next()) != null) {
                acc = CurriedFunction.callFunction(f, context, new Sequence[]{acc, item}).iterate().materialize();
            }
            return acc;
        }
    }

    /**
     * fn:fold-right($seq, $zero, $f): applies $f cumulatively to the items from right to left
     */
    public static class FoldRight extends SystemFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Function f = (Function) args[2].head();
            Sequence<?> acc = args[1].iterate().materialize();
            List<Item> items = new ArrayList<>();
            args[0].iterate().forEachOrFail(items::add);
            for (int i = items.size() - 1; i >= 0; i--) {
                acc = CurriedFunction.callFunction(f, context, new Sequence[]{items.get(i), acc}).iterate().materialize();
            }
            return acc;
        }
    }

    /**
     * fn:for-each-pair($seq1, $seq2, $action): $action applied to the items at the same position
     * of both sequences, up to the length of the shorter one
     */
    public static class ForEachPair extends SystemFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            Function action = (Function) args[2].head();
            List<Item> result = new ArrayList<>();
            SequenceIterator<?> iter0 = args[0].iterate();
            SequenceIterator<?> iter1 = args[1].iterate();
            while (true) {
                Item a = iter0.next();
                Item b = a == null ? null : iter1.next();
                if (b == null) {
                    break;
                }
                CurriedFunction.callFunction(action, context, new Sequence[]{a, b}).iterate().forEachOrFail(result::add);
            }
            return new SequenceExtent(result);
        }
    }

    /**
     * fn:function-lookup($name, $arity): the function with that name and arity in the static
     * context of the call, or the empty sequence. A focus-dependent function gets the focus of
     * the call; where the focus is absent, the function is returned and a call on it raises
     * XPDY0002 (F&amp;O 3.1, 16.1.1).
     */
    public static class FunctionLookup extends SystemFunction {
        private StaticContext staticContext;

        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            StructuredQName name = ((QNameValue) args[0].head()).getStructuredQName();
            long arity = ((IntegerValue) args[1].head()).longValue();
            if (arity < 0 || arity > Integer.MAX_VALUE) {
                return EmptySequence.getInstance();
            }
            StaticContext env = staticContext;
            if (env == null) {
                env = new IndependentContext(context.getConfiguration());
            }
            try {
                Expression ref = FunctionLiteral.makeFunctionReference(
                        env.getFunctionLibrary(), new SymbolicName.F(name, (int) arity), env, new ArrayList<>());
                if (ref == null) {
                    return EmptySequence.getInstance();
                }
                if (context.getContextItem() == null && ref instanceof CurriedFunction.PartialApply) {
                    UserFunctionParameter[] params = new UserFunctionParameter[(int) arity];
                    for (int i = 0; i < params.length; i++) {
                        params[i] = new UserFunctionParameter();
                        params[i].setRequiredType(SequenceType.ANY_SEQUENCE);
                    }
                    Expression body = new ErrorExpression("The context item for "
                            + name.getDisplayName() + "#" + arity + " is absent", "XPDY0002", false);
                    return FunctionLiteral.makeInlineFunction(name, params, SequenceType.ANY_SEQUENCE, body, null, env).getValue();
                }
                ContextItemStaticInfo focus = context.getContextItem() == null
                        ? ContextItemStaticInfo.ABSENT
                        : context.getConfiguration().makeContextItemStaticInfo(AnyItemType.getInstance(), true);
                ref.setRetainedStaticContext(env.makeRetainedStaticContext());
                ref = ref.typeCheck(ExpressionVisitor.make(env), focus);
                return ref.evaluateItem(context);
            } catch (XPathException e) {
                return EmptySequence.getInstance();
            }
        }
    }

    /**
     * fn:function-name($func): the name of the function, or the empty sequence if it is anonymous
     */
    public static class FunctionName extends SystemFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            StructuredQName name = ((Function) args[0].head()).getFunctionName();
            return name == null ? EmptySequence.getInstance() : new QNameValue(name, BuiltInAtomicType.QNAME);
        }
    }

    /**
     * fn:function-arity($func): the arity of the function
     */
    public static class FunctionArity extends SystemFunction {
        @Override
        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            return Int64Value.makeIntegerValue(((Function) args[0].head()).getArity());
        }
    }
}
