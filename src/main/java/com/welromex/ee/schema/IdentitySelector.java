package com.welromex.ee.schema;

/**
 * The selector of an identity constraint (xs:selector): an XPath expression, in the restricted
 * subset of XPath that XSD allows, that selects the nodes to which the fields apply, relative to
 * the element carrying the constraint.
 */
public class IdentitySelector extends FieldOrSelector {

    /**
     * Create a selector
     *
     * @param xpath the XPath expression as written in the schema document
     */

    public IdentitySelector(String xpath) {
        setXPath(xpath);
    }
}
