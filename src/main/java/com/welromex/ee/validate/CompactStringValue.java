package com.welromex.ee.validate;

import java.util.Iterator;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.SingleAtomicIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * A string value represented in compact form (as a Java char array)
 */
public class CompactStringValue implements AtomicSequence {

    /**
     * Holds the characters only, so the value costs no more than the array; every accessor
     * rebuilds a String or StringValue from it on demand.
     */
    char[] value;

    /**
     * Construct a CompactStringValue
     *
     * @param content the string value. The supplied string is not retained, only the array of characters in the string
     */

    public CompactStringValue(String content) {
        // A null content throws NullPointerException here; an empty string gives a zero-length
        // array and a single empty-string item.
        value = content.toCharArray();
    }

    /**
     * Get the first (and only) item in the sequence.
     *
     * @return the value as a StringValue
     */

    @Override
    public AtomicValue head() {
        // A new StringValue is built on every call, so callers that need the item repeatedly
        // should keep the result.
        return new StringValue(new String(value));
    }

    /**
     * Get an iterator over all the items in the sequence
     *
     * @return an iterator over all the items
     */
    @Override
    public AtomicIterator iterate() {
        return new SingleAtomicIterator(head());
    }

    /**
     * Get the n'th item in the sequence (starting with 0 as the first item)
     *
     * @param n the position of the required item
     * @return the n'th item in the sequence, where the first item in the sequence is
     * numbered zero. If n is negative or >= the length of the sequence, returns null.
     */
    @Override
    public AtomicValue itemAt(int n) {
        // The sequence always has exactly one item, so only position 0 yields a value; negative or
        // larger positions give null.
        return (n == 0 ? head() : null);
    }

    /**
     * Get the length of the sequence
     *
     * @return the number of items in the sequence
     */
    @Override
    public int getLength() {
        // The length is fixed at 1 even for an empty string: an empty string is still one item.
        return 1;
    }

    /**
     * Get the canonical lexical representation as defined in XML Schema.
     *
     * @return the string value
     */
    @Override
    public CharSequence getCanonicalLexicalRepresentation() {
        return head().getStringValueCS();
    }

    /**
     * Get an object that implements the Comparable interface in the JDK, for use in
     * schema comparisons.
     *
     * @return the string value as a String
     */
    @Override
    public Comparable getSchemaComparable() {
        return new String(value);
    }

    /**
     * Get the string value, as a CharSequence
     */

    @Override
    public CharSequence getStringValueCS() {
        return head().getStringValueCS();
    }

    /**
     * Get the string value as a String
     */

    @Override
    public String getStringValue() {
        return head().getStringValue();
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        // Delegates to the single-item value, so for example start 0 and length 1 return the item,
        // while start 1 returns an empty sequence.
        return head().subsequence(start, length);
    }

    /**
     * Return the result of applying the XPath boolean() function, which is true
     * if the string is non-empty
     *
     * @return the result of evaluating fn:boolean() on this value
     * @throws XPathException if any error occurs
     */

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        // Tests the character count directly, so no String is built; "" is false and any other
        // string, even whitespace, is true.
        return (value.length != 0);
    }

    /**
     * Reduce a sequence to its simplest form
     *
     * @return the value as a StringValue
     */

    @Override
    public GroundedValue reduce() {
        return head();
    }

    /**
     * Get an iterator over all the items in the sequence
     *
     * @return an iterator over all the items in this sequence
     */
    @Override
    public Iterator<AtomicValue> iterator() {
        return head().iterator();
    }

    @Override
    public String toString() {
        // Quotes are added for display only; the content inside them is not escaped.
        return '"' + new String(value) + '"';
    }


}
