package com.welromex.ee.validate;

import com.welromex.ee.schema.KeyRef;

import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationFailure;

/**
 * Maintained during streaming validation, a RefSelectorWatch object contains
 * most of the state information required to validate a keyref arising from a single xs:keyref component in the schema.
 * Actual key values are passed to it through notifyActualKey() by the KeySelectorWatch object
 * representing the key constraint for the same key; referential integrity is checked when the
 * watch is closed.
 */

public class RefSelectorWatch extends SelectorWatch {

    /**
     * Stays null until the first notifyActualKey call.
     */
    Location lastLocation = null;

    public RefSelectorWatch(ConstraintChecker cc, KeyRef component) {
        super(cc, component);
    }

    
    /**
     * Handle notification of an actual key value found for the referenced key.
     * This forwards control to the superclass for processing, and
     * also saves the location provider for the last node, because if an error is found
     * we will be able to defer reporting it until the end of the document.
     *
     * @param keyValue   the tuple of actual key values of the node.
     * @param locationId the location of the node in the source
     * @throws XPathException if validation fails
     */

    public void notifyActualKey(AtomicSequence[] keyValue, Location locationId)
            throws XPathException {
        checkRow(keyValue, true, locationId);
        // A saved copy is kept because errors are reported only at close, after streaming has
        // moved past this node. Every error is reported at the last key notified.
        lastLocation = locationId.saveLocation();
    }

    /**
     * Close a selector watch, typically at endDocument time. At this point the final, complete, table
     * is available to check for referential integrity errors.
     * @throws XPathException if reporting a validation error fails
     */

    @Override
    public void close() throws XPathException {
        int errorCount = 0;
        for (Map.Entry<ValueEntry, Integer> entry : table.entrySet()) {
            ValueEntry value = entry.getKey();
            int info = entry.getValue();
            // Bit 0 of info marks a key entry and bits 16 to 31 count the matching actual keys.
            // For example, info 0x20001 is a key entry with actual 2, reported as "More than one".
            if ((info & 1) == 0) // not a key entry
            {
                continue; // not interested in non-key entries
            }
            int actual = (info >> 16) & 0xffff;
            if (actual == 1) {
                // valid
                continue;
            }
            String card = (actual == 0) ? "No" : "More than one";
            ValidationFailure ve = new ValidationFailure(
                    card + " referenced value found for keyRef " + Err.wrap(identityConstraint.getName()) + ": " + value);
            ve.setConstraintReference(1, "cvc-identity-constraint", "4.3");
            // Only XSLT and XQuery get a specific error code; other host languages keep the
            // default.
            final int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            reportValidationError(ve, lastLocation);
            // The counter is tested before it is incremented, so at most 102 errors are reported.
            if (errorCount++ > 100) {
                // stop reporting after too many errors
                break;
            }
        }
    }

}
