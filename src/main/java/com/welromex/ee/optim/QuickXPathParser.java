package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LookupExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.QNameParser;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * This class provides fast paths for parsing certain very simple expressions.
 * For simple expressions like {@code /a} or {@code $x/b} where the expression
 * contains only a small number of tokens, the expression tree is built
 * directly, without going through the general parsing algorithm.
 * <p>
 * This class works on the basis of looking for simple sequences of tokens. It
 * discards any expression that contains more than 30 characters (unless the
 * terminator is a closing curly brace), and any expression of more than seven
 * tokens. Otherwise it produces the sequence of tokens recognised, together
 * with their string values. It then consults a static hash table to see if the
 * pattern is recognised, and if so, calls a lambda function to assemble the
 * parsed tokens, returning an Expression if the tokens are recognised, or null
 * otherwise. The terminator token indicates the end of the expression to be
 * recognised.
 * <p>
 * If the parse fails for any reason, the function returns null, so that the
 * caller can fall back to the regular parsing algorithm.
 * <p>
 * The way the pattern-matching works is as follows: the list of tokens found in
 * the expression is packed into a long value, and this value is then looked up
 * in the hash map to see if it is a valid pattern. If a matching pattern is
 * found, the corresponding lambda function is called with two arguments, the
 * list of string values (one per token), and the static context, and the
 * result of the function is returned as the result of the parse.
 * <p>
 * For example, given the expression {@code /a}, the result of the tokenizing
 * operation will be the sequence of tokens {@code (Token.SLASH,Token.NAME)},
 * and the method {@link #parse(Tokenizer, StaticContext, String, int, int)}
 * will search for an entry in the hash map patterns for the key
 * {@code (Token.SLASH << 8) + Token.NAME}.
 */

public class QuickXPathParser implements XPathParser.Accelerator {

    public QuickXPathParser() {
    }

    /**
     * A map from long keys to expression "makers". The key is a compressed
     * form of a sequence of tokens. The maker registered for a sequence of
     * tokens is responsible for creating an expression when that sequence is
     * encountered. The argument to this function is the list of values of the
     * tokens parsed, one per token used in the key.
     * <p>
     * Each token code uses 8 bits.
     */

    private static Map<Long, ExpressionMaker> patterns = new HashMap<>();
    static {

        // expression is empty sequence
        patterns.put(key(Token.LPAR, Token.RPAR),
                        (tokens, env) -> Literal.makeLiteral(EmptySequence.getInstance()));

        // expression is empty array
        patterns.put(key(Token.LSQB, Token.RSQB),
                        (tokens, env) -> Literal.makeLiteral(SimpleArrayItem.EMPTY_ARRAY));

        // expression is context item
        patterns.put(key(Token.DOT), (tokens, env) -> new ContextItemExpression());

        // expression is .. (parent::node())
        patterns.put(key(Token.DOTDOT),
                        (tokens, env) -> new AxisExpression(AxisInfo.PARENT, AnyNodeTest.getInstance()));

        // expression is * (child::element())
        patterns.put(key(Token.STAR),
                        (tokens, env) -> new AxisExpression(AxisInfo.CHILD, NodeKindTest.ELEMENT));

        // expression is string constant
        patterns.put(key(Token.STRING_LITERAL),
                        (tokens, env) -> StringLiteral.makeLiteral(StringValue.makeStringValue(tokens.get(0))));

        // expression is numeric constant
        patterns.put(key(Token.NUMBER), (tokens, env) -> toNumericLiteral(tokens.get(0)));

        // expression is /
        patterns.put(key(Token.SLASH), (tokens, env) -> new RootExpression());

        // expression is node() or element() or text() or comment() or
        // processing-instruction()
        patterns.put(key(Token.NODEKIND, Token.RPAR), (tokens, env) -> {
            // The NODEKIND token carries the kind name with the opening parenthesis, which is why
            // "node()" is keyed as NODEKIND followed by RPAR.
            String kind = tokens.get(0);
            NodeTest type = null;
            switch (kind) {
            case "node":
                type = AnyNodeTest.getInstance();
                break;
            case "element":
                type = NodeKindTest.ELEMENT;
                break;
            case "text":
                type = NodeKindTest.TEXT;
                break;
            case "comment":
                type = NodeKindTest.COMMENT;
                break;
            case "processing-instruction":
                type = NodeKindTest.PROCESSING_INSTRUCTION;
                break;
            // Other kind tests, such as attribute() or document-node(), return null here and are
            // left to the general parser.
            default:
                return null;
            }
            return new AxisExpression(AxisInfo.CHILD, type);
        });

        // expression is a variable reference
        patterns.put(key(Token.DOLLAR, Token.NAME), (tokens, env) -> {
            StructuredQName qName = QuickXPathParser.verifyQName(tokens.get(1), env);
            return env.bindVariable(qName);
        });

        // expression is an attribute axis
        patterns.put(key(Token.AT, Token.NAME), (tokens, env) -> {
            StructuredQName qName = QuickXPathParser.verifyQName(tokens.get(1), env);
            return new AxisExpression(AxisInfo.ATTRIBUTE,
                            new NameTest(Type.ATTRIBUTE, qName.getURI(), qName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
        });

        // expression is an @* axis
        patterns.put(key(Token.AT, Token.STAR),
                        (tokens, env) -> new AxisExpression(AxisInfo.ATTRIBUTE, NodeKindTest.ATTRIBUTE));

        // expression is a name (on child axis)
        patterns.put(key(Token.NAME), (tokens, env) -> {
            // A bare name is a child-axis element step, so the default element namespace applies
            // to an unprefixed name.
            StructuredQName qName = verifyElementQName(tokens.get(0), env);
            return new AxisExpression(AxisInfo.CHILD, new NameTest(Type.ELEMENT, qName.getURI(),
                            qName.getLocalPart(), env.getConfiguration().getNamePool()));
        });

        // expression is array{} or map{}
        patterns.put(key(Token.KEYWORD_CURLY, Token.RCURLY), (tokens, env) -> {
            // The token value is the keyword before the brace. Only "map" and "array" with nothing
            // between the braces are handled; any other keyword returns null.
            String delim = tokens.get(0);
            if (delim.equals("map")) {
                return Literal.makeLiteral(new HashTrieMap());
            } else if (delim.equals("array")) {
                return Literal.makeLiteral(SimpleArrayItem.EMPTY_ARRAY);
            } else {
                return null;
            }
        });

        // expression is (foo()) - function call with zero arguments
        patterns.put(key(Token.FUNCTION, Token.RPAR), (tokens, env) -> {
            // The FUNCTION token carries the function name with its opening parenthesis, so
            // "foo()" is FUNCTION followed by RPAR. The arity passed to bind must equal the number
            // of argument expressions.
            StructuredQName functionName = verifyFunctionQName(tokens.get(0), env);
                        // The reasons collected by bind are not used. If bind yields null, parse
                        // returns null.
                        List<String> reasons = new ArrayList<>();
            return env.getFunctionLibrary().bind(new SymbolicName.F(functionName, 0), new Expression[0], env,
                    reasons);
                });

        // expression is (foo(.)) - function call with the context item as argument
        patterns.put(key(Token.FUNCTION, Token.DOT, Token.RPAR), (tokens, env) -> {
            StructuredQName functionName = verifyFunctionQName(tokens.get(0), env);
                        List<String> reasons = new ArrayList<>();
            // Argument expressions get the containing location here; the call itself gets it in
            // parse.
            Expression cie = new ContextItemExpression();
            cie.setLocation(env.getContainingLocation());
            return env.getFunctionLibrary().bind(new SymbolicName.F(functionName, 1), new Expression[] { cie },
                    env, reasons);
        });

        // expression is (foo(bar)) - function call with one argument which is a
        // child:bar element
        patterns.put(key(Token.FUNCTION, Token.NAME, Token.RPAR), (tokens, env) -> {
            StructuredQName functionName = verifyFunctionQName(tokens.get(0), env);
            // The argument is resolved with the default element namespace, while the function name
            // uses the default function namespace.
            StructuredQName elementName = verifyElementQName(tokens.get(1), env);
                        List<String> reasons = new ArrayList<>();
            Expression arg = new AxisExpression(AxisInfo.CHILD,
                    new NameTest(Type.ELEMENT, elementName.getURI(), elementName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
            arg.setLocation(env.getContainingLocation());
            return env.getFunctionLibrary().bind(new SymbolicName.F(functionName, 1),
                    new Expression[] { arg }, env, reasons);
        });

        // expression is (foo($x)) - function call with one argument which is a
        // variable
        patterns.put(key(Token.FUNCTION, Token.DOLLAR, Token.NAME, Token.RPAR), (tokens, env) -> {
            StructuredQName variableName = verifyQName(tokens.get(2), env);
            Expression arg = env.bindVariable(variableName);
            arg.setLocation(env.getContainingLocation());
            StructuredQName functionName = verifyFunctionQName(tokens.get(0), env);
                        List<String> reasons = new ArrayList<>();
            return env.getFunctionLibrary().bind(new SymbolicName.F(functionName, 1), new Expression[] { arg },
                    env, reasons);
        });

        // expression is (foo(@id)) - function call with one argument which is an
        // attribute
        patterns.put(key(Token.FUNCTION, Token.AT, Token.NAME, Token.RPAR), (tokens, env) -> {
            // Attribute names go through verifyQName, so an unprefixed attribute name is in no
            // namespace rather than the default element namespace.
            StructuredQName attributeName = verifyQName(tokens.get(2), env);
            Expression arg = new AxisExpression(AxisInfo.ATTRIBUTE,
                    new NameTest(Type.ATTRIBUTE, attributeName.getURI(), attributeName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
            arg.setLocation(env.getContainingLocation());
            StructuredQName functionName = verifyFunctionQName(tokens.get(0), env);
                        List<String> reasons = new ArrayList<>();
            return env.getFunctionLibrary().bind(new SymbolicName.F(functionName, 1),
                    new Expression[] { arg }, env, reasons);
        });

        // expression is (foo("bar")) - function call with one argument which is
        // a string literal
        patterns.put(key(Token.FUNCTION, Token.STRING_LITERAL, Token.RPAR), (tokens, env) -> {
            Expression arg = StringLiteral.makeLiteral(StringValue.makeStringValue(tokens.get(1)));
            arg.setLocation(env.getContainingLocation());
            StructuredQName functionName = verifyFunctionQName(tokens.get(0), env);
                        List<String> reasons = new ArrayList<>();
            return env.getFunctionLibrary().bind(new SymbolicName.F(functionName, 1),
                    new Expression[] { arg }, env, reasons);
        });

        // PATH EXPRESSIONS
        // expression is child::element/child::element
        patterns.put(key(Token.NAME, Token.SLASH, Token.NAME), (tokens, env) -> {
            // In "a/b" both steps are child-axis element tests. The left side selects the starting
            // nodes and the right side is applied to each of them.
            StructuredQName elementName = QuickXPathParser.verifyElementQName(tokens.get(0), env);
            Expression start = new AxisExpression(AxisInfo.CHILD,
                    new NameTest(Type.ELEMENT, elementName.getURI(), elementName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
            start.setLocation(env.getContainingLocation());
            elementName = QuickXPathParser.verifyElementQName(tokens.get(2), env);
            Expression step = new AxisExpression(AxisInfo.CHILD,
                    new NameTest(Type.ELEMENT, elementName.getURI(), elementName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
            step.setLocation(env.getContainingLocation());
            return new SlashExpression(start, step);
        });

        // expression is child::element|child::element
        patterns.put(key(Token.NAME, Token.UNION, Token.NAME), (tokens, env) -> {
            // Passing Token.UNION as the operator makes the VennExpression the union of the two
            // child-axis selections.
            StructuredQName elementName = QuickXPathParser.verifyElementQName(tokens.get(0), env);
            Expression one = new AxisExpression(AxisInfo.CHILD,
                    new NameTest(Type.ELEMENT, elementName.getURI(), elementName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
            one.setLocation(env.getContainingLocation());
            elementName = QuickXPathParser.verifyElementQName(tokens.get(2), env);
            Expression two = new AxisExpression(AxisInfo.CHILD,
                    new NameTest(Type.ELEMENT, elementName.getURI(), elementName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
            two.setLocation(env.getContainingLocation());
            return new VennExpression(one, Token.UNION, two);
        });

        // expression is child::element/attribute::att
        patterns.put(key(Token.NAME, Token.SLASH, Token.AT, Token.NAME), (tokens, env) -> {
            StructuredQName elementName = QuickXPathParser.verifyElementQName(tokens.get(0), env);
            Expression start = new AxisExpression(AxisInfo.CHILD,
                    new NameTest(Type.ELEMENT, elementName.getURI(), elementName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
            start.setLocation(env.getContainingLocation());
            StructuredQName attributeName = QuickXPathParser.verifyQName(tokens.get(3), env);
            Expression step = new AxisExpression(AxisInfo.ATTRIBUTE,
                    new NameTest(Type.ATTRIBUTE, attributeName.getURI(), attributeName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
            step.setLocation(env.getContainingLocation());
            return new SlashExpression(start, step);
        });

        // expression is $x/attribute::att
        patterns.put(key(Token.DOLLAR, Token.NAME, Token.SLASH, Token.AT, Token.NAME), (tokens, env) -> {
            // The left side of the path is the variable itself rather than an axis step, so no
            // element namespace is involved for it.
            StructuredQName variableName = QuickXPathParser.verifyQName(tokens.get(1), env);
            Expression start = env.bindVariable(variableName);
            start.setLocation(env.getContainingLocation());
            StructuredQName attributeName = QuickXPathParser.verifyQName(tokens.get(4), env);
            Expression step = new AxisExpression(AxisInfo.ATTRIBUTE,
                    new NameTest(Type.ATTRIBUTE, attributeName.getURI(), attributeName.getLocalPart(),
                                            env.getConfiguration().getNamePool()));
            step.setLocation(env.getContainingLocation());
            return new SlashExpression(start, step);
        });

        // expression is $x[1]
        patterns.put(key(Token.DOLLAR, Token.NAME, Token.LSQB, Token.NUMBER, Token.RSQB), (tokens, env) -> {
            StructuredQName variableName = QuickXPathParser.verifyQName(tokens.get(1), env);
            Expression var = env.bindVariable(variableName);
            var.setLocation(env.getContainingLocation());
            // The test is on the token text, so only the literal "1" takes the first-item
            // shortcut. "1.0" or "01" still build a numeric FilterExpression, which selects the
            // same item.
            if (tokens.get(3).equals("1")) {
                return FirstItemExpression.makeFirstItemExpression(var);
            } else {
                Expression subscript = QuickXPathParser.toNumericLiteral(tokens.get(3));
                subscript.setLocation(env.getContainingLocation());
                return new FilterExpression(var, subscript);
            }
        });

        // -------- Lookup operator
        // ----------------------------------------

        // expression is $p?id
        patterns.put(key(Token.DOLLAR, Token.NAME, Token.QMARK, Token.NAME), (tokens, env) -> {
            StructuredQName variableName = QuickXPathParser.verifyQName(tokens.get(1), env);
            Expression var = env.bindVariable(variableName);
            var.setLocation(env.getContainingLocation());
            // The NAME token may be a prefixed QName, which is not a valid lookup key. Such input
            // returns null.
            if (!NameChecker.isValidNCName(tokens.get(3))) {
                return null;
            }
            return new LookupExpression(var, new StringLiteral(tokens.get(3)));
        });

        // comparison expressions -----------------------------------
        // expression is $var = "literal"
        patterns.put(key(Token.DOLLAR, Token.NAME, Token.EQUALS, Token.STRING_LITERAL), (tokens, env) -> {
            // GeneralComparison20 applies the XPath 2.0 comparison rules. In backwards-compatible
            // mode the pattern therefore declines and leaves the expression to the general parser.
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName varName = QuickXPathParser.verifyQName(tokens.get(1), env);
            Expression exp0 = env.bindVariable(varName);
            exp0.setLocation(env.getContainingLocation());
            Expression exp1 = new StringLiteral(tokens.get(3));
            exp1.setLocation(env.getContainingLocation());
            return new GeneralComparison20(exp0, Token.EQUALS, exp1);
        });

        // expression is $var != "literal"
        patterns.put(key(Token.DOLLAR, Token.NAME, Token.NE, Token.STRING_LITERAL), (tokens, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName varName = QuickXPathParser.verifyQName(tokens.get(1), env);
            Expression exp0 = env.bindVariable(varName);
            exp0.setLocation(env.getContainingLocation());
            Expression exp1 = new StringLiteral(tokens.get(3));
            exp1.setLocation(env.getContainingLocation());
            return new GeneralComparison20(exp0, Token.NE, exp1);
        });

        // expression is $var = 99
        patterns.put(key(Token.DOLLAR, Token.NAME, Token.EQUALS, Token.NUMBER), (tokens, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName varName = QuickXPathParser.verifyQName(tokens.get(1), env);
            Expression exp0 = env.bindVariable(varName);
            exp0.setLocation(env.getContainingLocation());
            Expression exp1 = QuickXPathParser.toNumericLiteral(tokens.get(3));
            exp1.setLocation(env.getContainingLocation());
            return new GeneralComparison20(exp0, Token.EQUALS, exp1);
        });

        // expression is $var != 99
        patterns.put(key(Token.DOLLAR, Token.NAME, Token.NE, Token.NUMBER), (tokens, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName varName = QuickXPathParser.verifyQName(tokens.get(1), env);
            Expression exp0 = env.bindVariable(varName);
            exp0.setLocation(env.getContainingLocation());
            Expression exp1 = QuickXPathParser.toNumericLiteral(tokens.get(3));
            exp1.setLocation(env.getContainingLocation());
            return new GeneralComparison20(exp0, Token.NE, exp1);
        });

        // expression is $n + 1
        patterns.put(key(Token.DOLLAR, Token.NAME, Token.PLUS, Token.NUMBER), (tokens, env) -> {
            // As for comparisons, arithmetic follows different rules in backwards-compatible mode,
            // so the pattern returns null there.
            if (env.isInBackwardsCompatibleMode()) {
                return null;
            }
            StructuredQName varName = QuickXPathParser.verifyQName(tokens.get(1), env);
            Expression exp0 = env.bindVariable(varName);
            exp0.setLocation(env.getContainingLocation());
            Expression exp1 = QuickXPathParser.toNumericLiteral(tokens.get(3));
            exp1.setLocation(env.getContainingLocation());
            return new ArithmeticExpression(exp0, Token.PLUS, exp1);
        });

        // expression is axis::name, on a forwards axis other than the
        // attribute and namespace axes
        patterns.put(key(Token.AXIS, Token.NAME), (tokens, env) -> {
            // The AXIS token value is the axis name, e.g. "descendant" for "descendant::x".
            byte axisNo = AxisInfo.getAxisNumber(tokens.get(0));
            // Reverse axes return null, as do the attribute and namespace axes, whose principal
            // node kind is not element. Only forward element axes fit a NameTest on Type.ELEMENT.
            boolean forwards = AxisInfo.isForwards[axisNo];
            if (!forwards || axisNo == AxisInfo.ATTRIBUTE || axisNo == AxisInfo.NAMESPACE) {
                return null;
            }
            StructuredQName elementName = QuickXPathParser.verifyElementQName(tokens.get(1), env);
            return new AxisExpression(axisNo, new NameTest(Type.ELEMENT, elementName.getURI(),
                            elementName.getLocalPart(), env.getConfiguration().getNamePool()));
        });

    }

    /**
     * A single pattern: implemented as a lambda function with two arguments:
     * the list of token values, as strings, and the static context. The
     * function returns an Expression if successful, or null if not.
     */

    @FunctionalInterface
    private interface ExpressionMaker {
        /**
         * Returning null and throwing XPathException both make parse return null, so a maker may
         * decline any input it does not fully handle.
         */
        Expression make(List<String> tokens, StaticContext env) throws XPathException;
    }

    /**
     * The parse method.
     * 
     * @param lexer
     *            the tokenizer to be used
     * @param env
     *            the static context
     * @param input
     *            the expression to be parsed
     * @param start
     *            the starting offset in the expression
     * @param terminator
     *            the terminator we look for in the input string
     * @return null (if the expression is considered too complicated for the
     *         quick parser) or an Expression
     */
    @Override
    public Expression parse(Tokenizer lexer, StaticContext env, String input, int start, int terminator) {
        // Inputs with more than 30 remaining characters are rejected outright. The check is
        // skipped for a closing curly brace terminator, because tokenizing stops at the terminator
        // and the text from start onwards may then hold more than the expression.
        if (input.length() - start > 30 && terminator != Token.RCURLY) {
            return null;
        }
        try {
            lexer.tokenize(input, start, -1);
            List<Integer> tokens = new ArrayList<>();
            List<String> values = new ArrayList<>();
            // At most seven tokens are collected, since the check fires before an eighth would be
            // added. This keeps the key within 56 of the long's 64 bits.
            while ((lexer.currentToken != Token.EOF) && lexer.currentToken != terminator) {
                if (tokens.size() > 6) {
                    return null; // avoid generating long token ids
                }
                tokens.add(lexer.currentToken);
                values.add(lexer.currentTokenValue);
                lexer.next();
                if (lexer.currentToken == Token.RCURLY) {
                    lexer.lookAhead();
                }
            }
            // Reaching EOF when a different terminator was expected means the expression is
            // incomplete here, so the caller falls back to the regular parse.
            if (lexer.currentToken != terminator) {
                return null;
            }
            // The terminator is not part of the key, so the same pattern serves any terminator.
            long key = key(tokens);
            ExpressionMaker maker = patterns.get(key);
            if (maker == null) {
                return null;
            } else {
                Expression exp = maker.make(values, env);
                if (exp != null) {
                    // The whole expression gets the containing location. A null from the maker is
                    // passed straight back.
                    exp.setLocation(env.getContainingLocation());
                }
                return exp;
            }
        } catch (XPathException e) {
            // Any syntax or binding error makes the quick path give up rather than fail, so that
            // the caller falls back to the regular parse.
            return null;
        }
    }

    /**
     * Encode a list of tokens to form the map key. Each token is represented by
     * its code (value in the range 0..255) and these are concatenated in a
     * single 64-bit long.
     * 
     * @param tokens list of tokens
     * @return a long integer uniquely identifying the list of tokens
     */

    private static long key(List<Integer> tokens) {
        // Each token is shifted into the next 8 bits. For example, (SLASH, NAME) gives (SLASH <<
        // 8) + NAME, and a five-token pattern such as $x[1] occupies 40 bits. Codes must stay
        // below 256 for the fields not to overlap.
        long key = 0;
        for (int token : tokens) {
            key = (key << 8) + token;
        }
        return key;
    }

    /**
     * Encode a list of tokens to form the map key. Each token is represented by
     * its code (value in the range 0..255) and these are concatenated in a
     * single 64-bit long.
     * 
     * @param tokens list of tokens
     * @return a long integer uniquely identifying the list of tokens
     */

    private static long key(Integer... tokens) {
        // This varargs form is used when registering patterns. It must compute exactly what the
        // list form computes in parse, or registered patterns would never be found.
        long key = 0;
        for (int token : tokens) {
            key = (key << 8) + token;
        }
        return key;
    }

    /**
     * Parse a qualified name, used for variables, attributes, etc
     * 
     * @param in
     *            the string to be parsed
     * @param env
     *            the static context
     * @return a StructuredQName with the parsed name
     * @throws XPathException
     *             if the name is invalid
     */

    static StructuredQName verifyQName(String in, StaticContext env) throws XPathException {
        // No default namespace is set, so an unprefixed variable or attribute name is in no
        // namespace. An undeclared prefix or a malformed name throws XPathException.
        return new QNameParser(env.getNamespaceResolver()).parse(in);
    }

    /**
     * Parse a qualified name used for elements, using the default element
     * namespace if there is no prefix
     * 
     * @param in
     *            the string to be parsed
     * @param env
     *            the static context
     * @return a StructuredQName with the parsed name
     * @throws XPathException
     *             if the name is invalid
     */

    static StructuredQName verifyElementQName(String in, StaticContext env) throws XPathException {
        QNameParser qNameParser = new QNameParser(env.getNamespaceResolver());
        // Unprefixed element names take the default element namespace from the static context.
        qNameParser.setDefaultNamespace(env.getDefaultElementNamespace());
        return qNameParser.parse(in);
    }

    /**
     * Parse a function name. An unprefixed name takes the default function namespace.
     */
    static StructuredQName verifyFunctionQName(String in, StaticContext env) throws XPathException {
        QNameParser qNameParser = new QNameParser(env.getNamespaceResolver());
        qNameParser.setDefaultNamespace(env.getDefaultFunctionNamespace());
        return qNameParser.parse(in);
    }

    /**
     * Convert a string token such as "14.256" to a numeric literal in the
     * expression tree.
     * 
     * @param value
     *            the string representation of the number
     * @return a Literal expression representing the number, or null if the
     *         string is not a valid number
     */

    private static Expression toNumericLiteral(String value) {
        NumericValue number = NumericValue.parseNumber(value);
        if (number.isNaN()) {
            return null;
        } else {
            return Literal.makeLiteral(number);
        }
    }

}
