package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Implements saxon:array-member($value as item()*): the supplied sequence is read in full and
 * wrapped, unchanged, in one external object, so that a whole sequence can be carried as a single
 * item and kept together as one member of an array.
 */
public class ArrayMember extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the one argument: the value to wrap
     * @return an external object holding the value as a grounded sequence
     * @throws XPathException if evaluating the argument fails
     */
    @Override
    public ObjectValue<GroundedValue<?>> call(XPathContext context, Sequence[] arguments) throws XPathException {
        return new ObjectValue<>(arguments[0].materialize());
    }

}
