/*
 * Pairs a Posture with a Sweep for one expression, giving value equality over both parts and
 * shared constants for three common pairs.
 */
package com.welromex.ee.stream;

/**
 * The PostureAndSweep object holds the posture and sweep of an expression.
 */



public class PostureAndSweep {
    private Posture posture;
    private Sweep sweep;

    public PostureAndSweep(Posture posture, Sweep sweep) {
        this.posture = posture;
        this.sweep = sweep;
    }

    public Posture getPosture() {
        return posture;
    }

    public Sweep getSweep() {
        return sweep;
    }

    @Override
    public int hashCode() {
        // Because << binds before ^, the posture hash moves to the high bits before the sweep hash
        // is mixed in; this method, equals and toString dereference both fields, so neither may be
        // null.
        return posture.hashCode() << 16 ^ sweep.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PostureAndSweep
                && ((PostureAndSweep)obj).posture.equals(posture)
                && ((PostureAndSweep)obj).sweep.equals(sweep);
    }

    @Override
    public String toString() {
        return posture.toString() + " and " + sweep.toString();
    }

    public static final PostureAndSweep ROAMING_AND_FREE_RANGING =
            new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);

    public static final PostureAndSweep GROUNDED_AND_MOTIONLESS =
            new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);

    public static final PostureAndSweep CLIMBING_AND_MOTIONLESS =
            new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
}
