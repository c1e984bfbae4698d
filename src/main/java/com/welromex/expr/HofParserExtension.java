/*
 * The parser calls these methods when it meets function references, function types, placeholders
 * and inline functions. Inline functions are parsed with a stack of per-function state. While a
 * body is parsed, the parser's range variables are swapped for an empty stack, so an outer
 * variable is not found directly. Such a variable is then resolved by findOuterRangeVariable,
 * which records it as an implicit parameter at every inline-function level it crosses.
 * makeFunction then appends those parameters and wraps the literal in a PartialApply. Placeholders
 * travel as null argument entries, both here and in the two curried-function builders.
 */
package com.welromex.expr;

import com.welromex.functions.hof.CurriedFunction;
import com.welromex.functions.hof.FunctionLiteral;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ParserExtension;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.z.IntSet;

/**
 * Parser extension for the higher-order function syntax of XPath 3.0 and 3.1: named function
 * references (<code>f#n</code>), inline functions (<code>function($x) {...}</code>), argument
 * placeholders for partial application (<code>f(?, 1)</code>, <code>$f(1, ?)</code>) and function
 * item types (<code>function(*)</code>, <code>function(xs:int) as xs:int</code>).
 * <p>An inline function that refers to variables declared outside it gets one extra parameter for
 * each such variable; the function item is then the partial application of the function to the
 * values of those variables.</p>
 */
public class HofParserExtension extends ParserExtension {

    /**
     * One entry for each inline function whose body is being parsed, the innermost on top.
     */
    private final Stack<InlineFunctionDetails> inlineFunctionStack = new Stack<>();

    /**
     * The state of one inline function while its body is parsed
     */
    private static class InlineFunctionDetails {
        /**
         * The parser's variable stack from just before the function; it is put back in the finally
         * block.
         */
        Stack<LocalBinding> outerVariables;
        /**
         * Implicit parameters take slot numbers after these, so the count must be set before the
         * body is parsed.
         */
        int declaredParams;
        /**
         * Kept parallel: implicitParams entry i stands inside the function for capturedBindings
         * entry i of the enclosing scope.
         */
        final List<UserFunctionParameter> implicitParams = new ArrayList<>();
        final List<LocalBinding> capturedBindings = new ArrayList<>();
    }

    /**
     * Parse a named function reference <code>name#arity</code>. The current token is the name.
     */
    @Override
    public Expression parseNamedFunctionReference(XPathParser parser) throws XPathException {
        Tokenizer t = parser.getTokenizer();
        // Saved before nextToken replaces the current token's value and offset.
        String lexicalName = t.currentTokenValue;
        int offset = t.currentTokenStartOffset;
        parser.nextToken();
        parser.expect(Token.NUMBER);
        int arity = -1;
        try {
            // "concat#3" gives 3; a number such as "1.5" fails to parse and is reported as
            // XPST0017.
            arity = Integer.parseInt(t.currentTokenValue);
        } catch (NumberFormatException e) {
            parser.grumble("Invalid arity in function reference: " + t.currentTokenValue, "XPST0017", offset);
        }
        parser.nextToken();
        StaticContext env = parser.getStaticContext();
        // An unprefixed name is resolved in the default function namespace.
        StructuredQName name = parser.makeStructuredQName(lexicalName, env.getDefaultFunctionNamespace());
        Expression ref = FunctionLiteral.makeFunctionReference(
                env.getFunctionLibrary(), new SymbolicName.F(name, arity), env, new ArrayList<>());
        if (ref == null) {
            parser.grumble("Function " + name.getDisplayName() + "#" + arity + " not found", "XPST0017", offset);
        }
        parser.setLocation(ref, offset);
        return ref;
    }

