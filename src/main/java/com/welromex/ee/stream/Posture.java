package com.welromex.ee.stream;

import java.util.Set;

/**
 * Posture is a property of an expression or instruction, which measures its dependence on the
 * streamed source document. Five values are defined.
 *
 * @see Streamability
 */

public enum Posture implements PostureGetter {

    GROUNDED,

    CLIMBING,

    STRIDING,

    CRAWLING,

    ROAMING;

    /**
     * Lets a Posture constant be used wherever a PostureGetter is expected.
     */
    @Override
    public Posture getPosture() {
        return this;
    }

    /**
     * Ask whether this posture is STRIDING or CRAWLING
     *
     * @return true for STRIDING and CRAWLING
     */

    public boolean isIncremental() {
        return this == STRIDING || this == CRAWLING;
    }

    @Override
    public String toString() {
        // Gives the lower-case constant name, for example "striding", as in messages such as
        // "striding and motionless".
        return super.toString().toLowerCase();
    }

    /**
     * Combine a set of postures into a single posture
     *
     * @param postures the postures to be combined
     * @return the combined posture
     */

    public static Posture combinedPosture(Set<Posture> postures) {
        // ROAMING outranks every other member, so it is tested before any size check. Examples:
        // {GROUNDED, STRIDING} gives STRIDING, {STRIDING, CRAWLING} gives CRAWLING, and {CLIMBING,
        // STRIDING} or {CLIMBING, CRAWLING} gives ROAMING.
        if (postures.contains(ROAMING)) {
            return ROAMING;
        }
        // An empty set counts as grounded.
        if (postures.isEmpty()) {
            return GROUNDED;
        }

        if (postures.contains(GROUNDED) && postures.size() == 1) {
            return GROUNDED;
        }
        if (postures.contains(CLIMBING)) {
            if (postures.size() == 1) {
                return CLIMBING;
            }
            if (postures.size() == 2 && postures.contains(GROUNDED)) {
                return CLIMBING;
            }
        }
        if (postures.contains(STRIDING)) {
            if (postures.size() == 1) {
                return STRIDING;
            }
            if (postures.size() == 2 && postures.contains(GROUNDED)) {
                return STRIDING;
            }
        }
        if (postures.contains(CRAWLING) && !postures.contains(CLIMBING)) {
            return CRAWLING;
        }

        return ROAMING;
    }


}
