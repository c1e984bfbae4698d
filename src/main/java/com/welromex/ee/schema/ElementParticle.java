package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Collection;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent.ValidationStatus;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntHashSet;

/**
 * Represents an element particle (reference to an element declaration), for example appearing within a sequence
 */

public class ElementParticle extends Particle {


    /**
     * New particles default to minOccurs = maxOccurs = 1. The symbol space marks the target name
     * as an element declaration, which the ElementDecl casts in this class rely on.
     */
    public ElementParticle(EnterpriseConfiguration config, SourceLocator locator) {
        setMinOccurs(1);
        setMaxOccurs(1);
        setLocator(locator);
        setConfiguration(config);
        symbolSpace = 801;
    }

    public ElementParticle copy() {
        // The copy takes the current target directly rather than re-resolving by name, but it is
        // given no locator. setReference reads the declaration's name, so the target must be
        // non-null when copy is called.
        ElementParticle p = new ElementParticle(getConfiguration(), null);
        p.setTargetComponentName(getTargetComponentName());
        p.setReference((ElementDecl)target);
        p.setMinOccurs(getMinOccurs());
        p.setMaxOccurs(getMaxOccurs());
        return p;

    }

    public String getDisplayName() {
        return getTargetComponentName().getDisplayName();
    }

    public String getNamespaceURI() {
        return getTargetComponentName().getURI();
    }

    public String getName() {
        return getTargetComponentName().getLocalPart();
    }

    public ElementDecl getDeclaration() throws MissingComponentException {
        return (ElementDecl)getTarget();
    }

    /**
     * Set the "ref" attribute, providing a reference to the actual element
     * declaration.
     * @param declaration the element declaration that is actually referenced by this
     * particle
     */

    public void setReference(ElementDecl declaration) {
        setTargetComponentName(declaration.getComponentName());
        setTarget(declaration);
    }

