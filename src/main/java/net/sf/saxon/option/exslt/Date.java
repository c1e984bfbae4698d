package net.sf.saxon.option.exslt;

/**
 * The Java class that the experimental XPath compiler binds to the EXSLT dates-and-times
 * namespace (http://exslt.org/dates-and-times). Its public static methods would be callable as
 * functions in that namespace; it declares none, so no date function is bound through it.
 */
public final class Date {

    private Date() {
    }

}
