package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A notation declaration (xs:notation). Notations are referenced by the values of xs:NOTATION
 * attributes and elements, which are only valid if the notation is declared.
 */
public class Notation extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    private StructuredQName notationName;
    private String publicId;
    private String systemIdentifier;

    /**
     * Set the name of the notation
     *
     * @param name the notation name
     */

    public void setNotationName(StructuredQName name) {
        notationName = name;
    }

    /**
     * Get the name of the notation
     *
     * @return the notation name
     */

    public StructuredQName getNotationName() {
        return notationName;
    }

    /**
     * Set the public identifier of the notation (the "public" attribute)
     *
     * @param publicId the public identifier, or null if absent
     */

    public void setPublicIdentifier(String publicId) {
        this.publicId = publicId;
    }

    /**
     * Get the public identifier of the notation
     *
     * @return the public identifier, or null if absent
     */

    public String getPublicIdentifier() {
        return publicId;
    }

    /**
     * Set the system identifier of the notation (the "system" attribute)
     *
     * @param systemId the system identifier, or null if absent
     */

    public void setSystemIdentifier(String systemId) {
        this.systemIdentifier = systemId;
    }

    /**
     * Get the system identifier of the notation
     *
     * @return the system identifier, or null if absent
     */

    public String getSystemIdentifier() {
        return systemIdentifier;
    }

    /**
     * Check the notation declaration against the constraints of XSD Part 1 section 3.14:
     * the name must be an NCName, and a public or a system identifier must be present.
     *
     * @param compiler the schema compiler
     * @return true if the declaration is valid
     * @throws SchemaException if the error listener chooses to stop on the error
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getValidationStatus() == ValidationStatus.VALIDATED) {
            return true;
        }
        if (notationName == null || !NameChecker.isValidNCName(notationName.getLocalPart())) {
            compiler.error("The name of a notation must be an NCName (src-notation)", this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }
        if (publicId == null && systemIdentifier == null) {
            compiler.error("Notation " + notationName.getDisplayName() +
                    " must have a public or a system identifier (src-notation)", this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }
        setValidationStatus(ValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Write the notation to the exported component model
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.setIsSerialized(this);
        serializer.startElement("notation");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("name", notationName.getLocalPart());
        serializer.emitAttribute("targetNamespace", notationName.getURI());
        if (publicId != null) {
            serializer.emitAttribute("publicId", publicId);
        }
        if (systemIdentifier != null) {
            serializer.emitAttribute("systemId", systemIdentifier);
        }
        serializer.endElement();
    }

    /**
     * Get the notation as a function item giving access to its properties
     *
     * @return a function from property names to property values
     */

    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Notation Declaration");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    return new StringValue(notationName.getLocalPart(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(notationName.getURI());
                case "system identifier":
                    return systemIdentifier == null ? EmptySequence.getInstance() : new AnyURIValue(systemIdentifier);
                case "public identifier":
                    return publicId == null ? EmptySequence.getInstance() : new StringValue(publicId);
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