    /**
     * Ask whether the term is potentially emptiable.
     *
     * @return true if the minOccurs of this particle is zero
     */

    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }

    /**
     * Ask whether this particle is pointless in a given model group. An Element Particle is never pointless
     *
     * @param parent the parent model group.
     * @return always false
     */

    public boolean isPointless(ModelGroup parent) {
        return false;
    }


    /**
     * Check for cycles in the schema component hierarchy. For an element particle this
     * only attempts to resolve the reference.
     *
     * @param references list of components known to contain a reference to this one
     * @param compiler  the schema compiler
     */
    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        tryToResolve(compiler);
    }

    /**
     * Perform fixup actions for a component that is explicitly declared in the schema
     *
     * @param compiler the compiler
     * @return true if fixup is successful, false if not
     */
    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        if (getFixupStatus() == ValidationStatus.INVALID) {
            return false;
        }
        // The VALIDATING mark stops a recursive fixup that comes back to this particle through the
        // declaration from running again. Such a re-entry falls through and returns true.
        if (getFixupStatus() == ValidationStatus.UNVALIDATED) {
            setFixupStatus(ValidationStatus.VALIDATING);

            ElementDecl decl = (ElementDecl) PreparedSchema.validateReference(this, compiler, false);
            // If the reference cannot be resolved, the status is set to INVALID and false is
            // returned before the status would be overwritten with VALIDATED.
            if (decl == null) {
                setFixupStatus(ValidationStatus.INVALID);
                return false;
            }
            result = decl.fixup(compiler);
        }
        // Reached on both first and later calls, so a particle that was re-entered while
        // VALIDATING still ends up VALIDATED.
        setFixupStatus(ValidationStatus.VALIDATED);
        return result;
    }

    /**
     * Validate the particle, checking that the referenced component is valid
     */
    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A particle already being validated reports true, which lets a recursive content model
        // terminate. INCOMPLETE is kept until a later call resolves the reference, since statuses
        // other than those listed fall through and try again.
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            case INCOMPLETE:
                break;
            case VALIDATING:
                return true;
        }
        if (!isResolved()) {
            tryToResolve(compiler);
            if (!isResolved()) {
                // INCOMPLETE, unlike INVALID, records that the reference simply could not be
                // resolved yet.
                setValidationStatus(ValidationStatus.INCOMPLETE);
                return false;
            }
        }
        setValidationStatus(ValidationStatus.VALIDATING);

        boolean result = getDeclaration().validate(compiler);

        setValidationStatus(result ? ValidationStatus.VALIDATED : ValidationStatus.INVALID);

        return result;
    }

    /**
     * Compile the type of the referenced element declaration, if it is a complex type.
     *
     * @param compiler the compiler
     */
    @Override
    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Compilation is skipped unless validation succeeded. Only a complex type of the
        // referenced declaration is compiled; a simple type needs nothing here.
        if (getValidationStatus() != ValidationStatus.VALIDATED) {
            return;
        }
        SchemaType type = getDeclaration().getType();
        if (type instanceof UserComplexType) {
            ((UserComplexType)type).compile(compiler);
        }
    }

    /**
     * Get the Term corresponding to this particle, which is the referenced element declaration
     *
     * @return the Term to which this particle refers.
     * @throws net.sf.saxon.type.MissingComponentException
     *          if the Element Declaration cannot be found
     */

    public Term getTerm() throws MissingComponentException {
        return getDeclaration();
    }

    /**
     * Get the type annotation of an element that corresponds to this particle
     *
     * @param elementFingerprint the fingerprint of the element name
     * @return the type annotation of the declaration of this element, or null if no declaration for the element
     * can be found in this particle
     */
    @Override
    public SchemaType getElementParticleType(int elementFingerprint) {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            // An element matches this particle either by the particle's own name or as a member of
            // the referenced declaration's substitution group. The type returned is that of the
            // matching member's declaration, not the head's.
            if (elementFingerprint == getTargetFingerprint()) {
                return decl.getType();
            } else {
                Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
                for (ElementDecl mem : subsGroup) {
                    if (mem.getFingerprint() == elementFingerprint) {
                        return mem.getType();
                    }
                }
                return null;
            }

        } catch (MissingComponentException e) {
            // An unresolved reference at this stage is turned into an unchecked exception, because
            // this method cannot declare MissingComponentException.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Get the non-absent cardinality of an element that corresponds to this particle
     *
     * @param elementName the fingerprint of the element name
     * @return the cardinality associated with the element particle that governs the given
     * element name, or ALLOWS_ZERO if this particle does not govern it
     */
    @Override
    public int getElementParticleCardinality(int elementName) throws MissingComponentException {
        if (elementName == getTargetFingerprint()) {
            // A substitution group member gets the same cardinality as the particle itself. Any
            // other name gives ALLOWS_ZERO.
            return computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            ElementDecl decl = (ElementDecl)getTarget();
            Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
            for (ElementDecl mem : subsGroup) {
                if (mem.getFingerprint() == elementName) {
                    return computeParticleCardinality(getMinOccurs(), getMaxOccurs());
                }
            }
            return StaticProperty.ALLOWS_ZERO;
        }
    }

    public boolean containsElementWildcard() {
        return false;
    }

    /**
     * Get all the element declarations permitted by this particle: the referenced element
     * and the members of its substitution group.
     *
     * @param result a set of integers which on return will hold the fingerprints of
     * all element declarations permitted by this particle
     * @param ignoreWildcards not used for an element particle
     * @throws net.sf.saxon.type.MissingComponentException if the element declaration cannot be found
     */
    @Override
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws MissingComponentException {
        ElementDecl referenced = (ElementDecl) getTarget();
        // Both the head declaration and every member of its substitution group are added to the
        // set. Adding an existing fingerprint again has no effect.
        result.add(referenced.getFingerprint());
        Collection<ElementDecl> subsGroup = referenced.getSubstitutionGroupMembers();
        for (ElementDecl mem : subsGroup) {
            result.add(mem.getFingerprint());
        }
    }

    /**
     * Return a string representation of this ElementParticle
     * @return a string of the form "ElementParticle name"
     */

    public String toString() {
        return "ElementParticle " + getName();
    }

    /**
     * Print a diagnostic representation of the particle
     *
     * @param serializer the destination for the diagnostic output
     */
    @Override
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException, MissingComponentException {
        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs represents "unbounded".
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : ("" + getMaxOccurs()));
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        serializer.endElement();
    }


}
