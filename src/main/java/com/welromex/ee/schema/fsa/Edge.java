package com.welromex.ee.schema.fsa;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * An Edge represents an edge of the finite state automaton. It comprises
 * a target state, and a single term (representing a term in the content model which 
 * controls the transition to that state).
 */

public class Edge {

    private Term term;
    private Particle particle;
    private AutomatonState targetState;

    public void setTargetState(AutomatonState state) {
        targetState = state;
    }

    public AutomatonState getTargetState() {
        return targetState;
    }

    /**
     * A CountingState that re-enters its own underlying state stays counted by incrementing.
     * Leaving it for another state first requires its minimum to have been reached, which throws
     * otherwise. A target that needs a counter starts a fresh count at 1.
     */
    public State makeTransition(State prevState) throws ValidationException {
        if (prevState instanceof CountingState) {
            if (((CountingState)prevState).getUnderlyingState() == targetState) {
                return ((CountingState)prevState).incrementCounter();
            } else {
                ((CountingState)prevState).testMinimumReached();
            }
        }
        if (targetState.requiresCounter()) {
            return new CountingState(targetState, 1);
        } else {
            return targetState;
        }
    }

    public void setTerm(Term term) {
        this.term = term;
    }

    public Term getTerm() {
        return term;
    }

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    public Particle getParticle() {
        return particle;
    }

