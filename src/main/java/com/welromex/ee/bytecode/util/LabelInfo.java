/*
 * Pairs a named ASM label with flags; fetching the label through label() records that it was used.
 */
package com.welromex.ee.bytecode.util;

public class LabelInfo {

    String name;
    NamedLabel theLabel;
    boolean isUsed = false;
    boolean isMarked = false;

    public NamedLabel label(){
        isUsed = true;
        return theLabel;
    }

    public boolean isUsed() {
        return isUsed;
    }
}
