package net.sf.saxon.option.exslt;

/**
 * The Java class that the experimental XPath compiler binds to the EXSLT sets namespace
 * (http://exslt.org/sets). Its public static methods would be callable as functions in that
 * namespace; it declares none, so no set function is bound through it.
 */
public final class Sets {

    private Sets() {
    }

}
