package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * The deterministic finite state machine that validates the element children of an element
 * against the content model of a complex type.
 *
 * <p>The machine is compiled from the content model by the position (Glushkov) construction:
 * each element particle or wildcard particle is a position, and the machine follows the positions
 * that may come next. A particle repeated between minOccurs and maxOccurs times is expanded into
 * copies when the limits lie within the configured occurrence limits; a single element or
 * wildcard particle beyond them is instead given a counting state, so its limits are still
 * enforced exactly. Positions reached by the same name are merged by the subset construction; if
 * they come from different particles the content model violates the Unique Particle Attribution
 * constraint (cos-nonambig), which is reported.</p>
 */
public class FiniteStateMachine {

    private static final int MAX_STATES = 20000;

    private final AutomatonState initialState = new AutomatonState(0);
    private final List<AutomatonState> states = new ArrayList<AutomatonState>();
    private Wildcard openContentWildcard;
    private boolean openContentInterleaved;

    private FiniteStateMachine() {
        states.add(initialState);
    }

    /**
     * Get the initial state
     *
     * @return the state in which validation of the children starts
     */

    public AutomatonState getInitialState() {
        return initialState;
    }

    /**
     * Get the number of states
     *
     * @return the number of states of the machine
     */

    public int getNumberOfStates() {
        return states.size();
    }

    /**
     * Get the wildcard of the open content of the type, if any
     *
     * @return the open content wildcard, or null
     */

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    /**
     * Ask whether the open content is interleaved (elements matching the wildcard may appear
     * anywhere) rather than suffix (only after the content model is complete)
     *
     * @return true for interleaved open content
     */

    public boolean isOpenContentInterleaved() {
        return openContentInterleaved;
    }

    /**
     * Set the open content of the machine
     *
     * @param wildcard    the open content wildcard, or null if there is no open content
     * @param interleaved true for mode="interleave", false for mode="suffix"
     */

    public void setOpenContent(Wildcard wildcard, boolean interleaved) {
        openContentWildcard = wildcard;
        openContentInterleaved = interleaved;
    }

    // ---------------------------------------------------------------------------------------
    // Compilation
    // ---------------------------------------------------------------------------------------

    /**
     * A position: one occurrence of an element or wildcard particle in the expanded content model
     */

    private static class Position {
        int index;
        Particle particle;
        Object term;
        int fingerprint = -1;
        boolean counted;
        int min = 1;
        int max = 1;
    }

    /**
     * A node of the expression tree built from the content model, with the sets of the position
     * construction
     */

    private static class Node {
        boolean nullable;
        BitSet first = new BitSet();
        BitSet last = new BitSet();
    }

    private final List<Position> positions = new ArrayList<Position>();
    private final List<BitSet> follow = new ArrayList<BitSet>();

