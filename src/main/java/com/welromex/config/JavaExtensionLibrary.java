package com.welromex.config;

import com.welromex.expr.JavaExtensionFunctionCall;
import com.welromex.functions.hof.FunctionItemLibrary;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * The library of reflexive Java extension functions. A function namespace names a Java class:
 * <code>java:java.lang.Math</code> (with the old URI formats also allowed unless strict format
 * is set, for example <code>http://example.com/java.lang.Math</code>), or a URI declared for a
 * class with {@link #declareJavaClass}. The local name, with hyphenated names turned into camel
 * case, names a public method or field; <code>new</code> names a constructor. The first argument
 * of an instance method or field is the target object. The query parameter
 * <code>?void=this</code> on the URI makes a void instance method return its target. The
 * functions are bound while the configuration allows external functions.
 */
public class JavaExtensionLibrary implements FunctionLibrary {

    private final ProfessionalConfiguration config;
    private final Map<String, Class<?>> explicitMappings = new HashMap<>();
    private boolean strictJavaUriFormat = true;

    /**
     * Create the library
     *
     * @param config the configuration
     */
    public JavaExtensionLibrary(ProfessionalConfiguration config) {
        this.config = config;
    }

    /**
     * Bind a namespace URI to a Java class, so that functions in that namespace call its members
     *
     * @param uri the namespace URI
     * @param theClass the class
     */
    public void declareJavaClass(String uri, Class<?> theClass) {
        explicitMappings.put(uri, theClass);
    }

    /**
     * Say whether only the <code>java:</code> URI format is accepted
     *
     * @param strict true to accept only <code>java:classname</code> URIs; false to accept also a
     *               URI whose last path segment is the class name
     */
    public void setStrictJavaUriFormat(boolean strict) {
        strictJavaUriFormat = strict;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName) {
        try {
            Class<?> c = getClassForUri(functionName.getComponentName().getURI());
            return c != null && !findCandidates(c, functionName.getComponentName().getLocalPart(),
                    functionName.getArity()).isEmpty();
        } catch (XPathException e) {
            return false;
        }
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons) {
        StructuredQName name = functionName.getComponentName();
        try {
            Class<?> theClass = getClassForUri(name.getURI());
            if (theClass == null) {
                return null;
            }
            if (!config.getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {
                reasons.add("Calls to Java extension functions are not allowed by the configuration");
                return null;
            }
            List<AccessibleObject> candidates = findCandidates(theClass, name.getLocalPart(), staticArgs.length);
            if (candidates.isEmpty()) {
                reasons.add("No public method, constructor or field " + name.getLocalPart() + " with " +
                        staticArgs.length + " argument(s) in class " + theClass.getName());
                return null;
            }
            AccessibleObject chosen = choose(candidates, staticArgs, env);
            boolean voidAsThis = name.getURI().contains("void=this");
            JavaExtensionFunctionCall call =
                    new JavaExtensionFunctionCall(name, theClass, chosen, staticArgs, voidAsThis, config);
            call.setRetainedStaticContext(env.makeRetainedStaticContext());
            return call;
        } catch (XPathException e) {
            reasons.add(e.getMessage());
            return null;
        }
    }

    /**
     * Get a function item for a Java method, constructor or field
     *
     * @param functionName the function name and arity
     * @param staticContext the static context
     * @return the function item, or null if there is no such Java member
     * @throws XPathException if the function item cannot be built
     */
    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        return FunctionItemLibrary.getFunctionItem(this, functionName, staticContext);
    }

    @Override
    public FunctionLibrary copy() {
        JavaExtensionLibrary copy = new JavaExtensionLibrary(config);
        copy.explicitMappings.putAll(explicitMappings);
        copy.strictJavaUriFormat = strictJavaUriFormat;
        return copy;
    }

    private Class<?> getClassForUri(String uri) throws XPathException {
        Class<?> c = explicitMappings.get(uri);
        if (c != null) {
            return c;
        }
        String className;
        int q = uri.indexOf('?');
        String base = q >= 0 ? uri.substring(0, q) : uri;
        if (base.startsWith("java:")) {
            className = base.substring(5);
        } else if (strictJavaUriFormat) {
            return null;
        } else {
            String s = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
            className = s.substring(s.lastIndexOf('/') + 1);
        }
        if (className.isEmpty()) {
            return null;
        }
        try {
            return config.getDynamicLoader().getClass(className, null, null);
        } catch (XPathException e) {
            return null;
        }
    }

    private static String toCamelCase(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = false;
        for (char ch : name.toCharArray()) {
            if (ch == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(ch) : ch);
                upper = false;
            }
        }
        return sb.toString();
    }

    private static List<AccessibleObject> findCandidates(Class<?> theClass, String localName, int arity) {
        List<AccessibleObject> candidates = new ArrayList<>();
        if (!Modifier.isPublic(theClass.getModifiers())) {
            return candidates;
        }
        if ("new".equals(localName)) {
            for (Constructor<?> c : theClass.getConstructors()) {
                if (c.getParameterCount() == arity && !Modifier.isAbstract(theClass.getModifiers())) {
                    candidates.add(c);
                }
            }
            return candidates;
        }
        String name = toCamelCase(localName);
        for (Method m : theClass.getMethods()) {
            if (m.getName().equals(name) && !isRedundantBridge(theClass, m)) {
                int count = m.getParameterCount();
                if (count > 0 && m.getParameterTypes()[0] == XPathContext.class) {
                    count--;
                }
                if (!Modifier.isStatic(m.getModifiers())) {
                    count++;
                }
                if (count == arity) {
                    candidates.add(m);
                }
            }
        }
        if (candidates.isEmpty()) {
            for (Field f : theClass.getFields()) {
                if (f.getName().equals(name) && arity == (Modifier.isStatic(f.getModifiers()) ? 0 : 1)) {
                    candidates.add(f);
                }
            }
        }
        return candidates;
    }

    /**
     * Ask whether a public method of a class is a bridge that the Java compiler made for another
     * public method of the same name and parameter types (for a covariant return type), so that
     * the other method is the one to call. A bridge that gives access to a public method declared
     * in a non-public superclass (such as StringBuilder.length()) is the only way to call it, and
     * is not redundant.
     *
     * @param theClass the class
     * @param m a method returned by {@code theClass.getMethods()}
     * @return true if the method is to be ignored
     */
    public static boolean isRedundantBridge(Class<?> theClass, Method m) {
        if (!m.isSynthetic()) {
            return false;
        }
        for (Method other : theClass.getMethods()) {
            if (!other.isSynthetic() && other.getName().equals(m.getName())
                    && Arrays.equals(other.getParameterTypes(), m.getParameterTypes())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Choose among overloaded members the one whose parameter classes best fit the static types
     * of the arguments
     */
    private AccessibleObject choose(List<AccessibleObject> candidates, Expression[] args, StaticContext env) {
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        TypeHierarchy th = config.getTypeHierarchy();
        AccessibleObject best = null;
        int bestScore = Integer.MIN_VALUE;
        for (AccessibleObject candidate : candidates) {
            Class<?>[] params = candidate instanceof Method
                    ? ((Method) candidate).getParameterTypes()
                    : ((Constructor<?>) candidate).getParameterTypes();
            int offset = params.length > 0 && params[0] == XPathContext.class ? 1 : 0;
            int first = candidate instanceof Method && !Modifier.isStatic(((Method) candidate).getModifiers()) ? 1 : 0;
            int score = 0;
            for (int i = first; i < args.length; i++) {
                score += fit(args[i].getItemType(), params[i - first + offset], th);
            }
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    private static int fit(ItemType type, Class<?> param, TypeHierarchy th) {
        boolean integer = th.isSubType(type, BuiltInAtomicType.INTEGER);
        boolean decimal = th.isSubType(type, BuiltInAtomicType.DECIMAL);
        boolean floating = th.isSubType(type, BuiltInAtomicType.DOUBLE) || th.isSubType(type, BuiltInAtomicType.FLOAT);
        boolean string = th.isSubType(type, BuiltInAtomicType.STRING) || th.isSubType(type, BuiltInAtomicType.UNTYPED_ATOMIC);
        boolean bool = th.isSubType(type, BuiltInAtomicType.BOOLEAN);
        boolean isLong = param == long.class || param == Long.class;
        boolean isInt = param == int.class || param == Integer.class;
        boolean isDouble = param == double.class || param == Double.class;
        boolean isFloat = param == float.class || param == Float.class;
        if (string) {
            return param == String.class || param == CharSequence.class ? 4 : param == Object.class ? 1 : -4;
        } else if (bool) {
            return param == boolean.class || param == Boolean.class ? 4 : param == Object.class ? 1 : -4;
        } else if (integer) {
            return isLong ? 4 : isInt ? 3 : isDouble ? 2 : isFloat ? 1 : param == Object.class ? 1 : 0;
        } else if (decimal) {
            return param == java.math.BigDecimal.class ? 5 : isDouble ? 4 : isFloat ? 3 : isLong || isInt ? -4 : 0;
        } else if (floating) {
            return isDouble ? 4 : isFloat ? 3 : isLong || isInt ? -4 : 0;
        } else {
            return param == Object.class ? 1 : 0;
        }
    }
}
