package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * A schema component that can be written out by the {@link SchemaModelSerializer}, and that can be
 * presented as a function item in the form that XSLT 3.0 defines for schema components: a function
 * of arity one that takes a property name and returns the value of that property.
 */
public interface SerializableSchemaComponent extends SchemaComponent {

    /**
     * The type of the function items that represent schema components:
     * <code>function(xs:string) as item()*</code>
     */

    FunctionItemType COMPONENT_FUNCTION_TYPE =
            new SpecificFunctionType(new SequenceType[]{SequenceType.SINGLE_STRING}, SequenceType.ANY_SEQUENCE);

    /**
     * Write this component, in schema component model form, to a schema model serializer
     *
     * @param serializer the destination of the serialized component
     * @throws XPathException if writing fails
     */

    void serialize(SchemaModelSerializer serializer) throws XPathException;

    /**
     * Get this component as a function item. The function takes the name of a property
     * (for example "name" or "base type definition") and returns its value; an unknown property
     * name gives an empty sequence.
     *
     * @return the function item representing this component
     */

    Function getComponentAsFunction();

    /**
     * Get any schema component, user-defined or built-in, as a function item. Built-in types,
     * which are not serializable components of this library, give a function that exposes
     * their class, name, target namespace, base type and variety.
     *
     * @param component the schema component
     * @return the function item representing the component
     */

    static Function componentAsFunction(SchemaComponent component) {
        if (component instanceof SerializableSchemaComponent) {
            return ((SerializableSchemaComponent) component).getComponentAsFunction();
        }
        return builtInComponentAsFunction((SchemaType) component);
    }

    /**
     * Make the function item for a built-in type
     *
     * @param type the built-in simple or complex type
     * @return a function item giving the properties of the type
     */

    private static Function builtInComponentAsFunction(SchemaType type) {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(type.isSimpleType() ? "Simple Type Definition" : "Complex Type Definition");
                case "implementation":
                    return new ObjectValue<>(type);
                case "name":
                    return new StringValue(type.getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(type.getTargetNamespace());
                case "base type definition": {
                    SchemaType base = type.getBaseType();
                    return base == null ? EmptySequence.getInstance() : componentAsFunction(base);
                }
                case "variety":
                    if (type instanceof SimpleType) {
                        SimpleType st = (SimpleType) type;
                        return new StringValue(st.isAtomicType() ? "atomic" : st.isListType() ? "list" : "union");
                    }
                    return EmptySequence.getInstance();
                case "primitive type definition":
                    if (type instanceof AtomicType && !((AtomicType) type).isAbstract()) {
                        return componentAsFunction((SchemaType) ((AtomicType) type).getPrimitiveItemType());
                    }
                    return EmptySequence.getInstance();
                case "item type definition":
                    if (type instanceof ListType) {
                        return componentAsFunction(((ListType) type).getItemType());
                    }
                    return EmptySequence.getInstance();
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
