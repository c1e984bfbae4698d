/*
 * Resolves a URI against the static base URI, opens a connection to it and returns the resource's
 * last-modified time as an xs:dateTime, or an empty sequence when the argument is empty or no time
 * is reported. Resolution and URL conversion errors are reported as FODC0005, connection errors as
 * FODC0002, and the connection is released whether or not the request succeeds.
 */
package com.welromex.functions.extfn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.EncodeForUri;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;

/**
 * saxon:last-modified(uri) opens a connection to a URI and returns any last-modified
 * result.
 */
public class LastModified extends SystemFunction {


    public ZeroOrOne<DateTimeValue> call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item item = arguments[0].head();
        // An empty argument gives an empty result without any network access.
        if (item == null) {
            return ZeroOrOne.empty();
        }
        String suppliedURI = item.getStringValue();
        URI absoluteURI;
        try {
            absoluteURI = ResolveURI.makeAbsolute(suppliedURI, getStaticBaseUriString());
        } catch (URISyntaxException e) {
            XPathException err = new XPathException(
                    "Invalid URI passed to saxon:last-modified(). Base='" + getStaticBaseUriString() +
                            " Relative='" + suppliedURI, e);
            err.setErrorCode("FODC0005");
            throw err;
        }

        // The resolved URI's percent-encoding is checked before a URL is built from it.
        EncodeForUri.checkPercentEncoding(absoluteURI.toString());

        URL absoluteURL;
        try {
            absoluteURL = absoluteURI.toURL();
        } catch (MalformedURLException e) {
            XPathException err = new XPathException(
                    "Invalid URL passed to saxon:last-modified(). Base='" + getStaticBaseUriString() +
                            " Relative='" + suppliedURI, e);
            err.setErrorCode("FODC0005");
            throw err;
        }

        long lastMod;
        URLConnection connection = null;
        try {
            connection = absoluteURL.openConnection();
            // Asking for gzip encoding only shapes the request; the body is never read here, only
            // the last-modified header value.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.connect();
            lastMod = connection.getLastModified();
        } catch (IOException e) {
            XPathException err = new XPathException(
                    "Cannot read from URI supplied to saxon:last-modified(). Base='" + getStaticBaseUriString() +
                            " Relative='" + suppliedURI, e);
            err.setErrorCode("FODC0002");
            throw err;
        } finally {
            if (connection != null) {
                // Runs on both success and failure, after getLastModified has been read or the
                // error caught.
                closeConnection(connection);
            }
        }
        // URLConnection reports 0 when the last-modified time is unknown, which maps to an empty
        // sequence rather than to the epoch.
        if (lastMod == 0L) {
            return ZeroOrOne.empty();
        } else {
            // The calendar takes the JVM's default time zone, so the resulting dateTime carries
            // that zone's offset.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastMod);
            return new ZeroOrOne<>(new DateTimeValue(c, true));
        }
    }

    /**
     * HTTP connections are disconnected, while other kinds are released by closing their input
     * stream; a failure there is ignored so it cannot replace the outcome of the request.
     */
    private static void closeConnection(URLConnection connection) {
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        } else {
            try {
                connection.getInputStream().close();
            } catch (IOException ignored) {
                // nothing further can be released
            }
        }
    }


}
