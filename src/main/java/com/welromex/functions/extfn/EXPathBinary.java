package com.welromex.functions.extfn;

/**
 * The Java class that the experimental XPath compiler binds to the EXPath Binary module namespace
 * (http://expath.org/ns/binary). Its public static methods would be callable as functions in that
 * namespace; it declares none, so no binary-module function is bound through it.
 */
public final class EXPathBinary {

    private EXPathBinary() {
    }

}
