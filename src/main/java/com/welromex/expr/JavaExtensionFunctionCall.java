package com.welromex.expr;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

/**
 * A call on a Java method, constructor or field bound reflexively as an extension function (see
 * {@link com.welromex.config.JavaExtensionLibrary}). For an instance method or field the first
 * argument is the target object; a method whose first parameter is an {@link XPathContext} gets
 * the dynamic context supplied, not from an argument. The arguments are converted to the Java
 * parameter classes, and the Java result back to an XDM value.
 */
public class JavaExtensionFunctionCall extends FunctionCall {

    private final StructuredQName functionName;
    private final Class<?> theClass;
    private final AccessibleObject theMethod;
    private final Class<?>[] parameterTypes;
    private final boolean returnVoidAsThis;
    private PJConverter[] argumentConverters;
    private JPConverter resultConverter;
    private Configuration config;

    /**
     * Create a call on a Java method, constructor or field
     *
     * @param functionName the name used in the call
     * @param theClass the Java class
     * @param theMethod the method, constructor or field
     * @param arguments the argument expressions, the target object first for an instance member
     * @param returnVoidAsThis true if a call on a void instance method returns the target object
     * @param config the configuration
     * @throws XPathException if no conversion exists for an argument or for the result
     */
    public JavaExtensionFunctionCall(StructuredQName functionName, Class<?> theClass, AccessibleObject theMethod,
                                     Expression[] arguments, boolean returnVoidAsThis, Configuration config)
            throws XPathException {
        this.functionName = functionName;
        this.theClass = theClass;
        this.theMethod = theMethod;
        this.returnVoidAsThis = returnVoidAsThis;
        this.config = config;
        if (theMethod instanceof Method) {
            parameterTypes = ((Method) theMethod).getParameterTypes();
        } else if (theMethod instanceof Constructor) {
            parameterTypes = ((Constructor<?>) theMethod).getParameterTypes();
        } else {
            parameterTypes = new Class<?>[0];
        }
        setArguments(arguments);
        allocateConverters();
    }

    private void allocateConverters() throws XPathException {
        int arity = getArity();
        argumentConverters = new PJConverter[arity];
        for (int i = 0; i < arity; i++) {
            Expression arg = getArg(i);
            argumentConverters[i] = PJConverter.allocate(config, arg.getItemType(), arg.getCardinality(), requiredClass(i));
        }
        Class<?> returnClass = getReturnClass();
        if (theMethod instanceof Constructor) {
            // a new object is kept whole as an external object, so that its methods can be called
            resultConverter = new JPConverter.ExternalObjectWrapper(config.getJavaExternalObjectType(theClass));
        } else if (returnClass == Void.TYPE && returnVoidAsThis && !isStatic()) {
            resultConverter = JPConverter.allocate(theClass, null, config);
        } else if (returnClass != Void.TYPE) {
            resultConverter = JPConverter.allocate(returnClass, getGenericReturnType(), config);
        }
    }

    /**
     * Get the Java class that argument i is converted to: the class itself for the target of an
     * instance member, otherwise the class of the matching parameter
     */
    private Class<?> requiredClass(int i) {
        int offset = usesContext() ? 1 : 0;
        if (isStatic()) {
            return parameterTypes[i + offset];
        }
        return i == 0 ? theClass : parameterTypes[i - 1 + offset];
    }

    private boolean isStatic() {
        return theMethod instanceof Constructor || Modifier.isStatic(((Member) theMethod).getModifiers());
    }

    private boolean usesContext() {
        return parameterTypes.length > 0 && parameterTypes[0] == XPathContext.class;
    }

    private Type getGenericReturnType() {
        if (theMethod instanceof Method) {
            return ((Method) theMethod).getGenericReturnType();
        } else if (theMethod instanceof Field) {
            return ((Field) theMethod).getGenericType();
        } else {
            return theClass;
        }
    }

    /**
     * Get the Java class whose member is called
     *
     * @return the class
     */
    public Class<?> getTargetClass() {
        return theClass;
    }

    /**
     * Get the method, constructor or field
     *
     * @return the Java member
     */
    public AccessibleObject getTargetMethod() {
        return theMethod;
    }

    /**
     * Get the parameter classes of the method or constructor (none for a field)
     *
     * @return the parameter classes, including a leading XPathContext if the method takes one
     */
    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    /**
     * Get the class of the Java result: the method's return class, the field's class, or the
     * class itself for a constructor
     *
     * @return the result class
     */
    public Class<?> getReturnClass() {
        if (theMethod instanceof Method) {
            return ((Method) theMethod).getReturnType();
        } else if (theMethod instanceof Field) {
            return ((Field) theMethod).getType();
        } else {
            return theClass;
        }
    }

    /**
     * Get the converters of the arguments to Java objects
     *
     * @return one converter per argument
     */
    public PJConverter[] getArgumentConverters() {
        return argumentConverters;
    }

    /**
     * Get the converter of the Java result to an XDM value
     *
     * @return the converter, or null for a void method that does not return its target
     */
    public JPConverter getResultConverter() {
        return resultConverter;
    }

