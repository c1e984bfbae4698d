/*
 * Checks an xs:simpleContent element: prepareAttributes accepts only an id attribute, and validate
 * walks its children through a small state table built from paired term and target arrays.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:simpleContent element in the schema document
 */

public class XSDSimpleContent extends SchemaElement {


    /**
     * Set properties of this element, by reading the values of its attributes
     */

    @Override
    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id"};
        allowAttributes(atts, allowed);

        // id

        processId();
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }


    /**
     * From state 0, term 578 leads to state 2 and either other term leads to state 1; from state
     * 2, only 593 or 616 lead on to state 1.
     */
    private static final int[] state0terms = {593, 616, 578};
    private static final int[] state0targets = {1, 1, 2};

    /**
     * State 1 has no transitions, so no child may follow the one that reaches it.
     */
    private static final int[] state1terms = {};
    private static final int[] state1targets = {};

    private static final int[] state2terms = {593, 616};
    private static final int[] state2targets = {1, 1};

    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    @Override
    protected boolean isFinalState(int state) {
        // Only state 1 accepts, so empty content fails and exactly one 593 or 616 must appear,
        // with at most one 578 before it.
        return state == 1;
    }


}