    /**
     * Compile the content model of a complex type into a finite state machine
     *
     * @param particle the effective content particle of the type; null for empty content
     * @param type     the complex type
     * @param compiler the schema compiler, for occurrence limits and error reporting
     * @return the machine, or null if the content model is invalid (the error has been reported)
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public static FiniteStateMachine compile(Particle particle, UserComplexType type, SchemaCompiler compiler)
            throws SchemaException {
        FiniteStateMachine fsm = new FiniteStateMachine();
        Node root;
        try {
            root = particle == null ? fsm.emptyNode() : fsm.build(particle, false, compiler, type);
        } catch (MissingComponentException e) {
            compiler.error("The content model of " + type.getDescription() + " refers to a missing component: " +
                    e.getMessage(), type);
            return null;
        }
        return fsm.determinize(root, type, compiler) ? fsm : null;
    }

    private Node emptyNode() {
        Node n = new Node();
        n.nullable = true;
        return n;
    }

    private Position newPosition(Particle particle, Object term) {
        Position p = new Position();
        p.index = positions.size();
        p.particle = particle;
        p.term = term;
        if (term instanceof ElementDecl) {
            p.fingerprint = ((ElementDecl) term).getFingerprint();
        }
        positions.add(p);
        follow.add(new BitSet());
        return p;
    }

    private Node build(Particle particle, boolean insideRepetition, SchemaCompiler compiler, Location loc)
            throws MissingComponentException, SchemaException {
        int min = particle.getMinOccurs();
        int max = particle.getMaxOccurs();
        if (max == 0) {
            return emptyNode();
        }
        boolean leaf = particle instanceof ElementParticle || particle instanceof ElementWildcard;
        if (leaf && !insideRepetition && (min > 1 || max > 1 || (max == -1 && min > 1))) {
            int[] limits = compiler.getOccurrenceLimits();
            if (min > limits[0] || (max != -1 && max > limits[0])) {
                return countedLeaf(particle, min, max);
            }
        }
        boolean repeated = max != 1;
        int[] limits = compiler.getOccurrenceLimits();
        if (max != -1 && max > limits[1]) {
            compiler.warning("maxOccurs=" + max + " on " + describe(particle) +
                    " exceeds the occurrence limit (" + limits[1] + "), so it is treated as unbounded", loc);
            max = -1;
        }
        if (min > limits[1]) {
            compiler.warning("minOccurs=" + min + " on " + describe(particle) +
                    " exceeds the occurrence limit (" + limits[1] + "), so only " + limits[1] + " occurrences are required", loc);
            min = limits[1];
        }
        if (min == 1 && max == 1) {
            return buildOnce(particle, insideRepetition, compiler, loc);
        }
        List<Node> sequence = new ArrayList<Node>();
        if (max == -1) {
            for (int i = 1; i < min; i++) {
                sequence.add(buildOnce(particle, true, compiler, loc));
            }
            Node body = buildOnce(particle, true, compiler, loc);
            sequence.add(min == 0 ? star(body) : plus(body));
        } else {
            for (int i = 0; i < min; i++) {
                sequence.add(buildOnce(particle, repeated, compiler, loc));
            }
            Node optionalTail = null;
            for (int i = max; i > min; i--) {
                Node copy = buildOnce(particle, repeated, compiler, loc);
                List<Node> pair = new ArrayList<Node>(2);
                pair.add(copy);
                if (optionalTail != null) {
                    pair.add(optionalTail);
                }
                optionalTail = optional(seq(pair));
            }
            if (optionalTail != null) {
                sequence.add(optionalTail);
            }
        }
        return seq(sequence);
    }

    private static String describe(Particle particle) {
        if (particle instanceof ElementParticle) {
            return "element particle " + Err.wrap(((ElementParticle) particle).getDisplayName());
        } else if (particle instanceof ElementWildcard) {
            return "a wildcard particle";
        } else {
            return "a model group particle";
        }
    }

    private Node buildOnce(Particle particle, boolean insideRepetition, SchemaCompiler compiler, Location loc)
            throws MissingComponentException, SchemaException {
        if (particle instanceof ElementParticle || particle instanceof ElementWildcard) {
            Position p = newPosition(particle, particle.getTerm());
            Node n = new Node();
            n.first.set(p.index);
            n.last.set(p.index);
            return n;
        }
        ModelGroup group = ((ModelGroupParticle) particle).getGroup();
        List<Node> children = new ArrayList<Node>();
        for (Particle child : group.getSimplifiedContentModel()) {
            children.add(build(child, insideRepetition, compiler, loc));
        }
        if (group instanceof ChoiceModelGroup) {
            return choice(children);
        } else if (group instanceof AllModelGroup) {
            // An xs:all group is validated by its own validator; within a larger model (which a
            // valid schema only gives it under XSD 1.1 extension) it is approximated by a
            // repeated choice of its members.
            Node n = choice(children);
            return children.isEmpty() ? n : star(n);
        } else {
            return seq(children);
        }
    }

    private Node countedLeaf(Particle particle, int min, int max) throws MissingComponentException {
        Position p = newPosition(particle, particle.getTerm());
        p.counted = true;
        p.min = min;
        p.max = max;
        follow.get(p.index).set(p.index);
        Node n = new Node();
        n.first.set(p.index);
        n.last.set(p.index);
        n.nullable = min == 0;
        return n;
    }

    private Node seq(List<Node> children) {
        Node n = new Node();
        n.nullable = true;
        for (Node c : children) {
            if (n.nullable) {
                n.first.or(c.first);
            }
            n.nullable = n.nullable && c.nullable;
        }
        for (int i = 0; i < children.size(); i++) {
            Node c = children.get(i);
            // every position that can end c is followed by the positions that can start the
            // next non-nullable run of siblings
            for (int j = i + 1; j < children.size(); j++) {
                Node d = children.get(j);
                for (int p = c.last.nextSetBit(0); p >= 0; p = c.last.nextSetBit(p + 1)) {
                    follow.get(p).or(d.first);
                }
                if (!d.nullable) {
                    break;
                }
            }
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            n.last.or(children.get(i).last);
            if (!children.get(i).nullable) {
                break;
            }
        }
        return n;
    }

    private Node choice(List<Node> children) {
        Node n = new Node();
        n.nullable = false;
        for (Node c : children) {
            n.first.or(c.first);
            n.last.or(c.last);
            n.nullable = n.nullable || c.nullable;
        }
        return n;
    }

    private Node optional(Node c) {
        c.nullable = true;
        return c;
    }

    private Node plus(Node c) {
        for (int p = c.last.nextSetBit(0); p >= 0; p = c.last.nextSetBit(p + 1)) {
            follow.get(p).or(c.first);
        }
        return c;
    }

    private Node star(Node c) {
        return optional(plus(c));
    }

    /**
     * Build the states by the subset construction, checking the Unique Particle Attribution
     * constraint on the way
     */