    /**
     * Test whether a super-transition (from a base type) allows a corresponding transition
     * from the restricted type.
     *
     * @param dte the edge from the restricted type (the "sub" transition)
     * @param compiler schema compiler for diagnostics
     * @return null if the transition in the derived type is compatible, or a diagnostic
     *         explaining why not otherwise.
     */
    public String matches(Edge dte, SchemaCompiler compiler) throws MissingComponentException {
        // Identical terms always match, so no derivation checks are needed when base and
        // restricted edges share the same term object.
        if (term == dte.term) {
            return null;
        }
        if (term instanceof ElementDecl && dte.term instanceof ElementDecl &&
                ((ElementDecl)term).getFingerprint() == ((ElementDecl)dte.term).getFingerprint()) {
            // Can be matched if the types of the corresponding components are
            // validly derived.
            ElementDecl base = (ElementDecl)term;
            ElementDecl sub = (ElementDecl)dte.term;

            // The types are OK if the type of the derived element is validly derived from the
            // type of the base element

            SchemaType baseType = base.getType();
            SchemaType subType = sub.getType();

            if (sub.isNillable() && !base.isNillable()) {
                return "The element in the derived type is nillable but the corresponding element in the base type is not";
            }

            if (base.getFixedValue() != null) {
                if (sub.getFixedValue() == null) {
                    return "The element in the base type has a fixed value, but the corresponding element in derived type does not";
                } else if (!sub.getFixedValue().getSchemaComparable().equals(base.getFixedValue().getSchemaComparable())) {
                    return "The element in the derived type has a different fixed value from the corresponding element in the base type";
                }
            }

            boolean elementTypeOK = true;
            String reason = null;
            if (subType.isSimpleType()) {
                // Simple types are checked by the shared simple-type derivation rule, which
                // returns null on success or a reason string that is appended to the diagnostic
                // below.
                reason = UserSimpleType.isTypeDerivationOK((SimpleType)subType, baseType, 0);
                elementTypeOK = reason == null;
            } else {
                // Complex type must be derived by restriction
                while (true) {
                    if (baseType.isSameType(subType)) {
                        break;
                    } else if (subType.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION) {
                        subType = subType.getBaseType();
                        // A restriction chain that ends without meeting the base type leaves no
                        // base type to compare, so the derivation fails.
                        if (subType == null) {
                            elementTypeOK = false;    // uncommon
                            break;
                        }
                    } else {
                        elementTypeOK = false;
                        break;
                    }
                }
            }

            if (!elementTypeOK) {
                return "The type of the element in the restricted content model is not validly derived from " +
                       "the type of the corresponding element in the base content model" +
                        (reason==null ? "" : ". " + reason);
            }

            // The fixed value must not be changed

            if (base.getFixedValue() != null) {
                // The earlier fixed-value check already returned when the sub element had no fixed
                // value, so getFixedValue() on sub cannot be null here.
                if (!base.getFixedValue().getSchemaComparable()
                        .equals(sub.getFixedValue().getSchemaComparable())) {
                    return "The fixed value of the element in the base content model is not reflected " +
                     "in the corresponding element of the restricted content model";
                }
            }

            // For each identity constraint in the base type, there must be a corresponding
            // constraint in the derived type.
            int baseUniqueCount = 0;
            int baseKeyCount = 0;
            int baseKeyRefCount = 0;
            int derivedUniqueCount = 0;
            int derivedKeyCount = 0;
            int derivedKeyRefCount = 0;
            for (IdentityConstraintReference icr : base.getIdentityConstraints()) {
                IdentityConstraint ic = icr.getTarget();
                if (ic instanceof Unique) {
                    baseUniqueCount++;
                } else if (ic instanceof Key) {
                    baseKeyCount++;
                } else if (ic instanceof KeyRef) {
                    baseKeyRefCount++;
                }
            }
            for (IdentityConstraintReference icr : sub.getIdentityConstraints()) {
                IdentityConstraint ic = icr.getTarget();
                if (ic instanceof Unique) {
                    derivedUniqueCount++;
                } else if (ic instanceof Key) {
                    derivedKeyCount++;
                } else if (ic instanceof KeyRef) {
                    derivedKeyRefCount++;
                }
            }
            // Only the number of each kind of constraint is compared. The base may not have more
            // of a kind than the restricted element. Equal or greater counts still give only a
            // warning, because the constraints themselves are not matched.
            if (baseUniqueCount > derivedUniqueCount) {
                return "Element in base content model has a uniqueness constraint that is not present in the corresponding element of the restricted content model";
            } else if (baseKeyCount > derivedKeyCount) {
                return "Element in base content model has a key constraint that is not present in the corresponding element of the restricted content model";
            } else if (baseKeyRefCount > derivedKeyRefCount) {
                return "Element in base content model has a keyref constraint that is not present in the corresponding element of the restricted content model";
            } else if (baseUniqueCount > 0 || baseKeyCount > 0 || baseKeyRefCount > 0) {
                // We currently don't have the means to check that the keys are compatible, so we warn.
                compiler.warning("Saxon is not able to verify that the identity constraints defined on element " +
                base.getDisplayName() + " are compatible between the base type and the derived type",
                        sub);
            }

            // If the transition in the restricted type leads to a final state, the corresponding
            // transition in the base type must lead to a final or conditionally final state

            if (dte.getTargetState().isFinalState()) {
                if (!getTargetState().isFinalState() && !getTargetState().isConditionallyFinalState()) {
                    return "Not final";
                }
            }

            // the disallowed constraints are represented by the @block attribute. The disallowed constraints
            // of the element in the restricted type must be a superset of those in the base type

            if ((base.getBlock() & ~sub.getBlock()) != 0) {
                return "The disallowed substitutions of the element in the restricted content model (@block) must be a superset of those in the base content model";
            }

            if (!base.hasSameTypeTable(sub)) {
                return "The type table of the element in the restricted content model must be the same as the type table of the element in the base content model";
            }

            return null;

        } else if (term instanceof Wildcard &&
                dte.term instanceof ElementDecl &&
                ((Wildcard)term).matches(((ElementDecl)dte.term).getTargetNamespace())) {
            // it's a corresponding element covered by a wildcard. This is always accepted, but a warning
            // is given if a strict or lax wildcard can never be satisfied, because there is no global
            // element declaration (strict only) or its type is not one from which the type of the
            // element declaration in the derived type is derived by restriction.
            String mode = ((Wildcard)term).getProcessContents();
            PreparedSchema schema = compiler.getPreparedSchema();
            // A skip wildcard never validates the matched element, so any element declaration in
            // the restricted type is compatible with it.
            if (mode.equals("skip")) {
                return null;
            } else if (mode.equals("strict")) {
                ElementDecl een =
                        schema.getElementDecl(((ElementDecl)dte.term).getComponentName());
                // With no global declaration a strict wildcard can never be satisfied. This is
                // still accepted, with a warning, because the restricted type only narrows what
                // the base allows.
                if (een == null) {
                    compiler.warning(
                            "There is no global element declaration named " + Err.wrap(((ElementDecl)dte.term).getDisplayName()) +
                            ", so the strict wildcard in the base type can never be satisfied",
                            (ElementDecl)dte.term);
                    return null;
                }
                SchemaType eent = een.getType();
                SchemaType et = ((ElementDecl)dte.term).getType();
                // Same walk as for element types, but it compares by identity and stops at the
                // first non-restriction step. Failure here only produces a warning, never a
                // diagnostic.
                while (et != null) {
                    if (et == eent) {
                        return null;
                    } else if (et.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION) {
                        et = et.getBaseType();
                    } else {
                        break;
                    }
                }
                compiler.warning(
                        "The type of the local element declaration named " + Err.wrap(((ElementDecl)dte.term).getDisplayName()) +
                        " is not derived by restriction from that of the global element with the same name, so the strict wildcard in the base type can never be satisfied",
                        (ElementDecl)dte.term);
                return null;
            } else if (mode.equals("lax")) {
                ElementDecl een =
                        schema.getElementDecl(((ElementDecl)dte.term).getComponentName());
                // A lax wildcard with no global declaration simply skips validation, so nothing
                // needs to be reported.
                if (een == null) {
                    return null;
                }
                SchemaType eent = een.getType();
                SchemaType et = ((ElementDecl)dte.term).getType();
                while (et != null) {
                    if (et == eent) {
                        return null;
                    } else if (et.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION) {
                        et = et.getBaseType();
                    } else {
                        break;
                    }
                }
                compiler.warning(
                        "The type of the local element declaration named " + Err.wrap(((ElementDecl)dte.term).getDisplayName()) +
                        " is not derived by restriction from that of the global element with the same name, so the lax wildcard in the base type can never be satisfied",
                        (ElementDecl)dte.term);
                return null;
            }
            // Reached only for a processContents value other than skip, strict or lax, and such a
            // value is accepted.
            return null;

        } else if (term instanceof Wildcard && dte.term instanceof Wildcard) {
            // it's fine, so long as the wildcard in the restricted type is a subset of
            // the wildcard in the base type, and the process contents attribute is equal or stronger
            if (!((Wildcard)dte.term).isSubset((Wildcard) term, compiler.getNamePool())) {
                return "The xs:any wildcard in the restricted type allows namespaces that are not permitted by the wildcard in the base type";
            }
            // A positive result means the base wildcard is stronger than the restricted one, for
            // example base "strict" against restricted "lax", which weakens validation and is
            // rejected.
            if (((Wildcard)term).compareStrength((Wildcard)dte.term) > 0) {
                return "The xs:any wildcard in the restricted type has a processContents that is less strict than the processContents in the base type";
            }
            return null;

        }
        // Any other pairing, such as an element in the base against a wildcard in the restricted
        // type, or element declarations with different names, is rejected.
        return "No match";

    }

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("edge");
        // The target is identified by its state number rather than by reference, so the serialized
        // automaton can refer to states across edges.
        out.emitAttribute("term", out.getId((SchemaComponent)term, false));
        out.emitAttribute("to", targetState.getStateNumber() + "");
        out.endElement();
    }


    /**
     * Shared instance of the dummy particle used for maxOccurs transitions.
     */

    public static final MaxOccursParticle MAX_OCCURS_PARTICLE = new MaxOccursParticle();


    /**
     * MaxOccursParticle is a dummy model group particle acting as the particle for a MaxOccursTerm
     */

    public static class MaxOccursParticle extends ModelGroupParticle {

        /**
         * Both constructor arguments are null because this particle has no real schema source; its
         * term is always fixed by getTerm().
         */
        private MaxOccursParticle() {
            super(null, null);
        }

        /**
         * This instance is separate from MAX_OCCURS_PARTICLE, so the two are different objects,
         * although both always report the same term.
         */
        private static MaxOccursParticle THE_INSTANCE = new MaxOccursParticle();

        public static MaxOccursParticle getInstance() {
            return THE_INSTANCE;
        }

        @Override
        public Term getTerm() {
            // Every MaxOccursParticle reports the single shared MaxOccursTerm, so edges can
            // recognise maxOccurs transitions by the identity of that term.
            return MaxOccursTerm.getInstance();
        }
    }

    /**
     * The maxOccurs component is used to denote a transition that applies when at least m but
     * fewer than n repetitions have already occurred, and when the next element matches the
     * "MaxOccursParticle".
     */

    public static class MaxOccursTerm implements Term {
        private MaxOccursTerm() {
        }

        /**
         * There is only one instance, so callers can compare against it with ==.
         */
        private static MaxOccursTerm THE_INSTANCE = new MaxOccursTerm();

        public static MaxOccursTerm getInstance() {
            return THE_INSTANCE;
        }

    }
}
