package com.welromex.serialize;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;

/**
 * The emitter for the output method {@code saxon:base64Binary}: the text content of the result
 * is read as base64 (whitespace is ignored) and the octets it encodes are written to the output
 * stream, so that a stylesheet or query can write binary files.
 */

public class Base64BinaryEmitter extends BinaryTextEmitter {

    /**
     * Decode base64 text.
     *
     * @param text the text, without whitespace
     * @return the octets it encodes
     * @throws XPathException if the text is not valid base64
     */

    @Override
    protected byte[] decode(CharSequence text) throws XPathException {
        return new Base64BinaryValue(text).getBinaryValue();
    }
}