    /**
     * Parse a function item type. The current token is <code>function(</code>.
     */
    @Override
    public ItemType parseFunctionItemType(XPathParser parser, AnnotationList annotations) throws XPathException {
        Tokenizer t = parser.getTokenizer();
        parser.nextToken();
        // The "*" of function(*) is accepted as either token kind the tokenizer may give it.
        if (t.currentToken == Token.STAR || t.currentToken == Token.MULT) {
            parser.nextToken();
            parser.expect(Token.RPAR);
            parser.nextToken();
            return AnyFunctionType.getInstance();
        }
        List<SequenceType> argTypes = new ArrayList<>();
        // An empty list, as in function() as xs:int, skips the loop.
        while (t.currentToken != Token.RPAR) {
            argTypes.add(parser.parseSequenceType());
            if (t.currentToken == Token.COMMA) {
                parser.nextToken();
            } else if (t.currentToken != Token.RPAR) {
                parser.grumble("Expected ',' or ')' after the argument types of a function type");
            }
        }
        parser.nextToken();
        // In a function type the "as" result clause is required, unlike in an inline function.
        parser.expect(Token.AS);
        parser.nextToken();
        SequenceType resultType = parser.parseSequenceType();
        SequenceType[] args = argTypes.toArray(new SequenceType[0]);
        if (annotations == null || annotations.isEmpty()) {
            return new SpecificFunctionType(args, resultType);
        } else {
            return new SpecificFunctionType(args, resultType, annotations);
        }
    }

    /**
     * Parse a reference to a type alias, <code>~name</code>. The current token is the tilde.
     */
    @Override
    public ItemType parseExtendedItemType(XPathParser parser) throws XPathException {
        Tokenizer t = parser.getTokenizer();
        // Anything other than a tilde is left to the base extension.
        if (t.currentToken != Token.TILDE) {
            return super.parseExtendedItemType(parser);
        }
        parser.nextToken();
        parser.expect(Token.NAME);
        // Alias names without a prefix are in no namespace.
        StructuredQName name = parser.makeStructuredQName(t.currentTokenValue, "");
        ItemType type = parser.getStaticContext().resolveTypeAlias(name);
        if (type == null) {
            parser.grumble("Unknown type alias ~" + name.getDisplayName(), "XPST0051");
        }
        parser.nextToken();
        return type;
    }

    /**
     * An argument placeholder <code>?</code> is marked by a null argument
     */
    @Override
    public Expression makeArgumentPlaceMarker(XPathParser parser) {
        // The null matches the null entries that the curried-function builders put at placeholder
        // positions.
        return null;
    }

    /**
     * Parse an inline function. The current token is <code>function(</code>.
     */
    @Override
    protected Expression parseInlineFunction(XPathParser parser, AnnotationList annotations) throws XPathException {
        Tokenizer t = parser.getTokenizer();
        int offset = t.currentTokenStartOffset;
        InlineFunctionDetails details = new InlineFunctionDetails();
        // Swapping in an empty stack hides outer variables from the body. References to them then
        // go through findOuterRangeVariable and become implicit parameters.
        details.outerVariables = parser.getRangeVariables();
        inlineFunctionStack.push(details);
        parser.setRangeVariables(new Stack<>());
        try {
            List<UserFunctionParameter> params = new ArrayList<>();
            parser.nextToken();
            while (t.currentToken != Token.RPAR) {
                parser.expect(Token.DOLLAR);
                parser.nextToken();
                parser.expect(Token.NAME);
                StructuredQName name = parser.makeStructuredQName(t.currentTokenValue, "");
                // A linear scan over the earlier parameters; function($a, $a) is rejected with
                // XQST0039.
                for (UserFunctionParameter p : params) {
                    if (p.getVariableQName().equals(name)) {
                        parser.grumble("Duplicate parameter name $" + name.getDisplayName(), "XQST0039");
                    }
                }
                UserFunctionParameter param = new UserFunctionParameter();
                param.setVariableQName(name);
                param.setRequiredType(SequenceType.ANY_SEQUENCE);
                // Slots follow declaration order: in function($x, $y), $x is slot 0 and $y is slot
                // 1.
                param.setSlotNumber(params.size());
                parser.nextToken();
                if (t.currentToken == Token.AS) {
                    parser.nextToken();
                    param.setRequiredType(parser.parseSequenceType());
                }
                params.add(param);
                // Declared in the fresh stack, so the body sees the parameters as ordinary range
                // variables.
                parser.declareRangeVariable(param);
                if (t.currentToken == Token.COMMA) {
                    parser.nextToken();
                } else if (t.currentToken != Token.RPAR) {
                    parser.grumble("Expected ',' or ')' after a function parameter");
                }
            }
            details.declaredParams = params.size();
            parser.nextToken();
            SequenceType resultType = SequenceType.ANY_SEQUENCE;
            if (t.currentToken == Token.AS) {
                parser.nextToken();
                if (t.currentToken == Token.KEYWORD_CURLY) {
                    // the tokenizer reads "QName {" as one token: the result type is that plain type
                    StructuredQName typeName = parser.makeStructuredQName(
                            t.currentTokenValue, parser.getStaticContext().getDefaultElementNamespace());
                    // A plain type with exactly-one cardinality: "as xs:int {" means one xs:int,
                    // since the combined token leaves no room for an occurrence indicator.
                    resultType = SequenceType.makeSequenceType(parser.getPlainType(typeName), StaticProperty.EXACTLY_ONE);
                    // The token is rewritten so that the expect(LCURLY) below accepts the brace
                    // already read as part of the combined token.
                    t.currentToken = Token.LCURLY;
                } else {
                    resultType = parser.parseSequenceType();
                }
            }
            parser.expect(Token.LCURLY);
            parser.nextToken();
            Expression body;
            // An empty body "{}" gives a function that returns the empty sequence.
            if (t.currentToken == Token.RCURLY) {
                body = Literal.makeEmptySequence();
            } else {
                body = parser.parseExpression();
            }
            parser.expect(Token.RCURLY);
            t.lookAhead();
            parser.nextToken();
            return makeFunction(parser, details, params, resultType, body, annotations, offset);
        } finally {
            // Runs even when parsing fails. The parser then keeps no inner variable stack, and the
            // details stack keeps no stale entry.
            parser.setRangeVariables(details.outerVariables);
            inlineFunctionStack.pop();
        }
    }

