package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * Static information about the context item, extended with the properties that streamability
 * analysis needs: the posture of the context item (grounded unless the context item is a node of
 * a streamed document) and whether the strict streamability rules of the XSLT 3.0 specification
 * are to be applied rather than the extended rules of this implementation.
 */

public class ContextItemStaticInfoEE extends ContextItemStaticInfo {

    /**
     * Information for the case where nothing is known about the context item: any item, possibly
     * absent, grounded.
     */
    public static final ContextItemStaticInfoEE DEFAULT =
            new ContextItemStaticInfoEE(AnyItemType.getInstance(), true);

    private Posture contextItemPosture;
    private boolean strictStreamabilityRules = false;

    /**
     * Create static information about a grounded context item
     *
     * @param itemType       the static type of the context item
     * @param mayBeUndefined true if the context item may be absent
     */

    public ContextItemStaticInfoEE(ItemType itemType, boolean mayBeUndefined) {
        this(itemType, mayBeUndefined, Posture.GROUNDED);
    }

    /**
     * Create static information about a context item with a given posture
     *
     * @param itemType       the static type of the context item
     * @param mayBeUndefined true if the context item may be absent
     * @param posture        the posture of the context item
     */

    public ContextItemStaticInfoEE(ItemType itemType, boolean mayBeUndefined, Posture posture) {
        super(itemType, mayBeUndefined);
        this.contextItemPosture = posture;
    }

    /**
     * Get the posture of the context item
     *
     * @return the posture: {@link Posture#STRIDING} when the context item is a node of a streamed
     * document being processed in document order, {@link Posture#GROUNDED} when it is not streamed
     */

    public Posture getContextItemPosture() {
        return contextItemPosture;
    }

    /**
     * Declare that the context item is a streamed node, visited in document order
     */

    @Override
    public void setContextPostureStriding() {
        contextItemPosture = Posture.STRIDING;
    }

    /**
     * Declare that the context item is not a streamed node
     */

    @Override
    public void setContextPostureGrounded() {
        contextItemPosture = Posture.GROUNDED;
    }

    /**
     * Say whether the strict streamability rules of the XSLT 3.0 specification apply
     *
     * @param strict true if only the rules of the specification may be used to decide
     *               streamability
     */

    public void setStrictStreamabilityRules(boolean strict) {
        strictStreamabilityRules = strict;
    }

    /**
     * Ask whether the strict streamability rules of the XSLT 3.0 specification apply
     *
     * @return true if only the rules of the specification may be used to decide streamability
     */

    @Override
    public boolean isStrictStreamabilityRules() {
        return strictStreamabilityRules;
    }
}