    private boolean determinize(Node root, UserComplexType type, SchemaCompiler compiler) throws SchemaException {
        Map<BitSet, AutomatonState> stateMap = new HashMap<BitSet, AutomatonState>();
        Map<AutomatonState, BitSet> contents = new IdentityHashMap<AutomatonState, BitSet>();
        Deque<AutomatonState> agenda = new ArrayDeque<AutomatonState>();
        initialState.setFinalState(root.nullable, false);
        contents.put(initialState, null);
        agenda.add(initialState);
        boolean version11 = compiler.getLanguageVersion() == 11;
        while (!agenda.isEmpty()) {
            AutomatonState state = agenda.removeFirst();
            BitSet members = contents.get(state);
            BitSet candidates = new BitSet();
            if (members == null) {
                candidates.or(root.first);
            } else {
                for (int p = members.nextSetBit(0); p >= 0; p = members.nextSetBit(p + 1)) {
                    candidates.or(follow.get(p));
                }
            }
            // group the candidate positions: element positions by name, wildcard positions by particle
            Map<Integer, BitSet> byName = new LinkedHashMap<Integer, BitSet>();
            Map<Particle, BitSet> byWildcard = new LinkedHashMap<Particle, BitSet>();
            for (int p = candidates.nextSetBit(0); p >= 0; p = candidates.nextSetBit(p + 1)) {
                Position pos = positions.get(p);
                if (pos.term instanceof ElementDecl) {
                    byName.computeIfAbsent(pos.fingerprint, k -> new BitSet()).set(p);
                } else {
                    byWildcard.computeIfAbsent(pos.particle, k -> new BitSet()).set(p);
                }
            }
            Map<Integer, Particle> namesTaken = new HashMap<Integer, Particle>();
            for (Map.Entry<Integer, BitSet> entry : byName.entrySet()) {
                BitSet set = entry.getValue();
                Position first = positions.get(set.nextSetBit(0));
                if (!sameParticle(set)) {
                    return ambiguous(type, compiler, "element " + Err.wrap(((ElementDecl) first.term).getDisplayName()) +
                            " could be matched by more than one element particle");
                }
                if (!version11) {
                    for (Particle w : byWildcard.keySet()) {
                        if (((ElementWildcard) w).getWildcard().matches(((ElementDecl) first.term).getTargetNamespace())) {
                            return ambiguous(type, compiler, "element " + Err.wrap(((ElementDecl) first.term).getDisplayName()) +
                                    " could be matched either by an element particle or by a wildcard");
                        }
                    }
                }
                AutomatonState target = getState(set, stateMap, contents, agenda, root);
                if (target == null) {
                    compiler.error("The content model of " + type.getDescription() + " is too complex to compile", type);
                    return false;
                }
                ElementDecl decl = (ElementDecl) first.term;
                Edge edge = makeEdge(decl, first.particle, target);
                state.addEdge(edge, entry.getKey());
                namesTaken.put(entry.getKey(), first.particle);
            }
            // members of substitution groups take the edge of their head
            for (Map.Entry<Integer, BitSet> entry : byName.entrySet()) {
                Position first = positions.get(entry.getValue().nextSetBit(0));
                ElementDecl head = (ElementDecl) first.term;
                Edge headEdge = state.getTransition(entry.getKey(), null);
                for (ElementDecl member : head.getSubstitutionGroupMembers()) {
                    if (!head.allowsSubstitution(member)) {
                        continue;
                    }
                    Particle previous = namesTaken.get(member.getFingerprint());
                    if (previous != null && previous != first.particle) {
                        return ambiguous(type, compiler, "element " + Err.wrap(member.getDisplayName()) +
                                " could be matched by more than one particle, as a member of a substitution group");
                    }
                    if (previous == null) {
                        state.addEdge(makeEdge(member, first.particle, headEdge.getTargetState()), member.getFingerprint());
                        namesTaken.put(member.getFingerprint(), first.particle);
                    }
                }
            }
            List<Particle> wildcardParticles = new ArrayList<Particle>(byWildcard.keySet());
            for (int i = 0; i < wildcardParticles.size(); i++) {
                for (int j = 0; j < i; j++) {
                    if (((ElementWildcard) wildcardParticles.get(i)).getWildcard().overlaps(
                            ((ElementWildcard) wildcardParticles.get(j)).getWildcard())) {
                        return ambiguous(type, compiler, "two wildcards could match the same element");
                    }
                }
                BitSet set = byWildcard.get(wildcardParticles.get(i));
                AutomatonState target = getState(set, stateMap, contents, agenda, root);
                if (target == null) {
                    compiler.error("The content model of " + type.getDescription() + " is too complex to compile", type);
                    return false;
                }
                Position first = positions.get(set.nextSetBit(0));
                state.addEdge(makeEdge(first.term, first.particle, target), -1);
            }
        }
        return true;
    }

