package com.welromex.functions.hof;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * A function item obtained by partial application: some arguments of a target function are bound
 * to values, and the others (the null entries of the bound-value array) become the arguments of
 * this function, in order. Partial application yields an anonymous function (XPath 3.1, 3.1.5.1); a
 * named function reference to a focus-dependent function, whose focus is bound this way, keeps its name.
 */
public class CurriedFunction extends AbstractFunction {

    private final Function targetFunction;
    private final Sequence[] boundValues;
    private FunctionItemType functionType;
    private StructuredQName name;

    /**
     * Create a partially applied function
     *
     * @param targetFunction the function that is partially applied
     * @param boundValues one entry per argument of the target: the bound value, or null for an
     *                    argument that stays open
     */
    public CurriedFunction(Function targetFunction, Sequence[] boundValues) {
        this.targetFunction = targetFunction;
        this.boundValues = boundValues;
    }

    /**
     * Get the type of this function: the target's argument types at the open positions, and its
     * result type
     */
    @Override
    public FunctionItemType getFunctionItemType() {
        if (functionType == null) {
            FunctionItemType baseType = targetFunction.getFunctionItemType();
            SequenceType[] baseArgs = baseType.getArgumentTypes();
            List<SequenceType> args = new ArrayList<>();
            for (int i = 0; i < boundValues.length; i++) {
                if (boundValues[i] == null) {
                    args.add(baseArgs == null || i >= baseArgs.length ? SequenceType.ANY_SEQUENCE : baseArgs[i]);
                }
            }
            functionType = new SpecificFunctionType(args.toArray(new SequenceType[0]), baseType.getResultType());
        }
        return functionType;
    }

    /**
     * Partial application yields an anonymous function; a focus-bound named reference keeps its name
     */
    @Override
    public StructuredQName getFunctionName() {
        return name;
    }

    @Override
    public String getDescription() {
        return "partially applied " + targetFunction.getDescription();
    }

    @Override
    public int getArity() {
        int arity = 0;
        for (Sequence s : boundValues) {
            if (s == null) {
                arity++;
            }
        }
        return arity;
    }

    /**
     * Call the target function with the bound values and the supplied arguments
     */
    @Override
    public Sequence<?> call(XPathContext context, Sequence[] args) throws XPathException {
        Sequence[] full = new Sequence[boundValues.length];
        int next = 0;
        for (int i = 0; i < full.length; i++) {
            full[i] = boundValues[i] == null ? args[next++] : boundValues[i];
        }
        return callFunction(targetFunction, context, full);
    }

