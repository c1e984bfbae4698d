package com.welromex.functions.extfn;

/**
 * Holder of the Java class that the experimental XPath compiler binds to the EXPath Archive module
 * namespace (http://expath.org/ns/archive).
 */
public final class EXPathArchive {

    private EXPathArchive() {
    }

    /**
     * The class bound to the archive namespace. Its public static methods would be callable as
     * functions in that namespace; it declares none, so no archive function is bound through it.
     */
    public static final class Archive {

        private Archive() {
        }

    }

}
