package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * An XSD 1.1 xs:openContent element in a complex type: a wildcard for elements that may appear
 * interleaved with, or after, the content model. {@link XSDDefaultOpenContent} extends it for the
 * schema-wide default.
 */

public class XSDOpenContent extends SchemaElement {

    private String mode = "interleave";

    /**
     * Read the attributes
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, getAllowedAttributes());
        processId();
        String modeAtt = atts.getValue("", "mode");
        if (modeAtt != null) {
            modeAtt = Whitespace.trim(modeAtt);
            if (isAllowedMode(modeAtt)) {
                mode = modeAtt;
            } else {
                invalidAttributeValue("mode", modeAtt, null);
            }
        }
    }

    /**
     * Get the attributes allowed on this element
     *
     * @return the local names of the allowed attributes
     */

    protected String[] getAllowedAttributes() {
        return new String[]{"id", "mode"};
    }

    /**
     * Ask whether a value of the mode attribute is allowed
     *
     * @param value the trimmed value
     * @return true for "none", "interleave" or "suffix"
     */

    protected boolean isAllowedMode(String value) {
        return value.equals("none") || value.equals("interleave") || value.equals("suffix");
    }

    /**
     * Check the content: an optional annotation followed by an xs:any element, which is required
     * unless the mode is "none"
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (compiler.getLanguageVersion() != 11) {
            error(getDisplayName() + " requires XSD 1.1 to be enabled");
        }
        checkContentModel(stateTerms, stateTargets, false);
        if (getChildElement(XSDAny.class) == null && !mode.equals("none")) {
            error(getDisplayName() + " must contain an xs:any element unless mode='none'");
        }
    }

    private static final int[][] stateTerms = {{578, 579}, {579}, {}};
    private static final int[][] stateTargets = {{1, 2}, {2}, {}};

    @Override
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Get the mode as written
     *
     * @return "none", "interleave" or "suffix"
     */

    public String getModeName() {
        return mode;
    }

    /**
     * Get the mode as one of the open content constants of {@link ComplexType}
     *
     * @return OPEN_CONTENT_NONE, OPEN_CONTENT_INTERLEAVE or OPEN_CONTENT_SUFFIX
     */

    public int getMode() {
        return toMode(mode);
    }

    /**
     * Convert the name of an open content mode to one of the open content constants of {@link ComplexType}
     *
     * @param name "none", "interleave" or "suffix"
     * @return the constant
     */

    static int toMode(String name) {
        switch (name) {
            case "none":
                return ComplexType.OPEN_CONTENT_NONE;
            case "suffix":
                return ComplexType.OPEN_CONTENT_SUFFIX;
            default:
                return ComplexType.OPEN_CONTENT_INTERLEAVE;
        }
    }

    /**
     * Get the wildcard of the open content
     *
     * @return the wildcard of the xs:any child, or null if there is none
     */

    public Wildcard getWildcard() {
        XSDAny any = getChildElement(XSDAny.class);
        return any == null || any.getElementWildcard() == null ? null : any.getElementWildcard().getWildcard();
    }
}
