package com.welromex.ee.stream;

import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.StringValue;

/**
 * A ManualRegexIterator represents a {@link net.sf.saxon.regex.RegexIterator} whose contents have been
 * "snapshot" at the time the regex-iterate instruction was evaluated, ensuring that the state of the regex
 * is not lost before its results are used.
 */
public class ManualRegexIterator extends ManualIterator<StringValue> implements RegexIterator {

    private boolean isMatching;
    private String[] groups;

    /**
     * Create a ManualRegexIterator based on an existing RegexIterator.
     * @param base the RegexIterator on which this snapshot is based
     */

    public ManualRegexIterator(RegexIterator base) {
        isMatching = base.isMatching();
        // One extra slot holds group 0, the whole match. For example, a regex with 2 groups gives
        // an array of 3, indices 0 to 2.
        groups = new String[base.getNumberOfGroups() + 1];
        for (int i=0; i<groups.length; i++) {
            // All groups are copied now, so later changes to the base iterator do not change this
            // snapshot.
            groups[i] = base.getRegexGroup(i);
        }
    }

    @Override
    public int getNumberOfGroups() {
        return groups.length - 1; // (not counting group 0 at position 0)
    }

    @Override
    public boolean isMatching() {
        return isMatching;
    }

    @Override
    public String getRegexGroup(int number) {
        // An index outside the captured range gives an empty string instead of throwing.
        if (number < 0 || number >= groups.length) {
            return "";
        } else {
            return groups[number];
        }
    }

    @Override
    public void processMatchingSubstring(MatchHandler action) {
        // Only the captured group strings are kept, so there is nothing to replay through a
        // handler.
        throw new UnsupportedOperationException();
    }
}
