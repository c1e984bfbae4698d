package com.welromex.ee.stream.feed;

import com.welromex.ee.validate.Checker;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * The StringValueGatherer receives events and appends all character data it is given
 * to a supplied buffer.
 */
public class StringValueGatherer extends Checker {

    /**
     * The buffer is owned by the caller; this gatherer only appends to it.
     */
    private FastStringBuffer buffer;

    public StringValueGatherer(FastStringBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Receive notification of character data inside an element.
     *
     * @param chars      The characters
     * @param locationId Location of the character data in the original source document: null
     *                   if unknown.
     * @param properties Bit-set of properties
     * @throws net.sf.saxon.trans.XPathException
     *          for any failure
     */
    @Override
    public void characters(CharSequence chars, Location locationId, int properties)
            throws XPathException {
        // Only character events are kept; all other events are handled by the Checker superclass.
        buffer.append(chars);
    }

}