    /**
     * Call a function item dynamically, applying the function conversion rules of its declared
     * argument types to the supplied arguments first (a static call does this at the call site; a
     * dynamic call must do it here).
     *
     * @param function the function to call
     * @param context the dynamic context of the caller
     * @param args the arguments
     * @return the result of the call
     * @throws XPathException if an argument does not match, or the call fails
     */
    public static Sequence<?> callFunction(Function function, XPathContext context, Sequence[] args) throws XPathException {
        SequenceType[] types = function.getFunctionItemType().getArgumentTypes();
        if (types != null && types.length == args.length) {
            TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
            Sequence[] converted = new Sequence[args.length];
            for (int i = 0; i < args.length; i++) {
                RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.FUNCTION, function.getDescription(), i);
                converted[i] = th.applyFunctionConversionRules(args[i], types[i], role, null);
            }
            args = converted;
        }
        return SystemFunction.dynamicCall(function, context, args);
    }

    /**
     * Expression that performs partial application: it evaluates a function item and the bound
     * arguments, and returns a {@link CurriedFunction}. It serves for <code>f(x, ?)</code>,
     * <code>$f(?, x)</code> and for inline functions that refer to variables declared outside them
     * (the variables are bound as extra trailing arguments).
     */
    public static class PartialApply extends Expression {

        private final Operand baseOp;
        private final Operand[] argOps;
        private boolean keepName;

        /**
         * Create a partial application
         *
         * @param base expression returning the function item
         * @param args the argument expressions, null for an open argument
         */
        public PartialApply(Expression base, Expression[] args) {
            baseOp = new Operand(this, base, OperandRole.INSPECT);
            argOps = new Operand[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    argOps[i] = new Operand(this, args[i], OperandRole.NAVIGATE);
                }
            }
        }

        /**
         * Let the function item keep the name of the target: for a named function reference whose
         * focus is bound as an extra argument (XPath 3.1, 3.1.6)
         */
        public void setKeepName() {
            keepName = true;
        }

        @Override
        public Iterable<Operand> operands() {
            List<Operand> list = new ArrayList<>();
            list.add(baseOp);
            for (Operand o : argOps) {
                if (o != null) {
                    list.add(o);
                }
            }
            return list;
        }

        @Override
        public int getImplementationMethod() {
            return EVALUATE_METHOD;
        }

        @Override
        public ItemType getItemType() {
            ItemType base = baseOp.getChildExpression().getItemType();
            if (base instanceof SpecificFunctionType) {
                SequenceType[] baseArgs = ((SpecificFunctionType) base).getArgumentTypes();
                if (baseArgs.length == argOps.length) {
                    List<SequenceType> open = new ArrayList<>();
                    for (int i = 0; i < argOps.length; i++) {
                        if (argOps[i] == null) {
                            open.add(baseArgs[i]);
                        }
                    }
                    return new SpecificFunctionType(open.toArray(new SequenceType[0]),
                            ((SpecificFunctionType) base).getResultType());
                }
            }
            return AnyFunctionType.getInstance();
        }

        @Override
        protected int computeCardinality() {
            return StaticProperty.EXACTLY_ONE;
        }

        @Override
        public Item evaluateItem(XPathContext context) throws XPathException {
            Item item = baseOp.getChildExpression().evaluateItem(context);
            if (!(item instanceof Function)) {
                throw new XPathException("Partial application requires a function item", "XPTY0004", getLocation());
            }
            Function f = (Function) item;
            if (f.getArity() != argOps.length) {
                throw new XPathException("Function " + f.getDescription() + " has arity " + f.getArity() +
                        ", but " + argOps.length + " arguments are supplied", "XPTY0004", getLocation());
            }
            SequenceType[] types = f.getFunctionItemType().getArgumentTypes();
            TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
            Sequence[] bound = new Sequence[argOps.length];
            for (int i = 0; i < argOps.length; i++) {
                if (argOps[i] != null) {
                    Sequence<?> value = ExpressionTool.eagerEvaluate(argOps[i].getChildExpression(), context);
                    if (types != null && types.length == argOps.length) {
                        RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.FUNCTION, f.getDescription(), i);
                        value = th.applyFunctionConversionRules(value, types[i], role, getLocation());
                    }
                    bound[i] = value;
                }
            }
            CurriedFunction result = new CurriedFunction(f, bound);
            result.name = keepName ? f.getFunctionName() : null;
            return result;
        }

        @Override
        public Expression copy(RebindingMap rebindings) {
            Expression[] args = new Expression[argOps.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = argOps[i] == null ? null : argOps[i].getChildExpression().copy(rebindings);
            }
            PartialApply p = new PartialApply(baseOp.getChildExpression().copy(rebindings), args);
            p.keepName = keepName;
            ExpressionTool.copyLocationInfo(this, p);
            return p;
        }

        @Override
        public void export(ExpressionPresenter out) throws XPathException {
            out.startElement("partialApply", this);
            baseOp.getChildExpression().export(out);
            for (Operand o : argOps) {
                if (o == null) {
                    out.startElement("null", this);
                    out.endElement();
                } else {
                    o.getChildExpression().export(out);
                }
            }
            out.endElement();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(baseOp.getChildExpression().toString()).append("(");
            for (int i = 0; i < argOps.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(argOps[i] == null ? "?" : argOps[i].getChildExpression().toString());
            }
            return sb.append(")").toString();
        }
    }
}
