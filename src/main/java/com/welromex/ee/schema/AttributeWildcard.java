package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.Function;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
* Attribute wildcard component
* This is modelled as a wrapper around a normal wildcard, to allow another schema component to be
* created for the benefit of the API
*/

public class AttributeWildcard extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    private Wildcard wildcard;

    /**
     * The wrapped wildcard gets the same configuration as this wrapper.
     */
    public AttributeWildcard(EnterpriseConfiguration config) {
       this.wildcard = new Wildcard();
       this.wildcard.setConfiguration(config);
       setConfiguration(config);
    }

    /**
     * Create a wrapping attribute wildcard object for a regular wildcard. If this wrapper is used,
     * then the wildcard it wraps must be an attribute wildcard
     * @param wc the attribute wildcard to be wrapped
     */

    public AttributeWildcard(Wildcard wc) {
         // The configuration is taken from the wrapped wildcard, so wc must not be null.
         this.wildcard = wc;
         setConfiguration(wc.getConfiguration());
    }

    /**
     * Set the wrapped wildcard object
     * @param wildcard the wrapped wildcard
     */

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Get the underlying (wrapped) wildcard object
     * @return the wrapped wildcard
     */

    public Wildcard getWildcard() {
        return wildcard;
    }


    /**
     * Check that the schema component is valid.
     *
     * @param compiler the Schema being prepared
     * @return true if the schema component is valid; false if it is invalid
     * @throws net.sf.saxon.type.SchemaException
     *          if the schema component is invalid
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Validity is decided by the wrapped wildcard. A wildcard that validates but whose
        // combination with other wildcards cannot be expressed is still reported as an error.
        if (!wildcard.validate(compiler)) {
            return false;
        }
        if (wildcard.isInexpressible()) {
            compiler.error("The intersection or union of this wildcard with other wildcards is inexpressible", this);
            return false;
        }
        return true;
    }


    /**
     * Produce a representation of the content of the component for use in diagnostics,
     * it is in a form similar to the original source of the component
     *
     * @param serializer the destination for the diagnostic output
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Only a reference to the wrapped wildcard is written. Its content is serialized under its
        // own id.
        String id = serializer.getId(wildcard, false);
        serializer.startElement("attributeWildcard");
        serializer.emitAttribute("ref", id);
        serializer.endElement();

    }

    /**
     * Get a function to access this schema component
     *
     * @return the corresponding function item
     */
    @Override
    public Function getComponentAsFunction() {
        // This wrapper has no function of its own; callers see the wrapped wildcard's properties.
        return wildcard.getComponentAsFunction();
    }

    /**
     * Get the validation status of the component.
     *
     * @return always {@link SchemaComponent.ValidationStatus#UNVALIDATED}
     */
    @Override
    public SchemaComponent.ValidationStatus getValidationStatus() {
        // This value is fixed whatever validate has found, so callers cannot use this status to
        // track the wrapper's validation.
        return SchemaComponent.ValidationStatus.UNVALIDATED;
    }
}
