package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Map;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * This class defines a type alternative, as part of the content of an xs:alternative element within an element particle
 */

public class TypeAlternative extends SchemaStructure implements SerializableSchemaComponent {

    private XPathExpression condition;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;
    private Map<StructuredQName, XPathVariable> declaredParams;
    private TypeReference typeReference;

    /**
     * The condition is the compiled XPath and conditionText its source; serialize treats a null
     * text as true().
     */
    public TypeAlternative(EnterpriseConfiguration config, XPathExpression condition, String conditionText) {
        this.setConfiguration(config);
        this.condition = condition;
        this.conditionText = conditionText;
    }

    /**
     * Get the expression that determines whether or not this alternative applies
     *
     */

    public XPathExpression getCondition() {
        return condition;
    }

    public String getConditionText() {
        return conditionText;
    }

    /**
     * Set the default element namespace
     * @param namespace the default element namespace
     */

    public void setDefaultElementNamespace(String namespace) {
        this.defaultNamespace = namespace;
    }

    /**
     * Get the default element namespace
     */

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    /**
     * Set the namespace context for the condition
     *
     * @param nsResolver the namespace context
     */

    public void setNamespaceContext(NamespaceResolver nsResolver) {
        this.namespaceContext = nsResolver;
    }

    /**
     * Get the namespace context for the condition
     * @return the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Set the type reference representing the preliminary, unvalidated type
     * @param type an unvalidated representation of the type
     */

    public void setTypeReference(TypeReference type) {
        this.typeReference = type;
    }

    /**
     * Get the type reference representing the preliminary unvalidated representation of the type
     * @return an unvalidated representation of the type
     */

    public TypeReference getTypeReference() {
        return typeReference;
    }

    public void setParameters(Map<StructuredQName,XPathVariable> parameters) {
        declaredParams = parameters;
    }

    public Map<StructuredQName,XPathVariable> getParameters() {
        return declaredParams;
    }

    /**
     * Return the schema type, if it can be determined
     * @return the type, for a successfully determined alternative type
     * @throws MissingComponentException if called before fixup
     */

    public SchemaType getSchemaType() throws MissingComponentException {
        // Throws MissingComponentException when the type reference has not yet been resolved.
        return (SchemaType)typeReference.getTarget();
    }

    /**
     * Follow references to user-defined components and build the anonymous types that are included
     * in the schema
     *
     * @param compiler contains a reference to the prepared schema
     * @return true if all cyclic references were resolved successfully; false otherwise
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A null result means the reference could not be resolved to a valid type; the alternative
        // is then marked INVALID.
        SchemaType type = (SchemaType) PreparedSchema.validateReference(typeReference, compiler, false);
        if (type == null) {
            setFixupStatus(ValidationStatus.INVALID);
            return false;
        }
        // Built-in types need no further fixup; user-defined ones are fixed up now and their
        // result returned.
        return !(type instanceof UserSchemaComponent) || ((UserSchemaComponent) type).fixup(compiler);
    }


    /**
     * Produce a debug representation of the TypeAlternative
     * @param serializer the receiver to which the representation will be output
     * @throws XPathException if a dynamic error occurs
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("alternativeType");
        serializer.emitNamespaceContext(getNamespaceContext());
        // A missing test is written as true(), the condition that always holds.
        serializer.emitAttribute("test", conditionText == null ? "true()" : conditionText);
        // Requires the type reference to be resolved, otherwise MissingComponentException is
        // thrown.
        serializer.emitAttribute("type", serializer.getTypeLink((SchemaType)typeReference.getTarget()));
        serializer.emitAttribute("defaultNamespace", getDefaultElementNamespace());
        serializer.emitAttribute("xml:base", getBaseURI());
        serializer.endElement();
    }



    /**
     * Get a descriptor of this component in the form of an accessor function
     *
     * @return the constructed Function representing the required accessor function. The function takes a
     *         single argument which is the name of the property to be accessed; if this is not recognised in the
     *         implementation, an empty sequence should be returned.
     */
    public Function getComponentAsFunction() {
        // Keeps a reference for the "implementation" property inside the anonymous callable.
        final TypeAlternative td = this;
        Callable cl = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

                // Only the first item of the argument is read, as the property name.
                String key = arguments[0].head().getStringValue();

                switch (key) {
                    case "class":
                        return new StringValue("Type Alternative");
                    case "implementation":
                        return new ObjectValue<>(td);
                    case "test":
                        // Uses the fields current at call time, so later changes to the text or
                        // namespace context are reflected.
                        return SchemaStructure.makeXPathExpressionPropertyRecord(conditionText, namespaceContext, baseURI);

                    case "type definition":
                        // Throws if the type reference is still unresolved when this property is
                        // asked for.
                        return SerializableSchemaComponent.componentAsFunction(getTypeReference().getTarget());

                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, cl, COMPONENT_FUNCTION_TYPE);
    }
}
