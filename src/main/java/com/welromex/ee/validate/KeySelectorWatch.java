package com.welromex.ee.validate;

import com.welromex.ee.schema.IdentityConstraint;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.trans.XPathException;

/**
 * Maintained during streaming validation, a KeySelectorWatch object contains
 * most of the state information required to validate a set of uniqueness constraints (xs:unique and xs:key)
 * arising from a single xs:unique or xs:key applied to a single element declaration.
 * Each row it checks is also passed on to the keyrefs registered with it, which are being
 * validated in parallel.
 */

public class KeySelectorWatch extends SelectorWatch {


    private List<RefSelectorWatch> keyrefs = new ArrayList<>(4);

    public KeySelectorWatch(ConstraintChecker cc, IdentityConstraint component) {
        super(cc, component);
    }

    public void addKeyRef(RefSelectorWatch keyref) {
        keyrefs.add(keyref);
    }

    @Override
    protected void checkRow(AtomicSequence[] currentRow, boolean isTarget, Location locationId) throws XPathException {
        super.checkRow(currentRow, isTarget, locationId);
        for (RefSelectorWatch watch : keyrefs) {
            watch.notifyActualKey(currentRow, locationId);
        }
    }

}