    /**
     * Ask whether a call on a void instance method returns the target object
     *
     * @return true if it does
     */
    public boolean isReturnVoidAsThis() {
        return returnVoidAsThis;
    }

    /**
     * Ask whether nodes returned by the Java code must be checked to belong to the configuration
     * in use: true when the result may hold nodes
     *
     * @return true if the check is needed
     */
    public boolean isNodeCheckRequired() {
        if (resultConverter == null) {
            return false;
        }
        ItemType type = resultConverter.getItemType();
        return !(type instanceof AtomicType) && !(type instanceof ErrorType);
    }

    @Override
    public StructuredQName getFunctionName() {
        return functionName;
    }

    @Override
    public Function getTargetFunction(XPathContext context) {
        return new CallableFunction(getArity(), this::invoke, AnyFunctionType.getInstance());
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        typeCheckChildren(visitor, contextInfo);
        config = visitor.getConfiguration();
        // the function conversion rules: nodes are atomized, untyped values cast to the type that
        // the Java class corresponds to, and a wrong cardinality is a type error
        TypeChecker checker = config.getTypeChecker(visitor.getStaticContext().isInBackwardsCompatibleMode());
        for (int i = isStatic() ? 0 : 1; i < getArity(); i++) {
            SequenceType required = PJConverter.getEquivalentSequenceType(requiredClass(i));
            if (required != null) {
                RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.FUNCTION, getDisplayName(), i);
                setArg(i, checker.staticTypeCheck(getArg(i), required, role, visitor));
            }
        }
        allocateConverters();
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        optimizeChildren(visitor, contextInfo);
        return this;
    }

    /**
     * A Java call may have side effects, so it is never evaluated at compile time
     */
    @Override
    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    @Override
    public ItemType getItemType() {
        return resultConverter == null ? ErrorType.getInstance() : resultConverter.getItemType();
    }

    @Override
    protected int computeCardinality() {
        if (resultConverter == null) {
            return StaticProperty.ALLOWS_ZERO;
        } else if (getReturnClass().isPrimitive()) {
            return StaticProperty.EXACTLY_ONE;
        } else {
            return resultConverter.getCardinality() | StaticProperty.ALLOWS_ZERO;
        }
    }

    @Override
    protected int computeSpecialProperties() {
        return StaticProperty.HAS_SIDE_EFFECTS;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        return invoke(context, evaluateArguments(context)).iterate();
    }

    private Sequence<?> invoke(XPathContext context, Sequence[] args) throws XPathException {
        int arity = args.length;
        boolean isStatic = isStatic();
        Object target = null;
        Object[] params = new Object[parameterTypes.length];
        int p = 0;
        if (usesContext()) {
            params[p++] = context;
        }
        for (int i = 0; i < arity; i++) {
            if (i == 0 && !isStatic) {
                target = argumentConverters[0].convert(args[0], theClass, context);
                if (target == null) {
                    throw new XPathException("The target object of " + getDisplayName() + " is empty", "SXJE0051", getLocation());
                }
            } else {
                params[p] = argumentConverters[i].convert(args[i], parameterTypes[p], context);
                p++;
            }
        }
        Object result;
        try {
            if (theMethod instanceof Constructor) {
                result = ((Constructor<?>) theMethod).newInstance(params);
            } else if (theMethod instanceof Method) {
                result = ((Method) theMethod).invoke(target, params);
                if (((Method) theMethod).getReturnType() == Void.TYPE) {
                    result = returnVoidAsThis ? target : null;
                }
            } else {
                result = ((Field) theMethod).get(target);
            }
        } catch (InvocationTargetException | IllegalAccessException | InstantiationException | IllegalArgumentException e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            if (cause instanceof XPathException) {
                throw (XPathException) cause;
            }
            XPathException err = new XPathException(
                    "Exception in extension function " + getDisplayName() + ": " + cause, cause);
            err.setLocation(getLocation());
            throw err;
        }
        if (result == null || resultConverter == null) {
            return EmptySequence.getInstance();
        }
        Sequence<?> value = resultConverter.convert(result, context);
        if (value == null) {
            return EmptySequence.getInstance();
        }
        if (isNodeCheckRequired() && value.head() instanceof NodeInfo) {
            SequenceIterator<?> iter = new ItemMappingIterator<Item<?>, Item<?>>(
                    (SequenceIterator) value.iterate(),
                    new IntegratedFunctionCall.ConfigurationCheckingFunction(context.getConfiguration()), true);
            return iter.materialize();
        }
        return value;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Expression[] args = new Expression[getArity()];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i).copy(rebindings);
        }
        try {
            JavaExtensionFunctionCall call = new JavaExtensionFunctionCall(
                    functionName, theClass, theMethod, args, returnVoidAsThis, config);
            ExpressionTool.copyLocationInfo(this, call);
            return call;
        } catch (XPathException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("javaCall", this);
        out.emitAttribute("name", functionName.getEQName());
        out.emitAttribute("class", theClass.getName());
        out.emitAttribute("member", theMethod.toString());
        for (Expression arg : getArguments()) {
            arg.export(out);
        }
        out.endElement();
    }
}
