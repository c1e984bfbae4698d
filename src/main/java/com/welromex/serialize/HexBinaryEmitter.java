package com.welromex.serialize;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.HexBinaryValue;

/**
 * The emitter for the output method {@code saxon:hexBinary}: the text content of the result is
 * read as hexadecimal digits, two to an octet (whitespace is ignored), and the octets are written
 * to the output stream, so that a stylesheet or query can write binary files.
 */

public class HexBinaryEmitter extends BinaryTextEmitter {

    /**
     * Decode hexadecimal text.
     *
     * @param text the text, without whitespace
     * @return the octets it encodes
     * @throws XPathException if the text is not valid hexBinary
     */

    @Override
    protected byte[] decode(CharSequence text) throws XPathException {
        return new HexBinaryValue(text).getBinaryValue();
    }
}
