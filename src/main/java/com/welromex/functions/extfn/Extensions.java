package com.welromex.functions.extfn;

/**
 * The Java class that the experimental XPath compiler binds to the Saxon namespace
 * (http://saxon.sf.net/), beside the registered vendor functions. Its public static methods would
 * be callable as functions in that namespace; it declares none, so the saxon: functions are those
 * of the vendor function sets.
 */
public final class Extensions {

    private Extensions() {
    }

}
