package com.welromex.ee.bytecode.simtype;

import net.sf.saxon.type.ValidationFailure;

/**
 * A compiled validator for a user-defined atomic type. The class contains the bytecode-compiled form of
 * validation of an atomic value, that is, the whitespace processing and the facet checking. The
 * validate method returns null if the value is valid, or a ValidationFailure otherwise.
 */
public abstract class AtomicTypeValidator {
    /**
     * Returns null when the value is valid and a ValidationFailure otherwise, so callers test for
     * null rather than catching an exception.
     */
    public abstract ValidationFailure validate(CharSequence source);
}
