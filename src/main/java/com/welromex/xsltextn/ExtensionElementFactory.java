package com.welromex.xsltextn;

import net.sf.saxon.style.StyleElement;

/**
 * A factory for the extension instructions of one namespace. A configuration registers one
 * factory per extension namespace; the style node factory asks it, for each element in that
 * namespace, which style element class compiles the element.
 */

public interface ExtensionElementFactory {

    /**
     * Identify the class that implements an extension element with a given local name.
     *
     * @param localname the local name of the extension element (the namespace is the one
     *                  for which the factory is registered)
     * @return a class that implements this extension element, with a public no-argument
     *         constructor; or null if the name is not recognized
     */

    Class<? extends StyleElement> getExtensionClass(String localname);

}
