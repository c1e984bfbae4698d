package com.welromex.ee.trans;

import com.welromex.ee.xtupdate.SaxonInsert;
import com.welromex.ee.xtupdate.SaxonUpdate;
import com.welromex.xsltextn.style.SaxonElementFactory;

import net.sf.saxon.style.StyleElement;

/**
 * The factory for the extension instructions in the namespace {@code http://saxon.sf.net/} under
 * the enterprise configuration: those of the professional factory, and the instructions that
 * update a copy of a tree, {@code saxon:update} and {@code saxon:insert}.
 */

public class SaxonElementFactoryEE extends SaxonElementFactory {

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
            case "update":
                return SaxonUpdate.class;
            case "insert":
                return SaxonInsert.class;
            default:
                return super.getExtensionClass(localname);
        }
    }
}
