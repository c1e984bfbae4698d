/*
 * Defines the ixsl function library as one shared BuiltInFunctionSet: the constructor registers
 * each name, arity and signature, and binds each name to one of four SystemFunction classes. Only
 * source, call and eval do work here; every other registered name goes to Stub, which raises an
 * error when called. Call and Eval share one lazily created script engine through obtainEngine,
 * and move values across the boundary with convertToJavaScript and convertFromJavaScript.
 * ScheduleActionFn receives its action expression unevaluated, loads the listed documents, then
 * evaluates the action.
 */
package com.welromex.ee.extfn.js;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

public class IXSLFunctionSet extends BuiltInFunctionSet {

    /**
     * Created eagerly when the class loads, so init has already run before getInstance can return
     * it; the private constructor means no other instance is made.
     */
    private static IXSLFunctionSet THE_INSTANCE = new IXSLFunctionSet();

    public static IXSLFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private IXSLFunctionSet() {
        init();
    }

    private void init() {

        // Each register call gives name, arity, implementing class, result type and result
        // cardinality, followed by two numbers passed as they stand; each chained arg call
        // declares one parameter by position, type and cardinality.
        register("page", 0, Stub.class, NodeKindTest.DOCUMENT, OPT, 0, 8704);

        register("source", 0, Source.class, AnyItemType.getInstance(), OPT, 0, 512);

        register("window", 0, Stub.class, AnyItemType.getInstance(), OPT, 0, 512);

        register("query-params", 0, Stub.class, MapType.ANY_MAP_TYPE, ONE, 0, 8704);

        register("event", 0, Stub.class, AnyItemType.getInstance(), OPT, 0, 8704);

        register("location", 0, Stub.class, AnyItemType.getInstance(), OPT, 0, 8704);

        register("style", 1, Stub.class, AnyItemType.getInstance(), OPT, 0, 8704)
                .arg(0, AnyItemType.getInstance(), OPT, null);

        register("get", 2, Stub.class, AnyItemType.getInstance(), STAR, 0, 8704)
                .arg(0, AnyItemType.getInstance(), OPT, null)
                .arg(1, BuiltInAtomicType.STRING, ONE, null);

        register("call", 3, Call.class, AnyItemType.getInstance(), OPT, 0, 8704)
                .arg(0, AnyItemType.getInstance(), ONE, null)
                .arg(1, BuiltInAtomicType.STRING, ONE, null)
                .arg(2, ArrayItemType.getInstance(), ONE, null);

        register("eval", 1, Eval.class, AnyItemType.getInstance(), STAR, 0, 8704)
                .arg(0, BuiltInAtomicType.STRING, ONE, null);

        register("apply", 2, Stub.class, AnyItemType.getInstance(), OPT, 0, 8704)
                .arg(0, AnyItemType.getInstance(), ONE, null)
                .arg(1, ArrayItemType.getInstance(), ONE, null);

        // schedule-action is registered twice, with arity 3 and 4; the fourth argument is an
        // optional map, and IXSLScheduleAction picks the arity by whether http-request is present.
        register("schedule-action", 3, Stub.class, AnyItemType.getInstance(), STAR, 0, 8704)
                .arg(0, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, OPT, null)
                .arg(2, AnyItemType.getInstance(), STAR, null);

        register("schedule-action", 4, Stub.class, AnyItemType.getInstance(), STAR, 0, 8704)
                .arg(0, BuiltInAtomicType.INTEGER, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, OPT, null)
                .arg(2, AnyItemType.getInstance(), STAR, null)
                .arg(3, MapType.ANY_MAP_TYPE, OPT, null);

        register("set-attribute", 2, Stub.class, AnyItemType.getInstance(), STAR, 0, 31236)
            .arg(0, BuiltInAtomicType.STRING, ONE, null)
            .arg(1, BuiltInAtomicType.STRING, ONE, null);

        register("remove-attribute", 2, Stub.class, AnyItemType.getInstance(), OPT, 0, 31236)
            .arg(0, BuiltInAtomicType.STRING, ONE, null)
            .arg(1, BuiltInAtomicType.STRING, ONE, null);

        register("set-property", 3, Stub.class, AnyItemType.getInstance(), OPT, 0, 31236)
            .arg(0, BuiltInAtomicType.STRING, ONE, null)
            .arg(1, AnyItemType.getInstance(), OPT, null)
            .arg(2, AnyItemType.getInstance(), ONE, null);

        register("set-style", 3, Stub.class, AnyItemType.getInstance(), OPT, 0, 31236)
                .arg(0, BuiltInAtomicType.STRING, ONE, null)
                .arg(1, BuiltInAtomicType.STRING, OPT, null)
                .arg(2, AnyItemType.getInstance(), ONE, null);
    }

