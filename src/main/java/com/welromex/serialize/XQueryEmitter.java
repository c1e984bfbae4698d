package com.welromex.serialize;

import java.io.IOException;

import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;

/**
 * The emitter for the output method {@code saxon:xquery}. The result is written as XML, but
 * in a form that can be pasted into an XQuery query as a direct constructor: the curly braces
 * "{" and "}" in text and attribute values, which XQuery would read as enclosed expressions,
 * are doubled ("{{", "}}").
 */

public class XQueryEmitter extends XMLEmitter {

    /**
     * Write text or an attribute value, escaping the characters that XML needs escaped and
     * doubling curly braces.
     *
     * @param chars       the characters to be written
     * @param inAttribute true if the characters are in an attribute value
     */

    @Override
    protected void writeEscape(CharSequence chars, boolean inAttribute) throws IOException, XPathException {
        StringBuilder sb = null;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            if (c == '{' || c == '}') {
                if (sb == null) {
                    sb = new StringBuilder(chars.length() + 16);
                    sb.append(chars.subSequence(0, i));
                }
                sb.append(c);
            }
            if (sb != null) {
                sb.append(c);
            }
        }
        super.writeEscape(sb == null ? chars : sb, inAttribute);
    }
}