    /**
     * Parse a simple inline function <code>fn{EXPR}</code> (a Saxon extension): a function of
     * one argument, an item, which is the context item for EXPR. The current token is
     * <code>fn{</code>.
     */
    @Override
    public Expression parseSimpleInlineFunction(XPathParser parser) throws XPathException {
        Tokenizer t = parser.getTokenizer();
        int offset = t.currentTokenStartOffset;
        InlineFunctionDetails details = new InlineFunctionDetails();
        details.outerVariables = parser.getRangeVariables();
        // Set before the body is parsed, so captured variables are numbered from slot 1.
        details.declaredParams = 1;
        inlineFunctionStack.push(details);
        parser.setRangeVariables(new Stack<>());
        try {
            UserFunctionParameter param = new UserFunctionParameter();
            param.setVariableQName(new StructuredQName("saxon", NamespaceConstant.SAXON, "fn-argument"));
            param.setRequiredType(SequenceType.SINGLE_ITEM);
            param.setSlotNumber(0);
            parser.nextToken();
            Expression body = parser.parseExpression();
            parser.expect(Token.RCURLY);
            t.lookAhead();
            parser.nextToken();
            // The single-item argument becomes the context item for one evaluation of the body,
            // e.g. fn{. + 1} applied to 5 gives 6. The parameter is never declared as a range
            // variable, so the body reaches it only through this binding.
            body = new ForEach(new LocalVariableReference(param), body);
            List<UserFunctionParameter> params = new ArrayList<>();
            params.add(param);
            return makeFunction(parser, details, params, SequenceType.ANY_SEQUENCE, body, null, offset);
        } finally {
            parser.setRangeVariables(details.outerVariables);
            inlineFunctionStack.pop();
        }
    }

    /**
     * Make the function item expression for a parsed inline function: a literal, or the partial
     * application of the function to the outer variables it refers to
     */
    private Expression makeFunction(XPathParser parser, InlineFunctionDetails details, List<UserFunctionParameter> params,
                                    SequenceType resultType, Expression body, AnnotationList annotations, int offset) {
        // Implicit parameters follow the declared ones, in the slot order given to them by
        // findOuterRangeVariable.
        params.addAll(details.implicitParams);
        Expression result = FunctionLiteral.makeInlineFunction(null, params.toArray(new UserFunctionParameter[0]),
                resultType, body, annotations, parser.getStaticContext());
        parser.setLocation(result, offset);
        // With no captured variables, the plain function literal is the result.
        if (!details.implicitParams.isEmpty()) {
            // Declared positions stay null as open arguments, and implicit positions get the
            // captured outer bindings. For function($x){$x + $y} with an outer $y, the arguments
            // are [null, $y], leaving a one-argument function item.
            Expression[] args = new Expression[params.size()];
            for (int i = 0; i < details.capturedBindings.size(); i++) {
                args[details.declaredParams + i] = new LocalVariableReference(details.capturedBindings.get(i));
            }
            result = new CurriedFunction.PartialApply(result, args);
            parser.setLocation(result, offset);
        }
        return result;
    }

