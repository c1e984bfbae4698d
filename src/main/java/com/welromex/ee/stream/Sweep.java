package com.welromex.ee.stream;

/**
 * Sweep is a property of an expression or instruction, which measures how much of the streamed
 * input document it reads, in the sense of XSLT 3.0 section 19 (streamability). The values are
 * ordered from the narrowest (motionless) to the widest (free-ranging).
 *
 * @see Posture
 * @see Streamability
 */

public enum Sweep {

    /**
     * The construct reads nothing beyond the current node: its attributes, ancestors and their
     * attributes, and so on
     */
    MOTIONLESS,

    /**
     * The construct reads the subtree of the current node, once, in document order
     */
    CONSUMING,

    /**
     * The construct needs access to the streamed input in a way that streaming cannot provide
     */
    FREE_RANGING;

    /**
     * Get the wider of two sweeps
     *
     * @param a the first sweep
     * @param b the second sweep
     * @return the sweep that reads more of the input: for example CONSUMING for MOTIONLESS and
     * CONSUMING
     */

    public static Sweep wider(Sweep a, Sweep b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    @Override
    public String toString() {
        // "motionless", "consuming", "free-ranging", as in the wording of the specification
        return super.toString().toLowerCase().replace('_', '-');
    }
}
