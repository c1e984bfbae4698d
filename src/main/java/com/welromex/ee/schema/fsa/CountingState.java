package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.UserComplexType;

import java.util.Iterator;

import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A state of one validation episode that pairs an automaton state having a counter (a particle
 * repeated between minOccurs and maxOccurs times, beyond the limits up to which the content model
 * is expanded) with the number of times the particle has matched so far.
 */
public class CountingState extends State {

    private final AutomatonState underlyingState;
    private int counter;

    /**
     * Create a counting state
     *
     * @param state   the automaton state, which must require a counter
     * @param counter the number of occurrences matched so far
     */

    public CountingState(AutomatonState state, int counter) {
        this.underlyingState = state;
        this.counter = counter;
    }

    /**
     * Get the automaton state being counted
     *
     * @return the underlying state
     */

    public AutomatonState getUnderlyingState() {
        return underlyingState;
    }

    /**
     * Record one more occurrence of the counted particle
     *
     * @return this state, with the counter incremented
     * @throws ValidationException if the maximum number of occurrences is exceeded
     */

    public State incrementCounter() throws ValidationException {
        int max = underlyingState.getMaxOccurs();
        if (max != -1 && counter >= max) {
            ValidationFailure failure = new ValidationFailure(
                    "Too many occurrences of " + underlyingState.getCountedTermName() +
                            ": the content model allows at most " + max);
            failure.setConstraintReference(1, "cvc-complex-type", "2.4");
            throw new ValidationException(failure);
        }
        counter++;
        return this;
    }

    /**
     * Check, on leaving the counted particle, that it occurred at least minOccurs times
     *
     * @throws ValidationException if it occurred fewer times
     */

    public void testMinimumReached() throws ValidationException {
        int min = underlyingState.getMinOccurs();
        if (counter < min) {
            ValidationFailure failure = new ValidationFailure(
                    "Too few occurrences of " + underlyingState.getCountedTermName() +
                            ": found " + counter + ", the content model requires at least " + min);
            failure.setConstraintReference(1, "cvc-complex-type", "2.4");
            throw new ValidationException(failure);
        }
    }

    public Edge getTransition(int fingerprint, UserComplexType type) {
        return underlyingState.getTransition(fingerprint, type);
    }

    public Iterator<Edge> getEdges() {
        return underlyingState.getEdges();
    }

    /**
     * The content may end here if the underlying state is final, or is final once the minimum
     * number of occurrences has been reached and it has
     *
     * @return true if this is a final state
     */

    public boolean isFinalState() {
        return underlyingState.isFinalState() ||
                (underlyingState.isConditionallyFinalState() && counter >= underlyingState.getMinOccurs());
    }
}
