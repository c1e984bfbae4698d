package com.welromex.functions.extfn;

import java.time.Instant;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.DateTimeValue;

/**
 * Implements saxon:timestamp() as xs:dateTimeStamp: the date and time at the moment of the call,
 * read afresh on every call (unlike fn:current-dateTime(), which is stable within one execution),
 * so two calls may give different results. The value is given in the implicit timezone.
 */
public class TimestampFn extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context, which supplies the implicit timezone
     * @param arguments none
     * @return the current instant as an xs:dateTimeStamp
     * @throws XPathException not in practice
     */
    @Override
    public DateTimeValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        DateTimeValue utc = DateTimeValue.fromJavaInstant(Instant.now());
        DateTimeValue local = utc.adjustTimezone(context.getImplicitTimezone());
        return local.copyAsSubType(BuiltInAtomicType.DATE_TIME_STAMP);
    }

}
