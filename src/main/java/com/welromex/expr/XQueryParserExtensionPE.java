package com.welromex.expr;

import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * Parser extension for XQuery in a licensed configuration: the higher-order function syntax of
 * XQuery 3.0 and 3.1 (named function references, inline functions, partial application and
 * function types), and type alias declarations <code>declare type name = ItemType;</code> (a
 * Saxon syntax extension; an alias is used as <code>~name</code>). The update syntax is added by
 * the Enterprise subclass.
 */
public class XQueryParserExtensionPE extends HofParserExtension {

    /**
     * Parse a type alias declaration. The current token is <code>declare type</code>.
     */
    @Override
    public void parseTypeAliasDeclaration(XQueryParser parser) throws XPathException {
        Tokenizer t = parser.getTokenizer();
        parser.nextToken();
        parser.expect(Token.NAME);
        StructuredQName name = parser.makeStructuredQName(t.currentTokenValue, "");
        parser.nextToken();
        parser.expect(Token.EQUALS);
        parser.nextToken();
        ItemType type = parser.parseItemType();
        ((QueryModule) parser.getStaticContext()).getPackageData().obtainTypeAliasManager().registerTypeAlias(name, type);
    }
}
