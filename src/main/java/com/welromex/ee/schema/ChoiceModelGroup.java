package com.welromex.ee.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.value.Cardinality;

/**
 * An xs:choice model group: exactly one of its particles must match. A choice with no particles
 * matches nothing, not even empty content.
 */
public class ChoiceModelGroup extends ModelGroup {

    /**
     * Create an empty choice group
     */

    public ChoiceModelGroup() {
    }

    public String getCompositorName() {
        return "choice";
    }

    /**
     * A choice is emptiable if any of its branches is
     *
     * @return true if some particle is emptiable
     * @throws MissingComponentException if a referenced component is missing
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        for (Particle p : getSimplifiedContentModel()) {
            if (p.isEmptiable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cardinality of an element within a choice combines those of the branches: a branch
     * that does not contain the element contributes zero occurrences
     *
     * @param fingerprint the element name
     * @return the cardinality
     * @throws MissingComponentException if a referenced component is missing
     */

    @Override
    public int getElementParticleCardinality(int fingerprint) throws MissingComponentException {
        int card = -1;
        for (Particle p : getSimplifiedContentModel()) {
            int c = p.getElementParticleCardinality(fingerprint);
            card = card == -1 ? c : Cardinality.union(card, c);
        }
        return card == -1 ? StaticProperty.ALLOWS_ZERO : card;
    }
}
