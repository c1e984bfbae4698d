package net.sf.saxon.option.exslt;

/**
 * The Java class that the experimental XPath compiler binds to the EXSLT random namespace
 * (http://exslt.org/random). Its public static methods would be callable as functions in that
 * namespace; it declares none, so no random function is bound through it.
 */
public final class Random {

    private Random() {
    }

}
