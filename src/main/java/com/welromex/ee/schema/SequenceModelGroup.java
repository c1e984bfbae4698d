package com.welromex.ee.schema;

/**
 * An xs:sequence model group: its particles must appear in order.
 */
public class SequenceModelGroup extends ModelGroup {

    /**
     * Create an empty sequence group
     */

    public SequenceModelGroup() {
    }

    public String getCompositorName() {
        return "sequence";
    }
}
