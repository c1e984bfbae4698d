package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * The result of function coercion (XPath 3.1, 3.1.5.3): a function item that wraps another and
 * has the required function type. A call converts the arguments to the required argument types,
 * calls the wrapped function, and converts its result to the required result type.
 */
public class CoercedFunction extends AbstractFunction {

    private final Function targetFunction;
    private final SpecificFunctionType requiredType;

    /**
     * Create a coerced function
     *
     * @param targetFunction the function to be wrapped
     * @param requiredType the required type
     * @throws XPathException (XPTY0004) if the arity of the function differs from that of the type
     */
    public CoercedFunction(Function targetFunction, SpecificFunctionType requiredType) throws XPathException {
        if (targetFunction.getArity() != requiredType.getArity()) {
            throw new XPathException("Cannot coerce a function with arity " + targetFunction.getArity() +
                    " to the type " + requiredType + ", which has arity " + requiredType.getArity(), "XPTY0004");
        }
        this.targetFunction = targetFunction;
        this.requiredType = requiredType;
    }

    /**
     * Coerce a function item to a required function type.
     *
     * @param function the supplied function item
     * @param requiredType the required function type
     * @param role information for diagnostics
     * @return the function item after coercion
     * @throws XPathException (XPTY0004) if the arities differ
     */
    public static Function coerce(Function function, SpecificFunctionType requiredType, RoleDiagnostic role)
            throws XPathException {
        if (function.getArity() != requiredType.getArity()) {
            XPathException err = new XPathException(role.composeErrorMessage(requiredType, function.getFunctionItemType()) +
                    ": the required arity is " + requiredType.getArity() + ", the supplied function has arity " +
                    function.getArity(), role.getErrorCode());
            err.setIsTypeError(role.isTypeError());
            throw err;
        }
        return new CoercedFunction(function, requiredType);
    }

    @Override
    public FunctionItemType getFunctionItemType() {
        return requiredType;
    }

    @Override
    public StructuredQName getFunctionName() {
        return targetFunction.getFunctionName();
    }

    @Override
    public String getDescription() {
        return targetFunction.getDescription();
    }

    @Override
    public int getArity() {
        return requiredType.getArity();
    }

    /**
     * Call the wrapped function with converted arguments, and convert its result
     */
    @Override
    public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
        TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
        SequenceType[] argTypes = requiredType.getArgumentTypes();
        Sequence[] converted = new Sequence[args.length];
        for (int i = 0; i < args.length; i++) {
            RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.FUNCTION, getDescription(), i);
            converted[i] = th.applyFunctionConversionRules(args[i], argTypes[i], role, null);
        }
        Sequence<?> result = CurriedFunction.callFunction(targetFunction, context, converted);
        RoleDiagnostic resultRole = new RoleDiagnostic(RoleDiagnostic.FUNCTION_RESULT, getDescription(), 0);
        return th.applyFunctionConversionRules(result, requiredType.getResultType(), resultRole, null);
    }
}
