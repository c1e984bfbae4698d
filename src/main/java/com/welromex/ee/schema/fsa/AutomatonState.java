package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.z.IntHashMap;

/**
 * A state of the deterministic finite state machine compiled from a content model. Edges labelled
 * with element declarations are indexed by element name; edges labelled with wildcards are tried
 * in order when no element edge matches (so an element particle takes precedence over a
 * wildcard, as XSD 1.1 requires). A state reached by a particle whose occurrence limits are
 * enforced by counting, rather than by expansion, requires a counter.
 */
public class AutomatonState extends State {

    private final int stateNumber;
    private final List<Edge> edges = new ArrayList<Edge>();
    private final IntHashMap<Edge> elementEdges = new IntHashMap<Edge>();
    private final List<Edge> wildcardEdges = new ArrayList<Edge>();
    private boolean finalState;
    private boolean conditionallyFinal;
    private boolean counter;
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private String countedTermName;

    /**
     * Create a state
     *
     * @param stateNumber the number of the state within its machine; the initial state is 0
     */

    public AutomatonState(int stateNumber) {
        this.stateNumber = stateNumber;
    }

    /**
     * Get the number of the state within its machine
     *
     * @return the state number
     */

    public int getStateNumber() {
        return stateNumber;
    }

    /**
     * Add an edge leaving this state
     *
     * @param edge        the edge
     * @param fingerprint the fingerprint of the element name, or -1 for a wildcard edge
     */

    public void addEdge(Edge edge, int fingerprint) {
        edges.add(edge);
        if (fingerprint == -1) {
            wildcardEdges.add(edge);
        } else {
            elementEdges.put(fingerprint, edge);
        }
    }

    /**
     * Find the transition allowed from this state by an element with a given name. An element
     * that belongs to the substitution group of an element edge's declaration, and may substitute
     * for it, takes that edge with its own declaration as the term.
     *
     * @param fingerprint the fingerprint of the element name
     * @param type        the complex type being validated
     * @return the edge, or null if no transition is allowed
     */

    public Edge getTransition(int fingerprint, UserComplexType type) {
        Edge e;
        synchronized (elementEdges) {
            e = elementEdges.get(fingerprint);
        }
        if (e != null) {
            return e;
        }
        for (Edge edge : edges) {
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl head = (ElementDecl) edge.getTerm();
                for (ElementDecl member : head.getSubstitutionGroupMembers()) {
                    if (member.getFingerprint() == fingerprint && head.allowsSubstitution(member)) {
                        Edge substitute = new Edge();
                        substitute.setTerm(member);
                        substitute.setParticle(edge.getParticle());
                        substitute.setTargetState(edge.getTargetState());
                        synchronized (elementEdges) {
                            elementEdges.put(fingerprint, substitute);
                        }
                        return substitute;
                    }
                }
            }
        }
        for (Edge w : wildcardEdges) {
            Wildcard wildcard = (Wildcard) w.getTerm();
            Configuration config = type != null ? type.getConfiguration() : wildcard.getConfiguration();
            if (wildcard.matches(fingerprint, true, config, type)) {
                return w;
            }
        }
        return null;
    }

    public Iterator<Edge> getEdges() {
        return edges.iterator();
    }

    /**
     * Say whether the content may end in this state
     *
     * @param isFinal true if it may end here unconditionally
     * @param conditionally true if it may end here once the counter has reached its minimum
     */

    public void setFinalState(boolean isFinal, boolean conditionally) {
        finalState = isFinal;
        conditionallyFinal = conditionally;
    }

    public boolean isFinalState() {
        return finalState;
    }

    /**
     * Ask whether the content may end in this state provided that the counter of the state has
     * reached the minimum number of occurrences
     *
     * @return true if the state is conditionally final
     */

    public boolean isConditionallyFinalState() {
        return conditionallyFinal;
    }

    /**
     * Say that this state counts the occurrences of the particle that leads to it
     *
     * @param min      the minimum number of occurrences
     * @param max      the maximum number of occurrences, -1 for unbounded
     * @param termName the name of the counted element (or a description of the wildcard), for messages
     */

    public void setCounter(int min, int max, String termName) {
        counter = true;
        minOccurs = min;
        maxOccurs = max;
        countedTermName = termName;
    }

    /**
     * Ask whether entering this state starts a counter
     *
     * @return true if the state requires a counter
     */

    public boolean requiresCounter() {
        return counter;
    }

    /**
     * Get the minimum number of occurrences of a counted particle
     *
     * @return the minimum
     */

    public int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Get the maximum number of occurrences of a counted particle
     *
     * @return the maximum, or -1 for unbounded
     */

    public int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Get a description of the counted term, for messages
     *
     * @return the element name or wildcard description
     */

    public String getCountedTermName() {
        return countedTermName;
    }

    public String toString() {
        return "State " + stateNumber + (finalState ? " (final)" : "");
    }
}
