package com.welromex.functions.hof;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionBinder;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * A literal whose value is a function item: the result of a named function reference
 * (<code>f#n</code>) or of an inline function expression. A function built by the parser (an
 * inline function, or a function wrapping a call for a named reference) has its body type-checked,
 * optimized and given its stack frame when this literal is type-checked.
 */
public class FunctionLiteral extends Literal {

    private ParsedFunction pending;
    private boolean reference;

    /**
     * Create a literal holding a function item
     *
     * @param value the function item
     */
    public FunctionLiteral(Function value) {
        super(value);
    }

    /**
     * Create a literal for a new function built by the parser, whose body still needs to be
     * type-checked and compiled. That happens when the literal is type-checked, or else when the
     * function is first called (the parser may fold a literal into a constant before any type
     * checking).
     *
     * @param name the function name, or null for an anonymous function
     * @param params the parameters, with slot numbers 0 to n-1
     * @param resultType the declared result type
     * @param body the body
     * @param annotations the annotations, or null
     * @param env the static context of the function
     * @return the literal
     */
    public static FunctionLiteral makeInlineFunction(StructuredQName name, UserFunctionParameter[] params,
                                                     SequenceType resultType, Expression body,
                                                     AnnotationList annotations, StaticContext env) {
        ParsedFunction uf = new ParsedFunction(env);
        uf.setFunctionName(name);
        uf.setParameterDefinitions(params);
        uf.setResultType(resultType);
        RetainedStaticContext rsc = env.makeRetainedStaticContext();
        if (body.getLocalRetainedStaticContext() == null) {
            body.setRetainedStaticContext(rsc);
        }
        uf.setBody(body);
        if (annotations != null && !annotations.isEmpty()) {
            uf.setAnnotations(annotations);
        }
        uf.setPackageData(env.getPackageData());
        uf.setRetainedStaticContext(rsc);
        FunctionLiteral lit = new FunctionLiteral(uf);
        lit.pending = uf;
        return lit;
    }

    /**
     * A function built by the parser: it is compiled on first use
     */
    private static class ParsedFunction extends UserFunction {
        private final StaticContext env;
        private volatile boolean compiled;

        ParsedFunction(StaticContext env) {
            this.env = env;
        }

        synchronized void compile(ExpressionVisitor visitor) throws XPathException {
            if (getStackFrameMap() != null) {
                return;
            }
            setBody(getBody().simplify());
            typeCheck(visitor);
            setBody(getBody().optimize(visitor, ContextItemStaticInfo.ABSENT));
            UserFunctionParameter[] params = getParameterDefinitions();
            SlotManager map = visitor.getConfiguration().makeSlotManager();
            for (UserFunctionParameter p : params) {
                map.allocateSlotNumber(p.getVariableQName());
            }
            ExpressionTool.allocateSlots(getBody(), params.length, map);
            ExpressionTool.computeEvaluationModesForUserFunctionCalls(getBody());
            computeEvaluationMode();
            setStackFrameMap(map);
            compiled = true;
        }

        @Override
        public String getDescription() {
            return getFunctionName() == null ? "anonymous function" : super.getDescription();
        }

        @Override
        public Sequence<?> call(XPathContext context, Sequence[] actualArgs) throws XPathException {
            if (!compiled) {
                compile(ExpressionVisitor.make(env));
            }
            return super.call(context, actualArgs);
        }
    }

    /**
     * Get the function item
     *
     * @return the function item that this literal holds
     */
    @Override
    public Function getValue() {
        return (Function) super.getValue();
    }

