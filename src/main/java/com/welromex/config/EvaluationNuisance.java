package com.welromex.config;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
* This filter inserted after typed value materialization in EE
 * allows the delay in finalizing type information to be tested
*/

public class EvaluationNuisance extends ProxyReceiver {

    /**
     * Constructor
     *
     * @param next the next receiver in the pipeline
     */
    public EvaluationNuisance(Receiver next) {
        super(next);
    }

    /**
     * Notify the character content. Insert noise ('*' after every tenth character)
     * and pass on under the same event
     *
     * @param chars The characters
     * @throws net.sf.saxon.trans.XPathException for example if the output is not well-formed
     */
    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // The buffer is sized to the input, and it grows by one for every ten characters; for 25
        // characters, a '*' follows the 10th and the 20th, giving 27.
        FastStringBuffer fsb = new FastStringBuffer(chars.length());
        for (int i = 0; i < chars.length(); i++) {
            fsb.append(chars.charAt(i));
            // The counter restarts with each characters event, so noise positions depend on how
            // the text is split into calls.
            if (i % 10 == 9) {
                fsb.append('*');
            }
        }
        super.characters(fsb, locationId, properties);
    }

}
