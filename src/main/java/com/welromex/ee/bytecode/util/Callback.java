package com.welromex.ee.bytecode.util;

import com.welromex.expr.JavaExtensionFunctionCall;

import java.lang.reflect.InvocationTargetException;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

/**
 * Static methods that generated code calls where the work is easier written in Java than
 * emitted as byte code. Each gives the same result, or raises the same error, as the
 * interpreted expression.
 */
public class Callback {

    private Callback() {
    }

    /**
     * Build an error message from a template, replacing "{$1}" by a depiction of a value.
     *
     * @param template the message template
     * @param value    the value to be shown: an item is shown as the error messages of the
     *                 interpreter show it, a string is shown quoted
     * @return the message
     */
    public static String makeMessageFromTemplate(String template, Object value) {
        String shown;
        if (value instanceof Item) {
            shown = Err.depict((Item) value).toString();
        } else if (value instanceof CharSequence) {
            shown = Err.wrap((CharSequence) value, Err.VALUE);
        } else {
            shown = String.valueOf(value);
        }
        return template.replace("{$1}", shown);
    }

    /**
     * Convert a double to an integer, as a cast to xs:integer does, for code that holds
     * integers as Java longs.
     *
     * @param value the double value
     * @return the value truncated towards zero
     * @throws XPathException FOCA0002 if the value is NaN or infinite (as for the cast), or
     *                        FOAR0002 if the integer is outside the range that a long can hold
     */
    public static long doubleToIntegerOrError(double value) throws XPathException {
        ConversionResult result = IntegerValue.makeIntegerValue(value);
        if (result instanceof ValidationFailure) {
            throw ((ValidationFailure) result).makeException();
        }
        if (!(result instanceof Int64Value)) {
            throw new XPathException("Integer value " + result + " is too large for compiled code", "FOAR0002");
        }
        return ((Int64Value) result).longValue();
    }

    /**
     * Convert a string to a boolean, as a cast to xs:boolean does.
     *
     * @param value the string
     * @return 1 for true, 0 for false, and -1 if the string is not a valid boolean
     */
    public static int booleanFromString(CharSequence value) {
        ConversionResult result = BooleanValue.fromString(value);
        if (result instanceof BooleanValue) {
            return ((BooleanValue) result).getBooleanValue() ? 1 : 0;
        }
        return -1;
    }

    /**
     * Make the type error raised when two atomic values cannot be compared.
     *
     * @param a          the first value
     * @param b          the second value
     * @param systemId   the module in which the comparison appears
     * @param lineNumber the line of the comparison
     * @return the error (XPTY0004), to be thrown by the caller
     */
    public static XPathException makeNonComparableException(AtomicValue a, AtomicValue b,
                                                            String systemId, int lineNumber) {
        XPathException err = new XPathException("Cannot compare " + Type.displayTypeName(a) +
                                                        " to " + Type.displayTypeName(b), "XPTY0004");
        err.setIsTypeError(true);
        err.setLocation(new ExplicitLocation(systemId, lineNumber, -1));
        return err;
    }

    /**
     * Make the error raised when a Java method or constructor called as an extension function
     * throws an exception.
     *
     * @param e    the exception thrown by the Java code
     * @param call the extension function call
     * @return the error to be thrown by the caller: an XPathException thrown by the Java code is
     * passed on unchanged, any other exception is wrapped
     */
    public static XPathException makeJavaInvocationException(Exception e, JavaExtensionFunctionCall call) {
        Throwable cause = e;
        if (e instanceof InvocationTargetException && e.getCause() != null) {
            cause = e.getCause();
        }
        if (cause instanceof XPathException) {
            return (XPathException) cause;
        }
        XPathException err = new XPathException(
                "Exception in extension function " + call.getDisplayName() + ": " + cause, cause);
        err.setLocation(call.getLocation());
        return err;
    }
}