    /**
     * Make an expression returning the function item for a named function reference
     * <code>name#arity</code>: a library of function items is asked directly; otherwise a call
     * to the function is bound with arguments that are the parameters of a new function, which
     * then stands for the named function. A call on a system function or an already bound user
     * function gives that function itself.
     *
     * @param library the function library
     * @param name the function name and arity
     * @param env the static context
     * @param reasons list to which reasons for a failed binding are added
     * @return the expression, or null if the library has no such function
     * @throws XPathException if binding fails
     */
    public static Expression makeFunctionReference(FunctionLibrary library, SymbolicName.F name,
                                                   StaticContext env, List<String> reasons) throws XPathException {
        if (library instanceof FunctionItemLibrary) {
            Function f = ((FunctionItemLibrary) library).getFunctionItem(name, env);
            if (f != null) {
                return new FunctionLiteral(f);
            }
        }
        if (library instanceof FunctionLibraryList) {
            for (FunctionLibrary lib : ((FunctionLibraryList) library).getLibraryList()) {
                if (lib != null) {
                    Expression e = makeFunctionReference(lib, name, env, reasons);
                    if (e != null) {
                        return e;
                    }
                }
            }
            return null;
        }
        if (library instanceof FunctionItemLibrary) {
            return null;
        }
        int arity = name.getArity();
        UserFunctionParameter[] params = new UserFunctionParameter[arity];
        Expression[] args = new Expression[arity];
        for (int i = 0; i < arity; i++) {
            params[i] = new UserFunctionParameter();
            params[i].setVariableQName(new StructuredQName("", "", "arg" + i));
            params[i].setRequiredType(SequenceType.ANY_SEQUENCE);
            params[i].setSlotNumber(i);
            args[i] = new LocalVariableReference(params[i]);
        }
        Expression call = library.bind(name, args, env, reasons);
        if (call == null) {
            return null;
        }
        ExpressionTool.setDeepRetainedStaticContext(call, env.makeRetainedStaticContext());
        if (call instanceof SystemFunctionCall) {
            if (ExpressionTool.dependsOnFocus(call)) {
                return bindFocus(name.getComponentName(), params, call, env);
            } else if (((SystemFunctionCall) call).getTargetFunction().getArity() == arity) {
                return new FunctionLiteral(((SystemFunctionCall) call).getTargetFunction());
            }
        } else if (call instanceof UserFunctionCall) {
            UserFunction target = ((UserFunctionCall) call).getFunction();
            if (target == null && library instanceof XQueryFunctionBinder) {
                XQueryFunction declaration = ((XQueryFunctionBinder) library).getDeclaration(name.getComponentName(), arity);
                target = declaration == null ? null : declaration.getUserFunction();
            }
            if (target != null) {
                return new FunctionLiteral(target);
            }
        }
        FunctionLiteral lit = makeInlineFunction(
                name.getComponentName(), params, SequenceType.ANY_SEQUENCE, call, null, env);
        lit.reference = true;
        return lit;
    }

    /**
     * Make the function item for a reference to a focus-dependent function such as
     * <code>name#0</code>: the context item at the point of the reference is bound to an extra
     * parameter, which is the focus for the call
     */
    private static Expression bindFocus(StructuredQName name, UserFunctionParameter[] params, Expression call,
                                        StaticContext env) {
        int arity = params.length;
        UserFunctionParameter focus = new UserFunctionParameter();
        focus.setVariableQName(new StructuredQName("", "", "focus"));
        focus.setRequiredType(SequenceType.SINGLE_ITEM);
        focus.setSlotNumber(arity);
        UserFunctionParameter[] all = Arrays.copyOf(params, arity + 1);
        all[arity] = focus;
        Expression body = new ForEach(new LocalVariableReference(focus), call);
        FunctionLiteral function = makeInlineFunction(name, all, SequenceType.ANY_SEQUENCE, body, null, env);
        Expression[] bound = new Expression[arity + 1];
        bound[arity] = new ContextItemExpression();
        CurriedFunction.PartialApply ref = new CurriedFunction.PartialApply(function, bound);
        ref.setKeepName();
        return ref;
    }

    /**
     * Type-check the literal. A function built by the parser is compiled here, once; a named
     * reference whose call has meanwhile been bound to a user function is replaced by a literal
     * holding that function.
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        if (pending != null && pending.getStackFrameMap() == null) {
            Expression body = pending.getBody();
            if (reference && body instanceof UserFunctionCall && ((UserFunctionCall) body).getFunction() != null) {
                FunctionLiteral lit = new FunctionLiteral(((UserFunctionCall) body).getFunction());
                ExpressionTool.copyLocationInfo(this, lit);
                return lit;
            }
            pending.compile(visitor);
        }
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        FunctionLiteral lit = new FunctionLiteral(getValue());
        lit.pending = pending;
        lit.reference = reference;
        ExpressionTool.copyLocationInfo(this, lit);
        return lit;
    }
}
