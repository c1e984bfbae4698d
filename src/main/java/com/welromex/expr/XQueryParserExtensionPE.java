package com.welromex.expr;

/**
 * Parser extension for XQuery in a licensed configuration: the higher-order function syntax of
 * XQuery 3.0 and 3.1 (named function references, inline functions, partial application and
 * function types). The update syntax is added by the Enterprise subclass.
 */
public class XQueryParserExtensionPE extends HofParserExtension {
}
