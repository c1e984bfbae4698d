package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.UserComplexType;

import java.util.Iterator;

/**
 * A state of the finite state machine that validates the children of an element against a
 * complex type. The validator holds the current state, and on each child element asks for the
 * transition that the element's name allows.
 */
public abstract class State {

    /**
     * Find the transition allowed from this state by an element with a given name
     *
     * @param fingerprint the fingerprint of the element name
     * @param type        the complex type being validated (decides ##definedSibling in wildcards)
     * @return the edge to follow, or null if the element is not allowed here
     */

    public abstract Edge getTransition(int fingerprint, UserComplexType type);

    /**
     * Get the edges leaving this state
     *
     * @return an iterator over the edges
     */

    public abstract Iterator<Edge> getEdges();

    /**
     * Ask whether the content may end in this state
     *
     * @return true if this is a final state
     */

    public abstract boolean isFinalState();
}
