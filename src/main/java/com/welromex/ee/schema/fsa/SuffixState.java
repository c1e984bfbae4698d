package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.UserComplexType;

import java.util.Collections;
import java.util.Iterator;

/**
 * The state entered once an element has matched the wildcard of suffix open content: from here on
 * only further elements matching that wildcard are allowed (the validator tests the wildcard
 * itself), and the content may end.
 */
public final class SuffixState extends State {

    private static final SuffixState THE_INSTANCE = new SuffixState();

    private SuffixState() {
    }

    /**
     * Get the single instance
     *
     * @return the suffix state
     */

    public static SuffixState getInstance() {
        return THE_INSTANCE;
    }

    /**
     * No element is allowed by the content model once the suffix has started
     *
     * @return null
     */

    public Edge getTransition(int fingerprint, UserComplexType type) {
        return null;
    }

    public Iterator<Edge> getEdges() {
        return Collections.emptyIterator();
    }

    public boolean isFinalState() {
        return true;
    }
}
