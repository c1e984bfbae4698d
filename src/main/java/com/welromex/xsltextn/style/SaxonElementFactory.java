package com.welromex.xsltextn.style;

import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.style.StyleElement;

/**
 * The factory for the extension instructions in the namespace {@code http://saxon.sf.net/}:
 * saxon:do, saxon:while, saxon:deep-update and saxon:tabulate-maps.
 */

public class SaxonElementFactory implements ExtensionElementFactory {

    /**
     * Identify the class that implements an extension element with a given local name.
     *
     * @param localname the local name of the element (its namespace is http://saxon.sf.net/)
     * @return the class of the style element that compiles it, or null if the name is not an
     *         extension instruction
     */

    @Override
    public Class<? extends StyleElement> getExtensionClass(String localname) {
        switch (localname) {
            case "do":
                return SaxonDo.class;
            case "while":
                return SaxonWhile.class;
            case "deep-update":
                return SaxonDeepUpdate.class;
            case "tabulate-maps":
                return SaxonTabulateMaps.class;
            default:
                return null;
        }
    }

}
