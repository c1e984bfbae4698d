package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * An XSD 1.1 xs:defaultOpenContent element: the open content that applies to the complex types
 * of the schema document that have no xs:openContent of their own. It is validated before the
 * other children of xs:schema, and records the default on the xs:schema element.
 */

public class XSDDefaultOpenContent extends XSDOpenContent {

    @Override
    protected String[] getAllowedAttributes() {
        return new String[]{"appliesToEmpty", "id", "mode"};
    }

    @Override
    protected boolean isAllowedMode(String value) {
        return value.equals("interleave") || value.equals("suffix");
    }

    /**
     * Check the content, and record the default open content on the xs:schema element
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        String appliesToEmpty = getAttributeValue("", "appliesToEmpty");
        getXSDSchema().setDefaultOpenContent(getWildcard(), getModeName(),
                appliesToEmpty != null && processBoolean("appliesToEmpty", appliesToEmpty));
    }
}
