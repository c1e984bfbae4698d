package com.welromex.functions.extfn;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
 * Implements saxon:decimal-divide($arg1 as xs:decimal?, $arg2 as xs:decimal?, $precision as
 * xs:integer) as xs:decimal?: divides $arg1 by $arg2 and keeps $precision digits after the
 * decimal point, discarding the rest (rounding towards zero). A negative precision rounds to a
 * multiple of a power of ten. An empty operand gives an empty result; division by zero is FOAR0001.
 */
public class DecimalDivide extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the dividend, the divisor and the number of decimal places
     * @return the truncated quotient, or empty if either operand is empty
     * @throws XPathException on division by zero or a precision out of range
     */
    @Override
    public ZeroOrOne<BigDecimalValue> call(XPathContext context, Sequence[] arguments) throws XPathException {
        NumericValue dividend = (NumericValue) arguments[0].head();
        NumericValue divisor = (NumericValue) arguments[1].head();
        if (dividend == null || divisor == null) {
            return ZeroOrOne.empty();
        }
        IntegerValue precision = (IntegerValue) arguments[2].head();
        long scale = precision.longValue();
        if (scale > Integer.MAX_VALUE || scale < Integer.MIN_VALUE) {
            throw new XPathException("saxon:decimal-divide: precision " + scale + " is out of range", "FOAR0002", context);
        }
        BigDecimal d2 = divisor.getDecimalValue();
        if (d2.signum() == 0) {
            throw new XPathException("Decimal divide by zero", "FOAR0001", context);
        }
        BigDecimal quotient = dividend.getDecimalValue().divide(d2, (int) scale, RoundingMode.DOWN);
        return new ZeroOrOne<>(new BigDecimalValue(quotient));
    }

}