    public String getNamespace() {
        return "http://welromex.com/ns/interactiveXSLT";
    }

    public String getConventionalPrefix() {
        return "ixsl";
    }

    /**
     * Bound to every registered name except source, call and eval; the error text names the called
     * function, e.g. a call of ixsl:page fails with a message starting "ixsl:page".
     */
    public static class Stub extends SystemFunction {

        public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
            throw new XPathException("ixsl:" + getDetails().name.getLocalPart() + " is available only in Saxon-JS");
        }
    }

    public static class Source extends SystemFunction {
        public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The result is the controller's global context item, the item supplied to the
            // transformation, not the context item at the call site.
            Item<?> source = context.getController().getGlobalContextItem();
            return new ZeroOrOne<>(source);
        }
    }

    public static class ScheduleActionFn extends SystemFunction {

        /**
         * Set by makeFunctionCall from the first argument and used as the location for errors
         * while loading documents in call; it keeps only the location from the most recent
         * makeFunctionCall on this instance.
         */
        Location location;

        public Expression makeFunctionCall(Expression... arguments) {
            // Wrap the action expression so that it is passed unevaluated
            Expression[] copiedArgs = Arrays.copyOf(arguments, arguments.length);
            // Only the copy is changed, so the caller's array stays as passed. call later unwraps
            // the ObjectValue and evaluates the expression itself; copying location info keeps
            // diagnostics for the action at its source position.
            copiedArgs[2] = Literal.makeLiteral(new ObjectValue(arguments[2]));
            ExpressionTool.copyLocationInfo(arguments[2], copiedArgs[2]);
            location = arguments[0].getLocation();
            return super.makeFunctionCall(copiedArgs);
        }

        public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
            final IntegerValue wait = (IntegerValue)arguments[0].head();
            // head() of an empty documents argument yields null, which selects the empty-result
            // branch below.
            final StringValue documents = (StringValue)arguments[1].head();
            final ObjectValue wrappedActionObject = (ObjectValue) arguments[2].head();
            final Expression action = (Expression) wrappedActionObject.getObject();

            if (documents != null) {
                // The documents string is split on whitespace, so "a.xml b.xml" gives two URIs,
                // each resolved against the static base URI and loaded with DocumentFn.makeDoc,
                // possibly on several threads.
                SequenceIterator<StringValue> tokenIter = new Whitespace.Tokenizer(documents.getStringValueCS());
                final String baseURI = getRetainedStaticContext().getStaticBaseUriString();
                final PackageData pd = getRetainedStaticContext().getPackageData();
                final ParseOptions options = context.getConfiguration().getParseOptions();
                final SequenceIterator<NodeInfo> mapped = context.getConfiguration().getMultithreadedItemMappingIterator(
                        tokenIter,
                        token -> DocumentFn.makeDoc(token.getStringValue(), baseURI, pd, options, context, location, false));

                // Materialize sequence
                mapped.materialize();
                // materialize forces every document load to run before the action is evaluated;
                // the action then runs in the caller's context and its results are returned
                // lazily.
                return new LazySequence<>(action.iterate(context));
            }

            // With no documents value the action is never evaluated and the result is empty.
            return EmptySequence.getInstance();
        }
    }

    /**
     * Cached engine shared by Call and Eval, filled by the first successful obtainEngine call and
     * reused afterwards, so globals set by one script stay visible to later calls.
     */
    public static ScriptEngine engine = null;

    public static ScriptEngine obtainEngine() throws XPathException {
        if (engine == null) {
            // Looks the engine up by the name nashorn; if none is installed the lookup yields null
            // and an XPathException is raised, leaving the cache empty so a later call tries
            // again.
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
            if (engine == null) {
                throw new XPathException("Javascript extensions not available (needs Java 8)");
            }
            IXSLFunctionSet.engine = engine;
        }
        return engine;
    }

    public static class Call extends SystemFunction {

        public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
            ScriptEngine engine = obtainEngine();
            // Argument 0 becomes a Java value by the rules of convertToJavaScript and argument 1
            // the method name; argument 2 is declared as an array, so conversion returns a List,
            // which the cast relies on.
            Object target = convertToJavaScript(arguments[0]);
            String method = convertToJavaScript(arguments[1]).toString();
            // The members of the array argument are the method's arguments.
            Object[] args = ((List<?>) convertToJavaScript(arguments[2])).toArray();
            try {
                // ScriptException covers failures inside the script; NoSuchMethodException means
                // the target has no method with this name. A primitive target, such as a string,
                // is first made a script object with the global Object function.
                Object scriptTarget = ((Invocable) engine).invokeFunction("Object", target);
                // Example: target "abc", method "toUpperCase" and an empty array give
                // Object("abc"), then a no-argument toUpperCase call returning "ABC", which comes
                // back as an xs:string.
                Object result = ((Invocable) engine).invokeMethod(scriptTarget, method, args);
                return convertFromJavaScript(result);
            } catch (ScriptException e) {
                throw new XPathException("Failure in ixsl:call(): ", e);
            } catch (NoSuchMethodException e) {
                throw new XPathException("Failure in ixsl:call(): method " + method + " is not defined", e);
            }
        }
    }

    public static class Eval extends SystemFunction {

        public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The script is the string value of the first item of the argument; for "1 + 2" the
            // engine returns a Number, which convertFromJavaScript turns into the double 3.0e0.
            ScriptEngine engine = obtainEngine();
            Object result;
            try {
                // Whatever the script returns is converted to the result sequence.
                result = engine.eval(arguments[0].head().getStringValue());
            } catch (ScriptException e) {
                throw new XPathException("Failure in ixsl:eval(): ", e);
            }
            return convertFromJavaScript(result);
        }
    }

    /**
     * String, Number (as a double) and Boolean map to the matching atomic values. Collections are
     * flattened recursively into one sequence, e.g. a list of "a" and 2.0 becomes ("a", 2.0e0).
     * Anything else, including null, gives an empty sequence.
     */
    private static Sequence<?> convertFromJavaScript(Object result) throws XPathException {
        if (result instanceof String) {
            return new StringValue((String)result);
        } else if (result instanceof Number) {
            return new DoubleValue(((Number)result).doubleValue());
        } else if (result instanceof Boolean) {
            return BooleanValue.get((Boolean)result);
        } else if (result instanceof Collection) {
            List<Item<?>> items = new ArrayList<>();
            // Each element's converted items are appended in order, so an element that converts to
            // an empty sequence adds nothing and a nested collection adds its items directly.
            for (Object val : (Collection)result) {
                SequenceIterator<?> converted = convertFromJavaScript(val).iterate();
                converted.forEachOrFail(items::add);
            }
            return new SequenceExtent<Item<?>>(items);
        } else {
            // only implemented for primitives, not for external objects
            return EmptySequence.getInstance();
        }
    }

    /**
     * Order matters: NumericValue and BooleanValue are also AtomicValues, so the string case must
     * come last. Any other single item (node, map or function) is passed as it is. Any other
     * sequence is converted item by item: empty gives null, one item gives
     * that value, and more give a List, e.g. (1, 2) becomes [1.0, 2.0]; an array gives a List of its
     * converted members.
     */
    private static Object convertToJavaScript(Sequence<?> supplied) throws XPathException {
        if (supplied instanceof NumericValue) {
            return ((NumericValue)supplied).getDoubleValue();
        } else if (supplied instanceof BooleanValue) {
            return ((BooleanValue)supplied).getBooleanValue();
        } else if (supplied instanceof AtomicValue) {
            return ((AtomicValue)supplied).getStringValue();
        } else if (supplied instanceof ArrayItem) {
            List<Object> members = new ArrayList<Object>();
            // Each member is itself a sequence and goes through the general rules, so a member of
            // two items becomes a nested List and an empty member becomes null.
            for (Sequence<?> member : ((ArrayItem)supplied).members()) {
                members.add(convertToJavaScript(member));
            }
            return members;
        } else if (supplied instanceof Item) {
            return supplied;
        } else {
            List<Object> list = new ArrayList<Object>();
            SequenceIterator<?> iter = supplied.iterate();
            // forEachOrFail lets an XPathException from a nested conversion propagate out of the
            // lambda.
            iter.forEachOrFail(next -> list.add(convertToJavaScript(next)));
            if (list.isEmpty()) {
                return null;
            } else if (list.size() > 1) {
                return list;
            } else {
                return list.get(0);
            }
        }
    }


}