    private boolean sameParticle(BitSet set) {
        Particle particle = null;
        for (int p = set.nextSetBit(0); p >= 0; p = set.nextSetBit(p + 1)) {
            Particle q = positions.get(p).particle;
            if (particle == null) {
                particle = q;
            } else if (q != particle) {
                return false;
            }
        }
        return true;
    }

    private static Edge makeEdge(Object term, Particle particle, AutomatonState target) {
        Edge edge = new Edge();
        edge.setTerm((com.welromex.ee.schema.Term) term);
        edge.setParticle(particle);
        edge.setTargetState(target);
        return edge;
    }

    private static boolean ambiguous(UserComplexType type, SchemaCompiler compiler, String detail) throws SchemaException {
        compiler.error("The content model of " + type.getDescription() +
                " is ambiguous: " + detail + ". This violates the Unique Particle Attribution constraint (cos-nonambig)", type);
        return false;
    }

    private AutomatonState getState(BitSet set, Map<BitSet, AutomatonState> stateMap,
                                    Map<AutomatonState, BitSet> contents, Deque<AutomatonState> agenda, Node root) {
        AutomatonState state = stateMap.get(set);
        if (state != null) {
            return state;
        }
        if (states.size() >= MAX_STATES) {
            return null;
        }
        state = new AutomatonState(states.size());
        states.add(state);
        stateMap.put(set, state);
        contents.put(state, set);
        agenda.addLast(state);
        boolean inLast = set.intersects(root.last);
        Position only = set.cardinality() == 1 ? positions.get(set.nextSetBit(0)) : null;
        if (only != null && only.counted) {
            state.setCounter(only.min, only.max, describeTerm(only.term));
            state.setFinalState(inLast && only.min <= 1, inLast && only.min > 1);
        } else {
            state.setFinalState(inLast, false);
        }
        return state;
    }