    /**
     * Find a variable declared outside the inline function being parsed. It becomes an extra
     * parameter of that function (and of each enclosing inline function between it and the
     * declaration).
     */
    @Override
    public LocalBinding findOuterRangeVariable(XPathParser parser, StructuredQName qName) {
        // The search starts at the innermost inline function.
        return findOuterRangeVariable(qName, inlineFunctionStack.size() - 1);
    }

    private LocalBinding findOuterRangeVariable(StructuredQName qName, int level) {
        // Below the outermost inline function, or outside any inline function, the name is not
        // found and null is returned.
        if (level < 0) {
            return null;
        }
        InlineFunctionDetails details = inlineFunctionStack.get(level);
        // A variable already captured at this level reuses its parameter, so each outer variable
        // becomes one implicit parameter per function.
        for (UserFunctionParameter p : details.implicitParams) {
            if (p.getVariableQName().equals(qName)) {
                return p;
            }
        }
        LocalBinding outer = null;
        // Searching from the top finds the innermost declaration of the name, so shadowing is
        // kept.
        for (int i = details.outerVariables.size() - 1; i >= 0; i--) {
            if (details.outerVariables.get(i).getVariableQName().equals(qName)) {
                outer = details.outerVariables.get(i);
                break;
            }
        }
        if (outer == null) {
            // Not declared in this function's outer scope: the enclosing inline function captures
            // it first. This function then captures that function's implicit parameter, so a
            // variable two levels out is passed down level by level.
            outer = findOuterRangeVariable(qName, level - 1);
            if (outer == null) {
                return null;
            }
        }
        UserFunctionParameter param = new UserFunctionParameter();
        param.setVariableQName(qName);
        param.setRequiredType(outer.getRequiredType());
        // Slots continue after the declared and earlier implicit parameters: with 2 declared and 1
        // implicit, the new one is slot 3.
        param.setSlotNumber(details.declaredParams + details.implicitParams.size());
        details.implicitParams.add(param);
        details.capturedBindings.add(outer);
        return param;
    }

    /**
     * Make the partial application of a static function call with placeholders, such as
     * <code>concat('a', ?)</code>; the placeholders are the null entries of the arguments
     */
    @Override
    public Expression makeCurriedFunction(XPathParser parser, int offset, StructuredQName name,
                                          Expression[] args, IntSet placeMarkers) throws XPathException {
        StaticContext env = parser.getStaticContext();
        // The arity counts placeholders too: concat('a', ?) looks up concat#2.
        Expression target = FunctionLiteral.makeFunctionReference(
                env.getFunctionLibrary(), new SymbolicName.F(name, args.length), env, new ArrayList<>());
        if (target == null) {
            parser.grumble("Function " + name.getDisplayName() + "#" + args.length + " not found", "XPST0017", offset);
        }
        parser.setLocation(target, offset);
        for (int i = 0; i < args.length; i++) {
            if (placeMarkers.contains(i)) {
                // Any expression the parser left at a placeholder position is replaced by the null
                // marker.
                args[i] = null;
            }
        }
        Expression result = new CurriedFunction.PartialApply(target, args);
        parser.setLocation(result, offset);
        return result;
    }

    /**
     * Make the partial application of a dynamic function call with placeholders, such as
     * <code>$f(?, 1)</code>
     */
    @Override
    public Expression createDynamicCurriedFunction(XPathParser parser, Expression functionItem,
                                                   ArrayList<Expression> args, IntSet placeMarkers) {
        Expression[] argArray = args.toArray(new Expression[0]);
        for (int i = 0; i < argArray.length; i++) {
            if (placeMarkers.contains(i)) {
                argArray[i] = null;
            }
        }
        Expression result = new CurriedFunction.PartialApply(functionItem, argArray);
        // The location is the offset of the current token, which comes after the parsed call.
        parser.setLocation(result, parser.getTokenizer().currentTokenStartOffset);
        return result;
    }
}
