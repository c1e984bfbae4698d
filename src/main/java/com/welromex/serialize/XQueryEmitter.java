package com.welromex.serialize;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;

/**
 * The emitter for the output method {@code saxon:xquery}. The result is written as XML, but
 * in a form that can be pasted into an XQuery query as a direct constructor: the curly braces
 * "{" and "}" in text and attribute values, which XQuery would read as enclosed expressions,
 * are doubled ("{{", "}}"). Comments and processing instructions are written unchanged.
 */

public class XQueryEmitter extends XMLEmitter {

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        super.characters(doubleBraces(chars), locationId, properties);
    }

    @Override
    protected void writeAttribute(NodeName elCode, String attname, CharSequence value, int properties) throws XPathException {
        super.writeAttribute(elCode, attname, doubleBraces(value), properties);
    }

    private static CharSequence doubleBraces(CharSequence chars) {
        StringBuilder sb = null;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            if (sb == null && (c == '{' || c == '}')) {
                sb = new StringBuilder(chars.length() + 16);
                sb.append(chars, 0, i);
            }
            if (sb != null) {
                sb.append(c);
                if (c == '{' || c == '}') {
                    sb.append(c);
                }
            }
        }
        return sb == null ? chars : sb;
    }
}