    private static String describeTerm(Object term) {
        if (term instanceof ElementDecl) {
            return "element " + Err.wrap(((ElementDecl) term).getDisplayName());
        } else {
            return "elements matching the wildcard";
        }
    }

    // ---------------------------------------------------------------------------------------
    // Restriction check
    // ---------------------------------------------------------------------------------------

    /**
     * Check that every sequence of elements accepted by a derived machine is accepted by a base
     * machine, with corresponding terms validly restricted (XSD 1.1 derivation-ok-restriction,
     * clause 5, and the particle restriction rules of XSD 1.0). The two machines are walked
     * together from their initial states.
     *
     * @param base     the machine of the base type
     * @param derived  the machine of the restricted type
     * @param compiler the schema compiler
     * @return null if the derived content model is a valid restriction, or a message explaining why not
     * @throws MissingComponentException if a component is missing
     */

    public static String checkRestriction(FiniteStateMachine base, FiniteStateMachine derived, SchemaCompiler compiler)
            throws MissingComponentException {
        Deque<State[]> agenda = new ArrayDeque<State[]>();
        Set<String> seen = new HashSet<String>();
        agenda.add(new State[]{derived.initialState, base.initialState});
        seen.add("0/0");
        while (!agenda.isEmpty()) {
            State[] pair = agenda.removeFirst();
            AutomatonState d = (AutomatonState) pair[0];
            AutomatonState b = (AutomatonState) pair[1];
            if (d.isFinalState() && !b.isFinalState() && !b.isConditionallyFinalState()) {
                return "The derived content model allows the content to end at a point where the base content model does not";
            }
            if (d.requiresCounter() && b.requiresCounter()) {
                if (d.getMinOccurs() < b.getMinOccurs() ||
                        (b.getMaxOccurs() != -1 && (d.getMaxOccurs() == -1 || d.getMaxOccurs() > b.getMaxOccurs()))) {
                    return "The occurrence limits of " + d.getCountedTermName() +
                            " in the derived content model are not within those of the base content model";
                }
            } else if (b.requiresCounter() && b.getMaxOccurs() != -1 && loopsOnItself(d)) {
                return "The derived content model allows unlimited occurrences of " + b.getCountedTermName() +
                        " but the base content model allows at most " + b.getMaxOccurs();
            }
            for (Edge de : iterable(d)) {
                Edge be = null;
                if (de.getTerm() instanceof ElementDecl) {
                    be = b.getTransition(((ElementDecl) de.getTerm()).getFingerprint(), null);
                } else {
                    Wildcard dw = (Wildcard) de.getTerm();
                    for (Edge e : iterable(b)) {
                        if (e.getTerm() instanceof Wildcard && dw.isSubset((Wildcard) e.getTerm(), compiler.getNamePool())) {
                            be = e;
                            break;
                        }
                    }
                }
                if (be == null) {
                    return "The derived content model allows " + describeTerm(de.getTerm()) +
                            " at a point where the base content model does not";
                }
                String reason = be.matches(de, compiler);
                if (reason != null && !reason.equals("Not final")) {
                    return "In the derived content model, " + describeTerm(de.getTerm()) +
                            " does not correspond to the base content model: " + reason;
                }
                String key = de.getTargetState().getStateNumber() + "/" + be.getTargetState().getStateNumber();
                if (seen.add(key)) {
                    agenda.addLast(new State[]{de.getTargetState(), be.getTargetState()});
                }
            }
        }
        return null;
    }

    private static boolean loopsOnItself(AutomatonState state) {
        for (Edge e : iterable(state)) {
            if (e.getTargetState() == state) {
                return true;
            }
        }
        return false;
    }

    private static Iterable<Edge> iterable(AutomatonState state) {
        return state::getEdges;
    }
}
