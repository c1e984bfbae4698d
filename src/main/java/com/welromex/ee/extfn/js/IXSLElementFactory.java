package com.welromex.ee.extfn.js;

import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.style.StyleElement;

/**
 * A factory that identifies the classes implementing the IXSL extension elements
 * in a stylesheet module
 */
public class IXSLElementFactory implements ExtensionElementFactory {

    public IXSLElementFactory() {

    }


    /**
     * Identify a class implementing an extension element with a given local name.
     *
     * @param localname the local name of the extension element (the namespace is always the IXSL namespace)
     * @return a class that implements this extension element, if recognized; or null otherwise
     */

    public Class<? extends StyleElement> getExtensionClass(String localname) {
        // Names match exactly and case-sensitively, so localname must not be null. Any other name,
        // including an empty one, returns null, meaning no IXSL extension element has that name.
        if (localname.equals("schedule-action")) {
            return IXSLScheduleAction.class;
        } else if (localname.equals("set-attribute")) {
            return IXSLSetAttribute.class;
        } else if (localname.equals("remove-attribute")) {
            return IXSLRemoveAttribute.class;
        } else if (localname.equals("set-property")) {
            return IXSLSetProperty.class;
        } else if (localname.equals("set-style")) {
            return IXSLSetStyle.class;
        } else {
            return null;
        }
    }

}
