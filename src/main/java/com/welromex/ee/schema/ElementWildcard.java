package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntHashSet;

/**
 * An elementWildcard. This appears in the Saxon model as a particle in a content model.
 * The `Wildcard` is a reusable component containing the details of the wildcard,
 * then `ElementWildcard` is the particle referencing a wildcard with occurrence
 * indicators.
 *
 */

public class ElementWildcard extends Particle {

    private Wildcard wildcard;

    /**
     * Gives the particle its own empty Wildcard bound to the same configuration as the particle
     * itself.
     */
    public ElementWildcard(EnterpriseConfiguration config) {
        wildcard = new Wildcard();
        wildcard.setConfiguration(config);
        setConfiguration(config);
    }

    public ElementWildcard copy() {
        ElementWildcard e = new ElementWildcard(getConfiguration());
        // The copy shares the same Wildcard object rather than cloning it, so later changes to the
        // wildcard's namespace constraint or processContents are seen by both particles.
        e.wildcard = wildcard;
        e.setMinOccurs(getMinOccurs());
        e.setMaxOccurs(getMaxOccurs());
        return e;
    }

    /**
     * This constructor sets no configuration, so getElementParticleType and
     * getElementParticleCardinality depend on one being set before they are called.
     */
    public ElementWildcard(Wildcard wc) {
        wildcard = wc;
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Test whether this particle can match an empty sequence of children
     *
     * @return true if the minimum number of occurrences of this particle is zero
     */

    @Override
    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }

    /**
     * Test whether this particle will match any children instead of the one it seems to be interested in
     *
     * @param container the parent container
     * @return true if the particle is pointless
     */

    @Override
    public boolean isPointless(ModelGroup container) {
        // A wildcard is never treated as pointless, so it is always kept when the containing group
        // is simplified.
        return false;
    }

    @Override
    public Term getTerm() {
        return wildcard;
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) {
        // A wildcard particle references no named components, so there is nothing to resolve and
        // fixup always succeeds.
        setFixupStatus(SchemaComponent.ValidationStatus.VALIDATED);
        return true;
    }

    @Override
    public void compile(SchemaCompiler compiler) {
    }

    /**
     * Find the type associated with a particular child element of this particle
     *
     * @param nameCode the element name
     * @return the SchemaType associated with this element in the content model of this particle
     */

    @Override
    public SchemaType getElementParticleType(int nameCode) {
        EnterpriseConfiguration config = getConfiguration();
        if (wildcard.matches(nameCode, true, config, null)) {
            // The processContents mode decides the result: "skip" gives xs:anyType, "strict" needs
            // a global element declaration, and anything else is handled as lax.
            if (wildcard.getProcessContents().equals("skip")) {
                return AnyType.getInstance();
            } else if (wildcard.getProcessContents().equals("strict")) {
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(nameCode);
                if (decl == null) {
                    // Under strict processing, a matching name with no global declaration has no
                    // type, so null is returned, the same as for a name the wildcard does not
                    // match.
                    return null;
                } else {
                    try {
                        return decl.getType();
                    } catch (MissingComponentException e) {
                        // A declaration whose type cannot be resolved at this stage is reported as
                        // an unchecked exception, because this method declares no checked
                        // exceptions.
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            } else {  // lax
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(nameCode);
                if (decl == null) {
                    // Under lax processing, an undeclared element is still allowed and is typed as
                    // xs:anyType.
                    return AnyType.getInstance();
                } else {
                    try {
                        return decl.getType();
                    } catch (MissingComponentException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Get the cardinality of the particle to a particular child element
     *
     * @param nameCode the element name
     * @return the corresponding StaticProperty.ALLOWS_ZERO_OR_ONE etc
     */

    @Override
    public int getElementParticleCardinality(int nameCode) {
        EnterpriseConfiguration config = getConfiguration();
        if (wildcard.matches(nameCode, true, config, null)) {
            // Example: minOccurs=0 with maxOccurs=1 gives the zero-or-one cardinality for any name
            // the wildcard accepts.
            return computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            // A name the wildcard rejects can occur here zero times only.
            return StaticProperty.ALLOWS_ZERO;
        }
    }

    /**
     * Determine whether the content model contains an element wildcard
     *
     * @return true, since this particle is itself an element wildcard
     */
    @Override
    public boolean containsElementWildcard() {
        return true;
    }

    /**
     * Gather all permitted elements to a list
     *
     * @param result accumulates the results
     * @param ignoreWildcards true if wildcards are to be ignored
     */
    @Override
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        if (!ignoreWildcards) {
            // The entry -1 stands for "any element" in the result set, so callers can tell that
            // the permitted names are open-ended.
            result.add(-1);
        }
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }

    @Override
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        // The wildcard is written as a separate component and referenced by id, so a wildcard
        // shared between particles is serialized once.
        String id = serializer.getId(wildcard, false);
        serializer.startElement("elementWildcard");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs means unbounded and is written out as "unbounded".
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs());
        serializer.emitAttribute("ref", id);
        serializer.endElement();
    }

    public Function getTermComponentAsFunction() {
        return wildcard.getComponentAsFunction();
    }

}
