package com.welromex.functions.extfn;

import com.welromex.config.JavaExtensionLibrary;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.functions.hof.CurriedFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * External Function saxon:object-map(object)
 *
 * Convert a Java Object to a Saxon DictionaryMap item. 
 * The entries of the map are the public instance methods of the object, as function items
 * with the object bound as first argument, plus an entry "this" returning the object itself.
 */

public class ObjectMap extends SystemFunction {
    /*@NotNull*/
    @Override
    public MapItem call(XPathContext context, Sequence[] args) throws XPathException {
        // The first argument is taken to hold an ObjectValue; no methodName is passed, so every
        // unambiguous public instance method becomes an entry.
        ObjectValue<?> value = (ObjectValue) args[0].head();
        return toMap(context.getConfiguration(), value, null);
    }
    
    /**
     * Creates a map from an object value, whose entries are the methods of the object
     * that can be called.
     * @param config the configuration
     * @param value an ObjectValue wrapping any Java object
     * @param methodName optional method name.  If provided then the returned map contains only
     *                 entries whose key is this name. Names that are overloaded are left out.
     *                 Use null to obtain all methods within the Map, keyed by their names
     * @return a map wrapping the object, with the method names as keys and the methods
     * as function items as values; an empty map if the licence or configuration does not
     * allow external functions.
    */

    public static MapItem toMap(Configuration config, ObjectValue value, String methodName) {
        Object obj = value.getObject();
        DictionaryMap mapView = new DictionaryMap();
        // 8 is the licence feature code for the professional edition
        if (!config.isLicensedFeature(8)
                || !config.getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS)) {
            // Without the licence feature or with external functions disallowed, the map is empty,
            // with not even a "this" entry.
            return mapView;
        }
        {
            // Extract the public instance methods as a map
            Map<String,Function> methodMap = makeMethodMap(config, obj.getClass(), methodName);
            for (String key:methodMap.keySet()) {
                Function method = methodMap.get(key);
                // The array is sized to the function's full arity, which counts the object as an
                // extra first argument; only slot 0 is bound, so the curried function takes the
                // method's own arguments.
                Sequence[] boundArgs = new Sequence[method.getArity()];
                boundArgs[0] = value;
                CurriedFunction fn = new CurriedFunction(method, boundArgs);
                // Keys come from makeMethodMap, so each method may appear both as its plain name
                // and as name_arity, e.g. "size" and "size_0".
                mapView.initialPut(key, fn);
            }
            
            // add a dummy method "this", taking no arguments and returning the object on its own
            Callable returnThis = (xpathContext, arguments) -> value;
                       
            // Added after the method entries, so "this" replaces any method entry that was also
            // keyed "this".
            mapView.initialPut("this", new CallableFunction(0, returnThis, AnyFunctionType.getInstance()));

            return mapView;
            
        }
    }
    
    /**
     * Find all public instance methods of a Java class
     * @param config the configuration used to build the Java extension library
     * @param javaClass the Java class whose methods we want
     * @param methodName optional method name; if not null, only entries with this key are returned
     * @return a map of Saxon Function values
     */
    
    public static Map<String, Function> makeMethodMap(Configuration config, Class javaClass, String methodName) {
        HashMap<String, Function> methodMap = new HashMap<>();
        Exception theException = null;
        ArrayList<Function> methods = new ArrayList<>(10);
        Class resultClass = null;
        Set<String> methodsFound = new HashSet<String>();
        Map<String,Method> retainedMethods = new HashMap<String,Method>();
        // getMethods returns public methods, inherited ones included, so superclass and interface
        // methods take part in the ambiguity check.
        Method[] methods2 = javaClass.getMethods();
        boolean consistentReturnType = true;
        
        for (Method m : methods2) {
            if (!Modifier.isPublic(m.getModifiers())||
                    Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            if (JavaExtensionLibrary.isRedundantBridge(javaClass, m)) { // skip bridges that duplicate another method
                continue;
            }
            
            // Each method is registered under its plain name and under name_arity;
            // a name that occurs more than once is ambiguous and is dropped
            for (String name : new String[]{m.getName(), m.getName() + "_" + m.getParameterCount()}) {
                if (methodName == null || methodName.equals(name)) {
                    // A second sighting of a key removes it but leaves it in methodsFound, so any
                    // later third sighting is not re-added: an overloaded name stays out for good.
                    if (methodsFound.contains(name)) {
                        retainedMethods.remove(name);
                    } else {
                        methodsFound.add(name);
                        retainedMethods.put(name, m);
                    }
                }
            }
        }
        // The cast requires the configuration to be a ProfessionalConfiguration; any other
        // configuration fails here with a ClassCastException.
        JavaExtensionLibrary lib = new JavaExtensionLibrary((ProfessionalConfiguration)config);
        StaticContext env = new IndependentContext(config);
        for (Map.Entry<String,Method> entry : retainedMethods.entrySet()) {
            Function fn2 = makeFunction(lib, env, javaClass, entry.getValue());
            // Methods for which the library supplies no function item are left out without error.
            if (fn2 != null) {
                methodMap.put(entry.getKey(), fn2);
            }
        }
        
        return methodMap;
    }
    
    /**
     * Construct a function item for a given method
     * @param library the Java extension library used to create the function
     * @param env the static context
     * @param javaClass the class declaring the method
     * @param theMethod the method for which a function is required
     * @return a function item that wraps the method as a Java extension function, or null
     * if the library does not supply one.
     */

    
    private static Function makeFunction(JavaExtensionLibrary library, StaticContext env, Class javaClass, Method theMethod) {
        try {
            // The object itself is passed as an extra first argument; an XPathContext parameter is supplied implicitly
            StructuredQName functionName = new StructuredQName("java", "java:" + javaClass.getName() + "?void=this", theMethod.getName());
            int methodArgs = theMethod.getParameterCount();
            // The extra argument is the target object; with a method (String, int), arity is 3.
            int arity = 1 + methodArgs;
            // A leading XPathContext parameter is supplied by the library, so it is not counted: a
            // method (XPathContext, String) gives arity 2.
            if (methodArgs >= 1 && theMethod.getParameterTypes()[0].equals(XPathContext.class)) {
                    arity--;
            }
            SymbolicName.F sName = new SymbolicName.F(functionName, arity);
            
            return library.getFunctionItem(sName, env);
        } catch (XPathException e) {
            // An XPathException from the library is turned into an unchecked error rather than
            // skipping the method.
            throw new AssertionError(e);
        }        
    }
    

    /**
     * Get the type of one of the methods in the map.
     * @param methodMap map of methods
     * @param field name of one of the fields, which should be in the map
     */

    private static SequenceType getFieldType(Map<String, Function> methodMap, String field) {
        Function function = methodMap.get(field);
        if (function == null) {
            // Should not happen
            return null;
        } else {
            FunctionItemType base = function.getFunctionItemType();
            SequenceType resultType = base.getResultType();
            SequenceType[] baseArgTypes = base.getArgumentTypes();
            // The first argument type is dropped because the object is already bound; if there are
            // no argument types at all, copyOfRange fails.
            SequenceType[] curriedArgTypes = Arrays.copyOfRange(baseArgTypes, 1, baseArgTypes.length);
            FunctionItemType curried = new SpecificFunctionType(curriedArgTypes, resultType);
            return SequenceType.makeSequenceType(curried, StaticProperty.EXACTLY_ONE);
        }
    }
    
}
