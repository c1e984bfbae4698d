package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Function;
import net.sf.saxon.regex.ARegularExpression;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * The pattern facet: the lexical form of the value must match a regular expression written in
 * the XML Schema regular expression language, which matches the whole string (there are no
 * anchors, and ^ and $ are ordinary characters).
 */
public class PatternFacet extends Facet {

    private String value;
    private RegularExpression regex;

    @Override
    public String getName() {
        return "pattern";
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Set the regular expression, compiling it with the XML Schema regular expression syntax
     *
     * @param value the regular expression
     * @throws SchemaException if the regular expression is not valid
     */

    @Override
    public void setValue(String value) throws SchemaException {
        try {
            List<String> warnings = new ArrayList<>();
            regex = new ARegularExpression(value, "", "XSD11", warnings, null);
        } catch (XPathException e) {
            throw new SchemaException("Invalid regular expression " + Err.wrap(value, Err.VALUE) +
                                              " in pattern facet: " + e.getMessage());
        }
        this.value = value;
    }

    /**
     * Get the compiled regular expression
     *
     * @return the regular expression, which matches a string only as a whole
     */

    public RegularExpression getRegularExpression() {
        return regex;
    }

    /**
     * Test whether the lexical form of a value matches the pattern
     *
     * @param value the value to be tested
     * @return true if the string value matches the regular expression in its entirety
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        return regex.matches(value.getStringValueCS());
    }

    @Override
    public Function getFacetAsFunctionItem() {
        return makeFacetFunctionItem(new StringValue(value));
    }

    /**
     * Join the patterns given in one derivation step into one facet. Patterns in the same
     * step are alternatives: a value must match one of them (whereas patterns of different
     * derivation steps must all be matched).
     *
     * @param patterns the pattern facets of one derivation step, at least two
     * @return a pattern facet that matches a string if any one of the patterns matches it
     * @throws SchemaException if the joined regular expression cannot be compiled
     */

    static PatternFacet makeDisjunction(List<PatternFacet> patterns) throws SchemaException {
        StringBuilder sb = new StringBuilder();
        boolean fixed = false;
        for (PatternFacet p : patterns) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append('(').append(p.getValue()).append(')');
            fixed |= p.isFixed();
        }
        PatternFacet joined = new PatternFacet();
        joined.setValue(sb.toString());
        joined.setFixed(fixed);
        joined.setMessage(patterns.get(0).getMessage());
        return joined;
    }
}
