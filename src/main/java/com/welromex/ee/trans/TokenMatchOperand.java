/*
 * Evaluates a wrapped expression, splits each resulting item's string value at whitespace, and
 * gathers the hash codes of the codepoint collation keys of the tokens into an integer set.
 * Hashing, equality and the string form all defer to the wrapped expression.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;

/**
 * Representation of a set of tokens (expressed as collation key hashcodes).
 */
public class TokenMatchOperand extends Characteristic<IntSet> {

    Expression exp;

    public TokenMatchOperand(Expression exp) {
        this.exp = exp;
    }

    @Override
    public IntSet evaluate(XPathContext context) throws XPathException {
        SequenceIterator<?> iter = exp.iterate(context);
        final IntHashSet keys = new IntHashSet();
        final StringCollator collator = CodepointCollator.getInstance();
        // Tokens repeated across or within items add one key, and an empty input sequence yields
        // an empty set.
        iter.forEachOrFail(item -> {
            Whitespace.Tokenizer seq = new Whitespace.Tokenizer(item.getStringValueCS());
            seq.forEach(token -> keys.add(collator.getCollationKey(token.getStringValueCS()).hashCode()));
        });
        return keys;
    }

    @Override
    public int hashCode() {
        return exp.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on isEqual of the wrapped expressions, not on reference identity.
        return obj instanceof TokenMatchOperand && exp.isEqual(((TokenMatchOperand) obj).exp);
    }

    @Override
    public String toString() {
        return exp.toString();
    }
}
