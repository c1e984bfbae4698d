package net.sf.saxon.option.exslt;

/**
 * The Java class that the experimental XPath compiler binds to the EXSLT math namespace
 * (http://exslt.org/math). Its public static methods would be callable as functions in that
 * namespace; it declares none, so no math function is bound through it.
 */
public final class Math {

    private Math() {
    }

}
