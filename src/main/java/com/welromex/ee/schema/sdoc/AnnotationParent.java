package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * A schema element whose only permitted content is an optional xs:annotation. Elements that
 * allow more content override {@link #validate(SchemaCompiler)}.
 */

public abstract class AnnotationParent extends SchemaElement {

    private static final int[][] stateTerms = {{578}, {}};
    private static final int[][] stateTargets = {{1}, {}};

    /**
     * Check that the content is at most one xs:annotation element
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    @Override
    protected boolean isFinalState(int state) {
        return state == 0 || state == 1;
    }
}
