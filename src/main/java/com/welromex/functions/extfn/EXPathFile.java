package com.welromex.functions.extfn;

/**
 * The Java class that the experimental XPath compiler binds to the EXPath File module namespace
 * (http://expath.org/ns/file). Its public static methods would be callable as functions in that
 * namespace; it declares none: the file module's functions are those of
 * {@link EXPathFileFunctionSet}, which the configuration adds when external functions are allowed.
 */
public final class EXPathFile {

    private EXPathFile() {
    }

}
