package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;

/**
 * Exception thrown when a reference to a schema component (a type, element or attribute
 * declaration, identity constraint and so on) is followed before it has been resolved, or when
 * it cannot be resolved because the component does not exist.
 */
public class MissingComponentExceptionImpl extends MissingComponentException {

    /**
     * Create the exception for an unresolved reference
     *
     * @param reference the reference whose target is missing
     */

    public MissingComponentExceptionImpl(ComponentReference reference) {
        super("Reference to " + kindOf(reference.getSymbolSpace()) + " " +
                      (reference.getTargetComponentName() == null ? "(unnamed)" : reference.getTargetComponentName().getEQName()) +
                      " cannot be resolved: the component is missing");
        setLocation(reference);
    }

    private static String kindOf(int symbolSpace) {
        switch (symbolSpace) {
            case 801:
                return "element declaration";
            case 802:
                return "attribute declaration";
            case 803:
                return "type definition";
            case 807:
                return "identity constraint";
            default:
                return "schema component";
        }
    }
}
