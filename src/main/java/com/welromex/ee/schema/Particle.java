package com.welromex.ee.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle of a content model (XSD Part 1 section 3.9): a term (element declaration, wildcard or
 * model group) with occurrence limits. A particle that refers to a named component (an element
 * declaration or a model group definition) is also a reference to that component, resolved during
 * fixup.
 */
public abstract class Particle extends SimpleComponentReference implements UserSchemaComponent {

    private int minOccurs = 1;
    private int maxOccurs = 1;

    /**
     * Get the minimum number of occurrences
     *
     * @return minOccurs
     */

    public int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Set the minimum number of occurrences
     *
     * @param min minOccurs
     */

    public void setMinOccurs(int min) {
        minOccurs = min;
    }

    /**
     * Get the maximum number of occurrences
     *
     * @return maxOccurs, or -1 for unbounded
     */

    public int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Set the maximum number of occurrences
     *
     * @param max maxOccurs, or -1 for unbounded
     */

    public void setMaxOccurs(int max) {
        maxOccurs = max;
    }

    /**
     * Compute the cardinality, in the sense of {@link StaticProperty}, of a particle with given
     * occurrence limits
     *
     * @param min minOccurs
     * @param max maxOccurs, or -1 for unbounded
     * @return the cardinality
     */

    public static int computeParticleCardinality(int min, int max) {
        if (max == 0) {
            return StaticProperty.ALLOWS_ZERO;
        } else if (min == 0) {
            return max == 1 ? StaticProperty.ALLOWS_ZERO_OR_ONE : StaticProperty.ALLOWS_ZERO_OR_MORE;
        } else {
            return max == 1 ? StaticProperty.EXACTLY_ONE : StaticProperty.ALLOWS_ONE_OR_MORE;
        }
    }

    /**
     * Check the occurrence limits against p-props-correct (XSD Part 1 section 3.9.6)
     *
     * @param compiler the schema compiler
     * @return true if minOccurs and maxOccurs are consistent
     * @throws SchemaException if the error listener chooses to stop on the error
     */

    public boolean checkOccurrenceLimits(SchemaCompiler compiler) throws SchemaException {
        if (minOccurs < 0 || (maxOccurs != -1 && maxOccurs < minOccurs)) {
            compiler.error("minOccurs (" + minOccurs + ") must not be greater than maxOccurs (" +
                    (maxOccurs == -1 ? "unbounded" : "" + maxOccurs) + ") (p-props-correct.2.1)", this);
            return false;
        }
        return true;
    }

    /**
     * Get the term of the particle
     *
     * @return the element declaration, wildcard or model group
     * @throws MissingComponentException if the particle refers to a component that is missing
     */

    public abstract Term getTerm() throws MissingComponentException;

    /**
     * Ask whether the particle can match an empty sequence of elements
     *
     * @return true if it can
     * @throws MissingComponentException if a referenced component is missing
     */

    public abstract boolean isEmptiable() throws MissingComponentException;

    /**
     * Ask whether the particle can be replaced by its contents within the given model group
     * without changing the language accepted
     *
     * @param container the model group containing the particle
     * @return true if the particle is pointless
     * @throws MissingComponentException if a referenced component is missing
     */

    public abstract boolean isPointless(ModelGroup container) throws MissingComponentException;

    /**
     * Compile the particle: compile the finite state machines of the complex types reached from it
     *
     * @param compiler the schema compiler
     * @throws SchemaException if compilation fails
     */

    public abstract void compile(SchemaCompiler compiler) throws SchemaException;

    /**
     * Get the type of a child element matched by this particle
     *
     * @param elementFingerprint the fingerprint of the element name
     * @return the type, or null if the particle does not match the element
     * @throws MissingComponentException if a referenced component is missing
     */

    public abstract SchemaType getElementParticleType(int elementFingerprint) throws MissingComponentException;

    /**
     * Get the cardinality of a child element within this particle
     *
     * @param elementFingerprint the fingerprint of the element name
     * @return the cardinality, {@link StaticProperty#ALLOWS_ZERO} if the particle does not match the element
     * @throws MissingComponentException if a referenced component is missing
     */

    public abstract int getElementParticleCardinality(int elementFingerprint) throws MissingComponentException;

    /**
     * Ask whether the particle contains an element wildcard
     *
     * @return true if it does
     * @throws MissingComponentException if a referenced component is missing
     */

    public abstract boolean containsElementWildcard() throws MissingComponentException;

    /**
     * Add the fingerprints of the elements this particle allows to a set; -1 stands for any
     * element (a wildcard)
     *
     * @param result          the set to add to
     * @param ignoreWildcards true if wildcards are not to be represented
     * @throws SchemaException if a referenced component is missing
     */

    public abstract void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException;

    /**
     * Write the particle to the exported component model
     *
     * @param serializer the destination
     * @throws XPathException            if writing fails
     * @throws MissingComponentException if a referenced component is missing
     */

    public abstract void serializeParticle(SchemaModelSerializer serializer) throws XPathException, MissingComponentException;

}
