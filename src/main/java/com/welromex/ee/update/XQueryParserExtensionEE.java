/*
 * Adds XQuery Update support to the query parser extension. When it is built with updating set,
 * parseExtendedExprSingle sends the current token to the matching UpdateParser method; otherwise
 * every token goes to the superclass. It also parses the declare revalidation prolog declaration,
 * storing the chosen mode on the QueryModule, and parses updating function declarations as
 * ordinary function declarations that carry the updating annotation.
 */
package com.welromex.ee.update;

import com.welromex.expr.XQueryParserExtensionPE;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;

public class XQueryParserExtensionEE extends XQueryParserExtensionPE {

    /**
     * Fixed at construction; decides whether update syntax is recognized at all.
     */
    private boolean acceptUpdateSyntax = false;
    /**
     * Set by the first revalidation declaration this extension parses; a second one fails with
     * XUST0003.
     */
    private boolean foundRevalidationDeclaration = false;

    public XQueryParserExtensionEE(boolean updating) {
        this.acceptUpdateSyntax = updating;
    }

    /**
     * Parse a "declare revalidation" declaration in the Prolog of the query
     */

    @Override
    public void parseRevalidationDeclaration(XQueryParser parser) throws XPathException {
        // A revalidation declaration is itself update syntax, so it is rejected first when updates
        // are off.
        checkXQueryUpdate(parser);
        if (foundRevalidationDeclaration) {
            parser.grumble("declare revalidation appears more than once", "XUST0003");
        }
        foundRevalidationDeclaration = true;
        parser.nextToken();
        parser.expect(Token.NAME);
        int val;
        Tokenizer tokenizer = parser.getTokenizer();
        // revalidation modes: 1 = strict, 2 = lax, 4 = skip
        if ("strict".equals(tokenizer.currentTokenValue)) {
            val = 1;
        } else if ("lax".equals(tokenizer.currentTokenValue)) {
            val = 2;
        } else if ("skip".equals(tokenizer.currentTokenValue)) {
            val = 4;
        } else {
            // An unknown mode name raises a syntax error; the assignment after it keeps val
            // definitely assigned under Java's rules.
            parser.grumble("revalidation mode must be 'strict', 'lax', or 'skip'");
            val = 4;
        }
        ((QueryModule)parser.getStaticContext()).setRevalidationMode(val);
        // Moves past the mode name to the token that follows the declaration.
        parser.nextToken();
    }

    @Override
    public void parseUpdatingFunctionDeclaration(XQueryParser parser) throws XPathException {
        parser.parseFunctionDeclaration(AnnotationList.singleton(new Annotation(Annotation.UPDATING)));
    }

    @Override
    protected Expression parseExtendedExprSingle(XPathParser parser) throws XPathException {
        if (acceptUpdateSyntax) {
            Tokenizer tokenizer = parser.getTokenizer();
            // Each listed token code selects one UpdateParser method; any other code, and every
            // token when update syntax is off, goes to the superclass.
            switch (tokenizer.currentToken) {
                 case 111:
                     return UpdateParser.parseInsertExpression(parser);

                 case 112:
                     return UpdateParser.parseDeleteExpression(parser);

                 case 113:
                     return UpdateParser.parseReplaceNodeExpression(parser);

                 case 114:
                     return UpdateParser.parseReplaceValueExpression(parser);

                 case 115:
                     return UpdateParser.parseRenameExpression(parser);

                 case 219:
                     return UpdateParser.parseTransformExpression(parser);

                 default:
                     // fall through
            }
        }
        return super.parseExtendedExprSingle(parser);
    }

    /**
     * Raises a syntax error when update syntax appears while update support is off.
     */
    private void checkXQueryUpdate(XPathParser parser) throws XPathException {
        if (!acceptUpdateSyntax) {
            parser.grumble("XQuery update syntax encountered in a non-updating query");
        }
    }

}
