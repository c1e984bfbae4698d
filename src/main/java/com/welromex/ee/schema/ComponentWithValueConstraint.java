package com.welromex.ee.schema;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.EmptySequence;

/**
 * Shared accessors for components that may carry a default or fixed value. A component holds at
 * most one value constraint, so at most one of the default and fixed forms is non-null.
 */
public interface ComponentWithValueConstraint {
    ValueConstraint getValueConstraint();

    void setValueConstraint(ValueConstraint vc);

    /**
     * Get any fixed value constraint defined on this schema structure.
     *
     * @return actual value constraint defined by this structure; or null if either there
     * is no value constraint, or if the value constraint is not of variety FIXED
     */

    default ValueConstraint getFixedValueConstraint() {
        ValueConstraint vc = getValueConstraint();
        // Returns null for a DEFAULT constraint as well as for none, so callers can test
        // fixed-ness without checking the variety.
        if (vc != null && vc.getVariety() == ValueConstraint.Variety.FIXED) {
            return vc;
        } else {
            return null;
        }
    }

    /**
     * Get any default value constraint defined on this schema structure.
     *
     * @return actual value constraint defined by this structure; or null if either there
     * is no value constraint, or if the value constraint is not of variety DEFAULT
     */

    default ValueConstraint getDefaultValueConstraint() {
        ValueConstraint vc = getValueConstraint();
        if (vc != null && vc.getVariety() == ValueConstraint.Variety.DEFAULT) {
            return vc;
        } else {
            return null;
        }
    }

    /**
     * The argument is not used; the constraint is always taken from this component. With no
     * constraint the result is an empty sequence rather than null.
     */
    default Sequence<?> getValueConstraintAsFunction(ComponentWithValueConstraint att) {
        if (getValueConstraint() != null) {
            return getValueConstraint().asFunction();
        } else {
            return EmptySequence.getInstance();
        }
    }

    /**
     * Get the actual fixed value, if there is one, in lexical form
     *
     * @return the fixed value for this attribute in its lexical form (as a string); or null if either
     * the attribute has no fixed value, or if it has a default value.
     */
    default String getFixedValueLexicalForm() {
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Get the actual fixed value, if there is one, as a typed value
     *
     * @return the fixed value for this attribute as a singleton sequence; or null if the
     * attribute has no fixed value.
     */
    default AtomicSequence getFixedValue() {
        ValueConstraint vc = getFixedValueConstraint();
        // The typed value comes from the constraint itself and is only present after the
        // constraint has been made typed during validation.
        return vc == null ? null : vc.getValue();
    }

    /**
     * Get the default value, if there is one, in lexical form
     *
     * @return the default value for this attribute or element in its lexical form (as a string); or null if either
     * the attribute has no default value, or if it has a fixed value.
     */

    default String getDefaultValueLexicalForm() {
        ValueConstraint vc = getDefaultValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Get the default value, if there is one, as a typed value
     *
     * @return the default value for this attribute or element as a singleton sequence; or null if the
     * attribute has no default value, or if it has a fixed value.
     */

    default AtomicSequence getDefaultValue() {
        ValueConstraint vc = getDefaultValueConstraint();
        return vc == null ? null : vc.getValue();
    }

    /**
     * Get the namespace resolver to be used for namespace prefixes appearing in the default or fixed value
     * of the element
     * @return the namespace resolver
     */

    NamespaceResolver getNamespaceResolver();
}
