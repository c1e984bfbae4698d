package com.welromex.xsltextn.style;

import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.style.StyleElement;

/**
 * The factory for the extension instructions in the older namespace {@code http://icl.com/saxon},
 * kept so that stylesheets written for it still run: saxon:while is available in that namespace.
 */

public class Saxon6ElementFactory implements ExtensionElementFactory {

    /**
     * Identify the class that implements an extension element with a given local name.
     *
     * @param localname the local name of the element (its namespace is http://icl.com/saxon)
     * @return the class of the style element that compiles it, or null if the name is not an
     *         extension instruction
     */

    @Override
    public Class<? extends StyleElement> getExtensionClass(String localname) {
        if (localname.equals("while")) {
            return SaxonWhile.class;
        } else {
            return null;
        }
    }

}
